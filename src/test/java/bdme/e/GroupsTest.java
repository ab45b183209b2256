/*
 * These tests cover adding, renaming and deleting groups, first through the MIDlet's row menus and
 * then through raw requests. Deletion is refused while a group has contacts and when it is the
 * only group left. The server check also covers names that differ only in case and group ids that
 * do not exist.
 */
package bdme.e;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import org.junit.Test;

/** Groups job: Add Group, Rename Group, Delete Group (empty only, never the last). */
public class GroupsTest extends ContactsTestCase {

    /**
     * Lists the group names in the server map's order, for example "[Contacts, Office]".
     */
    private static String groups(String user) {
        return new ArrayList<>(server.accounts.get(user).groups.values()).toString();
    }

    @Test
    public void addRenameAndDeleteOnlyAnEmptyGroup() throws Exception {
        serverWith("ann", "bob");
        listed("ann", "bob", "Contacts");
        online("bob");
        login("ann", false);

        onRow("*", "Add Group");
        type("Work", "Continue");
        settled();
        assertEquals("* [Contacts] bob [Work]", rows());
        onRow("[Work]", "Rename Group");
        type("Office", "Continue");
        settled();
        assertEquals("* [Contacts] bob [Office]", rows());
        // The rename reached the server, not only the shown row.
        assertEquals("[Contacts, Office]", groups("ann"));

        onRow("[Contacts]", "Delete Group");
        // Contacts still holds bob, so the error box (menu 21) appears instead of the
        // confirmation.
        assertEquals("Group must be empty.", boxText(21));
        command("Back");
        // The first Back leaves the error box for the row menu (menu 2); the second closes that
        // menu.
        assertEquals(2, menu());
        command("Back");
        onRow("[Office]", "Delete Group");
        // An empty group gets the confirmation box (menu 22) first.
        assertEquals(22, menu());
        command("Continue");
        settled();
        assertEquals("* [Contacts] bob", rows());
        assertEquals("[Contacts]", groups("ann"));
    }

    @Test
    public void theLastGroupIsNeverDeleted() throws Exception {
        serverWith("ann");
        login("ann", false);
        onRow("[Contacts]", "Delete Group");
        // With a single group, the error box opens at once and nothing is sent.
        assertEquals(21, menu());
        assertEquals("[Contacts]", groups("ann"));
    }

    @Test
    public void theServerRefusesWhatTheCanvasWouldNotSend() throws Exception {
        serverWith("ann", "bob");
        WireClient ann = online("ann");
        int contacts = groupId("ann", "Contacts");
        int work = groupId("ann", "Work");
        listed("ann", "bob", "Work");
        // Type 409 deletes a group; Work holds bob, so it is refused.
        assertEquals("Group must be empty.", ann.request(409, work).get(101));
        // Type 403 adds a group and 404 renames one; names clash regardless of case, and the
        // message shows the stored name.
        assertEquals("You already have a group named Work.", ann.request(403, "work").get(101));
        assertEquals("You already have a group named Work.", ann.request(404, "WORK", contacts).get(101));
        assertEquals("There is no such group.", ann.request(404, "Home", 999).get(101));
        assertEquals(null, ann.request(404, "Home", contacts).get(101));
        // Contacts, now named Home, is empty because bob is in Work, so deleting it succeeds.
        assertEquals(null, ann.request(409, contacts).get(101));
        server.accounts.get("ann").contacts.clear();
        // With the contacts cleared, Work is empty but it is the only group left, so it is kept.
        assertEquals("You cannot delete your only group.", ann.request(409, work).get(101));
        assertEquals("[Work]", groups("ann"));
    }
}
