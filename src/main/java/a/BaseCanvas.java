package a;

import javax.microedition.lcdui.Canvas;

/**
 * The canvas every screen is drawn on. Keys reach the program through onKeyPressed, so this
 * class hands MIDP's keyPressed and keyRepeated on to it.
 */
public abstract class BaseCanvas extends Canvas {

    public abstract void onKeyPressed(int keyCode);

    protected void keyPressed(int keyCode) {
        onKeyPressed(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        onKeyPressed(keyCode);
    }

    // The screen is set before the MIDlet starts, so it is painted when it is shown.
    protected void showNotify() {
        repaint();
    }
}
