package a;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Record stores, images and commands for the canvas. The two trailing ints of each call are
 * call-site tags: they are accepted and ignored.
 */
public class RecordHelper {

    public static RecordStore openStore(String name, boolean create, int tag, int copy) throws Exception {
        return RecordStore.openRecordStore(name, create);
    }

    public static Image loadImage(String path, int tag, int copy) throws Exception {
        return Image.createImage(path);
    }

    // No commands are added here, so none is handled and the canvas gets them all.
    public static boolean handleCommand(Object canvas, Command command, Displayable displayable) {
        return false;
    }
}
