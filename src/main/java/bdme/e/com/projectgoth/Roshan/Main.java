/*
 * MIDlet entry point that records the app version, picks HTTP or TCP from a stored setting, and
 * shows a MainCanvas bound to this MIDlet.
 */
package bdme.e.com.projectgoth.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import bdme.e.MainCanvas;

public class Main extends MIDlet {

    public static String version;
    public static int HTTP = 1;
    public static int TCP = 2;
    /**
     * TCP stays the mode unless the constructor finds setting 10 equal to HTTP.
     */
    public static int connectionMode = TCP;


    public Main() {
        version = getAppProperty("MIDlet-Version");

        // Only a stored value equal to HTTP switches connectionMode; any other value keeps TCP.
        if (MainCanvas.loadSetting(10) == HTTP) {
            connectionMode = HTTP;
        }

        Display.getDisplay(this).setCurrent(new MainCanvas(this));
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public final void exit() {
        // notifyDestroyed ends the MIDlet without calling destroyApp.
        notifyDestroyed();
    }

}
