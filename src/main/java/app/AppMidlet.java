package app;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base of the program. The two ints of the constructor and of getAttribute are
 * call-site tags: they are accepted and ignored.
 */
public abstract class AppMidlet extends MIDlet {

    protected AppMidlet(int tag, int copy) {
    }

    // The attribute from the jar's manifest or JAD, or null.
    public String getAttribute(String key, int tag, int copy) {
        return getAppProperty(key);
    }
}
