package a;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet's Display, as the canvas uses it.
 */
public class DisplayManager {
    private Display display;

    private DisplayManager(Display display) {
        this.display = display;
    }

    public static DisplayManager forMidlet(MIDlet midlet) {
        return new DisplayManager(Display.getDisplay(midlet));
    }

    public Displayable getCurrent() {
        return display.getCurrent();
    }

    public void setCurrent(Displayable displayable) {
        display.setCurrent(displayable);
    }
}
