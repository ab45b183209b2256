/*
 * These tests check how the contact list shows groups and presence for ann, who has bob in
 * Contacts, cat and dan in Work, and an empty group. Bob and cat are online and dan is offline, so
 * dan appears only with Show offline. The tests cover the number keys, up and down, collapsing a
 * group with FIRE, and a contact dropping out when its socket closes.
 */
package bdme.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

/** Contact list job: groups, expand/collapse, navigation keys, presence, Show offline. */
public class ContactsListTest extends ContactsTestCase {
    /**
     * Held so that the test can close cat's connection and take him offline.
     */
    private WireClient cat;

    @Before
    public void start() throws Exception {
        serverWith("ann", "bob", "cat", "dan");
        listed("ann", "bob", "Contacts");
        listed("ann", "cat", "Work");
        listed("ann", "dan", "Work");
        groupId("ann", "Empty");
        // Bob's request 410 with 4 sets the presence that is later read as chatStatus 4.
        online("bob").request(410, 4);
        cat = online("cat");
    }

    @Test
    public void groupsKeysCollapseAndPresence() throws Exception {
        login("ann", false);
        // Dan is listed on the server but offline, so this login leaves him out.
        assertEquals("* [Contacts] bob [Work] cat [Empty]", rows());
        assertEquals(4, ContactList.groupAt(2).chatStatus);
        // The rows "* [Contacts] bob [Work] cat [Empty]" sit at positions 0–5. Key 7 goes to the
        // last row (5), key 3 then moves to group row 3, key 9 back to 5, and key 1 to the top, so
        // DOWN gives 1.
        key(Canvas.KEY_NUM7);
        assertEquals(5, ContactList.selectedPosition());
        key(Canvas.KEY_NUM3);
        assertEquals(3, ContactList.selectedPosition());
        key(Canvas.KEY_NUM9);
        assertEquals(5, ContactList.selectedPosition());
        key(Canvas.KEY_NUM1);
        press(Canvas.DOWN);
        assertEquals(1, ContactList.selectedPosition());
        press(Canvas.UP);
        assertEquals(0, ContactList.selectedPosition());

        goTo("[Work]");
        // FIRE on a group row toggles it: first cat is hidden, then shown again.
        press(Canvas.FIRE);
        assertEquals("* [Contacts] bob [Work] [Empty]", rows());
        press(Canvas.FIRE);
        assertEquals("* [Contacts] bob [Work] cat [Empty]", rows());
        goTo("[Empty]");
        command("Menu");
        assertEquals("Expand", box().itemText(0));
        // A group with no contacts offers Expand, but the item is disabled.
        assertTrue(box().isItemDisabled(0));

        cat.close();
        waitUntil("cat is hidden once offline", () -> rows().equals("* [Contacts] bob [Work] [Empty]"));
    }

    @Test
    public void showOfflineListsOfflineContacts() throws Exception {
        login("ann", true);
        // With Show offline on, dan is shown after cat at position 5, marked OFFLINE.
        assertEquals("* [Contacts] bob [Work] cat dan [Empty]", rows());
        assertEquals(Contact.OFFLINE, ContactList.groupAt(5).status);
    }
}
