/*
 * Tests the server alone over the wire: a StandInServer on port 0, so it takes a free one, with
 * bob and carol registered and connected. Request 500 takes protocol, recipient, -1 and text. A
 * refusal comes back in field 101 and success as null, and a delivered message reaches the
 * recipient as packet 606. said joins fields 1, 2 and 102 of a 606 into "protocol sender text".
 */
package bdme.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import server.Packet;
import server.StandInServer;

/** The stand-in's rules for private messages (500) by username and by MSN/Yahoo!/AIM id. */
public class ChatRulesTest {
    StandInServer server;
    WireClient bob, carol;

    @Before
    public void start() throws Exception {
        server = new StandInServer(0, null);
        server.start(0);
        bob = WireClient.user(server.port(), server, "bob", "0422000002");
        carol = WireClient.user(server.port(), server, "carol", "0433000003");
    }

    @After
    public void stop() throws Exception {
        bob.close();
        carol.close();
        server.stop();
    }

    static String said(Packet p) {
        return p.get(1) + " " + p.get(2) + " " + p.get(102);
    }

    @Test
    public void aMessageReachesAnOnlineUserWhoHasNotBlockedTheSender() throws Exception {
        // dave is registered but disconnected, so he exists but is offline.
        WireClient.user(server.port(), server, "dave", "0444000004").close();
        assertEquals("dave is not online.", bob.request(500, 1, "dave", -1, "hi").get(101));
        server.accounts.get("carol").blocked.add("bob");
        assertEquals("carol does not accept your messages.", bob.request(500, 1, "carol", -1, "hi").get(101));
        server.accounts.get("carol").blocked.clear();
        // "Carol" matches the stored "carol" without regard to case once the block is cleared.
        assertNull(bob.request(500, 1, "Carol", -1, "hi").get(101));
        assertEquals("1 bob hi", said(carol.await(606)));
    }

    @Test
    public void anImMessageGoesBetweenStoredIdsWhileBothAreSignedIn() throws Exception {
        // MSN ids in 906 fields 15-17
        bob.request(906, null, null, null, null, null, null, null, null, null, null, null, null, null, null, "bob@msn", "pw", 0);
        carol.request(906, null, null, null, null, null, null, null, null, null, null, null, null, null, null, "carol@msn", "pw", 0);
        // Storing the ids alone is not enough, because the sender must also be signed in through
        // request 206.
        assertEquals("You are not signed in to MSN.", bob.request(500, 4, "carol@msn", -1, "hi").get(101));
        bob.request(206, 2, 1, 0);
        // With bob signed in, the refusal moves on to carol's state.
        assertEquals("carol@msn is not online.", bob.request(500, 4, "carol@msn", -1, "hi").get(101));
        carol.request(206, 2, 1, 0);
        assertNull(bob.request(500, 4, "carol@msn", -1, "hi").get(101));
        // The sender appears by the stored id under protocol 4, not by username.
        assertEquals("4 bob@msn hi", said(carol.await(606)));
    }
}
