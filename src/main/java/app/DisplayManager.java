package app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet's Display, as Main uses it.
 */
public class DisplayManager {

    public static Display getDisplay(MIDlet midlet) {
        return Display.getDisplay(midlet);
    }
}
