package bdme.e.com.projectgoth.Roshan;

import app.AppMidlet;
import app.DisplayManager;

import bdme.e.MainCanvas;

public class Main extends AppMidlet {

    public static String version;
    public static int HTTP = 1;
    public static int TCP = 2;
    public static int connectionMode = TCP;


    public Main() {
        super(-48, 4);
        version = getAttribute("MIDlet-Version", -48, 4);

        // Only a stored value equal to HTTP switches connectionMode; any other value keeps TCP.
        if (MainCanvas.loadSetting(10) == HTTP) {
            connectionMode = HTTP;
        }

        // The screen is set here, so startApp stays empty.
        DisplayManager.getDisplay(this).setCurrent(new MainCanvas(this));
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean ex) {
    }

    public final void exit() {
        notifyDestroyed();
    }

}
