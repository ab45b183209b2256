/*
 * Tests blocking twice: through the MIDlet (a chat's menu, then Settings > Blocked) and through
 * raw wire requests. Request 408 blocks with flag 1 and unblocks with 0; 400 sends a contact
 * request; 405 acts on a pending request.
 */
package bdme.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Block job: Block User from a chat, Settings > Blocked, Unblock. */
public class BlockTest extends ContactsTestCase {

    @Test
    public void blockFromAChatListAndUnblock() throws Exception {
        serverWith("ann", "bob", "cat");
        listed("ann", "bob", "Contacts");
        WireClient bob = online("bob");
        // cat is blocked beforehand, so the list shows two entries with the newly blocked bob
        // after cat.
        server.accounts.get("ann").blocked.add("cat");
        login("ann", false);

        onRow("bob", "Chat");
        assertScreen(6);
        command("Menu");
        choose("Block User");
        assertEquals(22, menu());
        command("Continue");
        assertEquals("bob is blocked. You can unblock in Settings > Blocked.", boxText(20));
        command("Continue");
        assertEquals("[cat, bob]", server.accounts.get("ann").blocked.toString());
        // Once blocked, bob's contact request (400) to ann is refused.
        assertEquals("ann does not accept your contact requests.", bob.request(400, null, null, "ann", null, null, null, -1, 0).get(101));

        command("Menu");
        choose("Close");
        assertScreen(10);
        onRow("*", "Settings");
        choose("Blocked");
        // The blocked list comes from the server, so the test waits for box 34 instead of
        // asserting at once.
        waitUntil("the blocked list", () -> menu() == 34);
        assertEquals("cat", box().itemText(0));
        assertEquals("bob", box().itemText(1));
        command("Unblock");
        // The first Unblock removes the selected first entry, cat, and leaves the box open.
        // Removing the last entry shows the message in box 20 instead.
        waitUntil("cat unblocked", () -> menu() == 34 && box().size() == 1);
        assertEquals("bob", box().itemText(0));
        command("Unblock");
        assertEquals("bob is unblocked.", boxText(20));
        command("Continue");
        assertEquals(3, menu());
        assertTrue(server.accounts.get("ann").blocked.isEmpty());
        choose("Blocked");
        assertEquals("You have not blocked anyone.", boxText(20));
    }

    @Test
    public void theServerBlocksOnlyKnownUsersAndUnblocksOnlyBlockedOnes() throws Exception {
        serverWith("ann", "bob");
        WireClient ann = online("ann");
        WireClient bob = online("bob");
        bob.request(400, null, null, "ann", null, null, null, -1, 0);
        assertEquals("There is no user zed to block.", ann.request(408, "zed", 1).get(101));
        // Blocking oneself is reported the same way as an unknown user.
        assertEquals("There is no user ann to block.", ann.request(408, "ann", 1).get(101));
        assertEquals("bob is not blocked.", ann.request(408, "bob", 0).get(101));
        // "Bob" matches without regard to case. Blocking also drops the request that bob sent just
        // before.
        ann.request(408, "Bob", 1);
        assertTrue("a blocked user's request is dropped", server.accounts.get("ann").requests.isEmpty());
        assertEquals("There is no contact request from bob.", ann.request(405, "bob", 1, 0, -1).get(101));
    }
}
