/*
 * Checks that a presence chosen in ann's client reaches her own account, the server and her
 * contact bob, who receives it as an unprompted 600 packet. It also checks that bob's own presence
 * request reaches ann's contact list, and that an unknown presence value is refused.
 */
package bdme.e;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import server.Packet;

/** Set Presence job: the own presence, as the user's contacts see it. */
public class PresenceTest extends ContactsTestCase {

    // the next row of ann that bob is told about
    private static int annAsSeenBy(WireClient bob) throws Exception {
        Packet p = bob.await(600);
        // Skips 600 packets about other users. An await can also return a packet that bob received
        // earlier, while his own requests were running.
        while (!"ann".equals(p.get(57)))
            p = bob.await(600);
        return Integer.parseInt(p.get(58));
    }

    @Test
    public void setPresenceIsSeenByContactsAndTheirsByTheUser() throws Exception {
        serverWith("ann", "bob");
        listed("ann", "bob", "Contacts");
        listed("bob", "ann", "Contacts");
        WireClient bob = online("bob");
        // Drops whatever bob received before ann logs in, so the first row about ann comes from
        // her login.
        bob.pushed.clear();
        login("ann", false);
        assertEquals(1, annAsSeenBy(bob));

        onRow("*", "Set Presence");
        choose("Away");
        settled();
        assertEquals(4, ContactList.account.status);
        assertEquals(4, server.accounts.get("ann").presence);
        assertEquals(4, annAsSeenBy(bob));
        onRow("*", "Set Presence");
        choose("Appear Offline");
        settled();
        assertEquals(Contact.OFFLINE, annAsSeenBy(bob));

        bob.request(410, 3);
        waitUntil("bob is busy", () -> ContactList.groupAt(2).chatStatus == 3);
        assertEquals("Unknown presence 7.", bob.request(410, 7).get(101));
    }
}
