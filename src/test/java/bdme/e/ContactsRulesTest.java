package bdme.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import server.StandInServer.Account;
import server.StandInServer.Entry;

/** The stand-in's rules for adding, requests and updates, spoken over the wire. */
public class ContactsRulesTest extends ContactsTestCase {

    @Test
    public void addRefusesSelfTwiceAndIncompleteRows() throws Exception {
        serverWith("ann", "bob");
        WireClient ann = online("ann");
        assertEquals("You cannot add yourself.", ann.request(400, null, null, "ann", null, null, null, -1, 0).get(101));
        assertNull(ann.request(400, null, null, "bob", null, null, null, -1, 0).get(101));
        // Names are compared without case: "BOB" matches the entry added for "bob".
        assertEquals("bob is already on your contact list.", ann.request(400, null, null, "BOB", null, null, null, -1, 0).get(101));
        // A mobile number alone, with no display name, is refused.
        assertEquals("A username, a mobile number and display name, or an IM id is required.",
                ann.request(400, null, "0799", null, null, null, null, -1, 0).get(101));
        ann.request(400, null, null, null, null, "m@msn", null, -1, 0);
        // The clash is found regardless of case, and the message echoes the id as it was typed.
        assertEquals("M@msn is already on your contact list.", ann.request(400, null, null, null, null, "M@msn", null, -1, 0).get(101));
        assertEquals("There is no such group.", ann.request(400, "Mum", "0799", null, null, null, null, 999, 0).get(101));
        // Only bob and the MSN contact were added; every other attempt was refused.
        assertEquals(2, server.accounts.get("ann").contacts.size());
    }

    @Test
    public void aRequestGoesOnceAndNotToWhoListsTheRequesterAlready() throws Exception {
        serverWith("ann", "bob", "cat");
        WireClient ann = online("ann");
        WireClient bob = online("bob");
        Entry e = listed("bob", "cat", "Contacts");
        ann.request(400, null, null, "bob", null, null, null, -1, 0);
        // Type 406 deletes ann's only entry, so the next 400 adds bob again.
        ann.request(406, server.accounts.get("ann").contacts.keySet().iterator().next());
        ann.request(400, null, null, "bob", null, null, null, -1, 0);
        // Bob allows ann without adding her (the 0 argument), as the assertion on his list below
        // expects.
        bob.request(405, "ann", 0, 1, -1);
        // Only the type-605 request pushes are kept for counting.
        bob.pushed.removeIf(p -> p.type != 605);
        assertEquals("one request, however often ann adds bob", 1, bob.pushed.size());
        // Bob's list still holds just cat.
        assertTrue("allowed without adding: bob's list is unchanged", server.accounts.get("bob").contacts.size() == 1);
        // Once bob allows ann, ann's entry gains bob's mobile "07001".
        assertEquals("07001", server.accounts.get("ann").contacts.values().iterator().next().mobile);

        WireClient cat = online("cat");
        // Bob already lists cat, so cat's add sends no request and the answer's field 102 is null.
        assertEquals(null, cat.request(400, null, null, "bob", null, null, null, -1, 0).get(102));
        assertTrue(server.accounts.get("bob").requests.isEmpty());
        assertEquals(e, server.accounts.get("bob").contacts.get(e.id));
    }

    @Test
    public void updateKeepsWhatTheFormLeftOut() throws Exception {
        serverWith("ann", "bob");
        WireClient ann = online("ann");
        Entry e = listed("ann", "bob", "Contacts");
        e.msnId = "b@msn";
        // Fields left null in the update keep their old values: the username and msnId survive,
        // while the display name and yahooId change.
        ann.request(401, "Bobby", null, null, null, "b@yahoo", null, e.id, e.groupId);
        assertEquals("bob", e.username);
        assertEquals("b@msn", e.msnId);
        assertEquals("b@yahoo", e.yahooId);
        assertEquals("Bobby", e.displayName);
        assertEquals("There is no user zed.", ann.request(401, "Z", null, "zed", null, null, null, e.id, e.groupId).get(101));
        assertEquals("There is no such contact.", ann.request(401, "Z", null, null, null, null, null, 999, e.groupId).get(101));
        Account a = server.accounts.get("ann");
        // Type 402 moves a contact; group 999 does not exist.
        assertEquals("There is no such group.", ann.request(402, e.id, 999).get(101));
        assertEquals("There is no such contact.", ann.request(406, 999).get(101));
        assertEquals(1, a.contacts.size());
    }
}
