/*
 * These tests cover an incoming contact request (screen 8) as ann sees it: allowing it into a
 * picked group, allowing it with the add checkbox toggled, and rejecting it. Bob triggers the
 * request over the wire with a type-400 add naming ann. The tests check what ann's list shows,
 * what the server keeps, and which pushes reach bob.
 */
package bdme.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import server.Packet;
import server.StandInServer.Account;
import server.StandInServer.Entry;

/** Contact request job: the request (screen 8) is allowed into a group, or rejected. */
public class ContactsRequestTest extends ContactsTestCase {

    /** Ticks the request form's checkbox with this value. */
    private static void tick(String value) {
        // Searches the form's items for a checkbox (item type 6) with this value, scrolls to it on
        // the UI thread, then presses FIRE to toggle it. It fails if there is no such item.
        FormPanel f = canvas.requestForm;
        for (int i = 0; i < f.itemCount(); i++) {
            if (value.equals(f.getValue(i)) && f.getItemType(i) == 6) {
                // A final copy is needed for the lambda, because i changes.
                final int row = i;
                ui(() -> f.scrollToItem(row));
                press(Canvas.FIRE);
                return;
            }
        }
        throw new AssertionError("no " + value);
    }

    @Test
    public void allowAddsBothWaysIntoThePickedGroupAndSharesMobiles() throws Exception {
        serverWith("ann", "bob");
        int work = groupId("ann", "Work");
        login("ann", false);
        WireClient bob = online("bob");
        // The last argument differs between these tests (1 here, 0 below); the test passes it
        // through without reading it.
        bob.request(400, null, null, "ann", null, null, null, -1, 1);
        assertScreen(8);
        tick("Share Mobile");
        click("Allow");
        choose("Work");
        settled();
        assertScreen(10);
        assertEquals("* [Contacts] [Work] bob", rows());
        // Bob was the second user registered, so his mobile is "07001".
        assertEquals("07001", ContactList.groupAt(3).mobile);
        Entry e = server.accounts.get("ann").contacts.values().iterator().next();
        assertEquals(work, e.groupId);
        Packet back = bob.await(600);
        // Bob may receive several type-600 pushes, so the loop skips them until one carries field
        // 53, ann's shared mobile "07000".
        while (back.get(53) == null)
            back = bob.await(600);
        assertEquals("07000", back.get(53));
        // Allowing the request clears it both on the server and in the canvas's pending list.
        assertTrue(server.accounts.get("ann").requests.isEmpty());
        assertTrue(canvas.pendingRequests.isEmpty());
    }

    @Test
    public void allowWithoutAddToContactListKeepsTheListAsItIs() throws Exception {
        serverWith("ann", "bob");
        login("ann", false);
        WireClient bob = online("bob");
        bob.request(400, null, null, "ann", null, null, null, -1, 0);
        assertScreen(8);
        // The click toggles the checkbox; the test expects ann's list to stay empty while bob's
        // gains ann.
        tick("Add to Contact List");
        click("Allow");
        settled();
        assertScreen(10);
        assertEquals("* [Contacts]", rows());
        assertTrue(server.accounts.get("ann").contacts.isEmpty());
        assertEquals(1, server.accounts.get("bob").contacts.size());
    }

    @Test
    public void aRequestWaitsForLoginAndRejectTakesTheRequesterBack() throws Exception {
        serverWith("ann", "bob");
        WireClient bob = online("bob");
        // The request is sent before ann logs in, so it must wait and appear once she does.
        bob.request(400, null, null, "ann", null, null, null, -1, 0);
        login("ann", false);
        assertScreen(8);
        click("Reject");
        settled();
        assertScreen(10);
        assertEquals("* [Contacts]", rows());
        // The 601 push is skipped; the rejection text comes in field 102 of the 607 push.
        bob.await(601);
        assertEquals("ann did not accept your contact request.", bob.await(607).get(102));
        Account b = server.accounts.get("bob");
        assertTrue(b.contacts.isEmpty() && server.accounts.get("ann").requests.isEmpty());
    }
}
