/*
 * One test walks a single contact through the details form, a move between groups and a deletion.
 * After each step it checks both the MIDlet's rows and the server's entry object, which the test
 * holds directly.
 */
package bdme.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import server.StandInServer.Entry;

/** Contact details job: View Details and Update, Move to Group, Delete Contact. */
public class ContactsEditTest extends ContactsTestCase {

    @Test
    public void updateMoveAndDelete() throws Exception {
        serverWith("ann", "bob");
        Entry bob = listed("ann", "bob", "Contacts");
        int work = groupId("ann", "Work");
        // Bob must be online to be shown, since the login hides offline contacts.
        online("bob");
        login("ann", false);

        onRow("bob", "View Details");
        assertScreen(9);
        assertEquals("bob", value("Display Name"));
        // An empty mobile field reads as null.
        assertNull(value("Mobile Number"));
        fill("Display Name", "Bobby");
        fill("Mobile Number", "0788");
        click("Update");
        settled();
        assertScreen(10);
        assertEquals("* [Contacts] Bobby [Work]", rows());
        assertEquals("Bobby", bob.displayName);
        assertEquals("0788", bob.mobile);
        // The update changes only the display name and the mobile; the username stays.
        assertEquals("bob", bob.username);

        onRow("Bobby", "Move to Group");
        choose("Work");
        settled();
        assertEquals("* [Contacts] [Work] Bobby", rows());
        assertEquals(work, bob.groupId);

        onRow("Bobby", "Delete Contact");
        // Menu 22 is the confirmation box; Continue sends the delete.
        assertEquals(22, menu());
        command("Continue");
        settled();
        assertEquals("* [Contacts] [Work]", rows());
        assertTrue(server.accounts.get("ann").contacts.isEmpty());
    }
}
