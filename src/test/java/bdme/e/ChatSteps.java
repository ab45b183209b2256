/*
 * Shared static steps built on MidletTestCase's server, port and canvas. They start a server with
 * alice registered, write contacts straight into the server's data, launch and log in from stored
 * records, and read the list, menus and a ProtocolTarget's private lines through reflection.
 */
package bdme.e;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import server.StandInServer;

/**
 * Steps of the chat, SMS and IM tests: a stand-in server with the MIDlet's user alice (password
 * "secret"), her login as a user does it, and reading menus and conversations.
 */
abstract class ChatSteps extends MidletTestCase {
    /** Starts the stand-in and registers and activates alice. */
    static void startServer(String announcement) throws Exception {
        serve(announcement);
        // Opening and closing a client leaves alice registered but offline, so the MIDlet's login
        // is her only session.
        WireClient.user(port, server, "alice", "0411000001").close();
    }

    /** Puts a row on owner's list (before owner logs in): username and the MSN, Yahoo! and AIM ids. */
    static void listContact(String owner, String username, String msn, String yahoo, String aim) {
        // Locks the server, because its connection threads read the same account maps.
        synchronized (server) {
            StandInServer.Account a = server.accounts.get(owner);
            StandInServer.Entry e = new StandInServer.Entry();
            e.id = server.newId();
            // Uses the owner's first group, so the owner must already have at least one.
            e.groupId = a.groups.keySet().iterator().next();
            // The display name is the first non-null of the four ids, taken in order.
            e.displayName = username != null ? username : msn != null ? msn : yahoo != null ? yahoo : aim;
            e.username = username;
            e.mobile = "0422000002";
            e.msnId = msn;
            e.yahooId = yahoo;
            e.aimId = aim;
            a.contacts.put(e.id, e);
        }
    }

    /** Launches the MIDlet with alice's saved login and presses Login. */
    static void login() throws Exception {
        // The records are stored before launch, so the login screen (15) opens filled in.
        store("Login", "alice", "secret");
        store("Save", "1");
        launch();
        assertScreen(15);
        select("Login");
        press(Canvas.FIRE);
    }

    static void awaitList() throws Exception {
        waitUntil("the list with no box (screen " + screen() + ", menu " + menu() + ")",
                () -> screen() == 10 && menu() == 0);
    }

    /** Moves the list selection down to the row with this display name. */
    static void pick(String name) throws Exception {
        // Presses DOWN at most 20 times and then asserts, so a missing row fails instead of
        // looping.
        for (int i = 0; i < 20 && !name.equals(ContactList.groupAt(ContactList.selectedPosition()).displayName); i++)
            press(Canvas.DOWN);
        assertTrue("row " + name, name.equals(ContactList.groupAt(ContactList.selectedPosition()).displayName));
    }

    /** True when a row with this display name is on the list. */
    static boolean shown(String name) {
        // Walks the rows until groupAt gives null.
        for (int i = 0; ContactList.groupAt(i) != null; i++) {
            if (name.equals(ContactList.groupAt(i).displayName))
                return true;
        }
        return false;
    }

    static boolean hasItem(String item) {
        MenuPanel menu = box();
        for (int i = 0; i < menu.size(); i++) {
            if (item.equals(menu.itemText(i)))
                return true;
        }
        return false;
    }

    static ProtocolTarget shownChat() {
        return canvas.chats.targetFor(canvas.chats.selectedTarget);
    }

    /** The conversation as its lines: "sender: text" for a message's first line. */
    static String lines(ProtocolTarget t) {
        StringBuilder b = new StringBuilder();
        // Locks the target, the same lock that addMessage holds, so a message is never read half
        // added.
        synchronized (t) {
            // These field names must match ProtocolTarget's private fields lines, sender and text.
            for (Object line : (Vector<?>) get(t, "lines"))
                b.append(get(line, "sender") == null ? "" : get(line, "sender")).append(get(line, "text")).append('\n');
        }
        return b.toString();
    }

    /** A private field's value. */
    static Object get(Object o, String field) {
        try {
            // getDeclaredField looks only at the runtime class, not at its superclasses.
            Field f = o.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // A failure in reflection becomes a test failure and not a checked exception.
            throw new AssertionError(e);
        }
    }
}
