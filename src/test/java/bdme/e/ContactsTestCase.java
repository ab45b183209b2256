package bdme.e;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import server.StandInServer.Account;
import server.StandInServer.Entry;

/**
 * The contact, group, presence and blocking jobs: a fresh stand-in with registered, activated
 * users (password "secret"), the MIDlet logged in as one of them, others over the wire.
 */
abstract class ContactsTestCase extends MidletTestCase {
    /** Starts a stand-in on a free port with these users, none logged in. */
    static void serverWith(String... users) throws Exception {
        serve(null);
        for (int i = 0; i < users.length; i++) {
            try (WireClient c = new WireClient(port)) {
                // The mobile is "0700" plus the user's index, so the first user gets "07000" and
                // the second "07001", which the tests assert.
                c.request(201, users[i], "secret", "0700" + i);
            }
            // Activation is set on the server directly rather than over the wire.
            server.accounts.get(users[i]).activated = true;
        }
    }

    // the users online over the wire, kept so that no collected socket logs them out
    private static final java.util.List<WireClient> online = new java.util.ArrayList<>();

    /** Logs a user in over the wire. */
    static WireClient online(String name) throws Exception {
        // Type 200 logs the user in with the password every user shares.
        WireClient c = new WireClient(port);
        c.request(200, name, "secret", "1");
        online.add(c);
        return c;
    }

    /** Puts a row on owner's list on the server, in the group with this name. */
    static Entry listed(String owner, String username, String group) {
        Account a = server.accounts.get(owner);
        Entry e = new Entry();
        // The row is written straight into the server's account with a fresh id; its display name
        // is the username.
        e.id = server.newId();
        e.username = username;
        e.displayName = username;
        e.groupId = groupId(owner, group);
        a.contacts.put(e.id, e);
        return e;
    }

    /**
     * Returns the id of the owner's group with this exact name, creating the group first if no
     * group has it. If two groups share a name, the first in map order wins.
     */
    static int groupId(String owner, String group) {
        Account a = server.accounts.get(owner);
        if (!a.groups.containsValue(group))
            a.groups.put(server.newId(), group);
        for (java.util.Map.Entry<Integer, String> g : a.groups.entrySet())
            if (g.getValue().equals(group))
                return g.getKey();
        throw new AssertionError();
    }

    /** Starts the MIDlet with name's saved login and logs in. */
    static void login(String name, boolean showOffline) throws Exception {
        store("Login", name, "secret");
        store("Save", "1");
        store("Show offline", showOffline ? "1" : "0");
        launch();
        // With a saved login the MIDlet opens on login screen 15.
        assertScreen(15);
        select("Login");
        press(Canvas.FIRE);
        // the list, or a contact request over it
        waitUntil("the list", () -> (screen() == 10 || screen() == 8) && menu() == 0
                && ContactList.groups.size() == server.accounts.get(name).groups.size());
    }

    /** The names of the shown rows: groups by name, contacts by display name, "*" the account row. */
    static String rows() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; ContactList.groupAt(i) != null; i++) {
            Contact c = ContactList.groupAt(i);
            // Example: kind 3 gives "*", kind 0 gives "[Work]", and any other kind gives the
            // display name, so the result reads "* [Contacts] bob [Work]".
            b.append(b.length() > 0 ? " " : "").append(c.kind == 3 ? "*" : c.kind == 0 ? "[" + c.groupName + "]" : c.displayName);
        }
        return b.toString();
    }

    /** Selects the shown row with this name (as in rows()) with the keys. */
    static void goTo(String row) {
        // Key 1 jumps to the top row. Row names must hold no space, because rows() is split on
        // spaces and indexed by the selected position.
        key(Canvas.KEY_NUM1);
        // At most 30 DOWN presses; the assert below then fails, naming all the rows.
        for (int i = 0; i < 30 && !rows().split(" ")[ContactList.selectedPosition()].equals(row); i++)
            press(Canvas.DOWN);
        assertEquals(rows(), row, rows().split(" ")[ContactList.selectedPosition()]);
    }

    /** Opens the menu of the list row and chooses the item. */
    static void onRow(String row, String item) throws Exception {
        goTo(row);
        command("Menu");
        choose(item);
    }

    /** Waits until the progress box is gone and no error box is up. */
    static void settled() throws Exception {
        // Menu 23 is the progress box; asserting 0 afterwards makes an error box fail the test.
        waitUntil("the answer", () -> menu() != 23);
        assertEquals(0, menu());
    }

}
