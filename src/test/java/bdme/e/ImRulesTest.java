package bdme.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import server.Packet;
import server.StandInServer;

/** The stand-in's IM details (905, 906) and sign-in (206) rules, seen by the user and a watcher. */
public class ImRulesTest {

    /** A 906 packet's arguments: fields 15-23 from the given first field on. */
    static Object[] details(int first, Object... values) {
        // Leaves the first `first - 1` entries null and copies the values after them; details(15,
        // "carol@msn", "pw", 0) gives 17 entries, of which only indexes 14 to 16 are set.
        Object[] args = new Object[first - 1 + values.length];
        System.arraycopy(values, 0, args, first - 1, values.length);
        return args;
    }

    /** carol's next row update for bob@msn: its MSN presence. */
    static String msnStatus(WireClient carol) throws Exception {
        Packet p;
        // Row updates for other contacts are skipped until one for bob@msn arrives.
        do {
            p = carol.await(600);
        } while (!"bob@msn".equals(p.get(54)));
        return p.get(59);
    }

    @Test
    public void signInNeedsDetailsAndRemovingThemSignsOut() throws Exception {
        StandInServer server = new StandInServer(0, null);
        server.start(0);
        try (WireClient bob = WireClient.user(server.port(), server, "bob", "0422000002");
                WireClient carol = WireClient.user(server.port(), server, "carol", "0433000003")) {
            StandInServer.Entry e = new StandInServer.Entry();
            e.id = server.newId();
            e.msnId = "bob@msn";
            server.accounts.get("carol").contacts.put(e.id, e);
            // Carol stores her own MSN details and signs in, so she receives presence updates for
            // her MSN contacts.
            carol.request(906, details(15, "carol@msn", "pw", 0));
            carol.request(206, 2, 1, 0);
            assertEquals("99", msnStatus(carol));

            // Before bob has stored any details, his sign-in is answered with a message in field
            // 101.
            assertEquals("Please set up your MSN account first.", bob.request(206, 2, 1, 0).get(101));
            bob.request(906, details(15, "bob@msn", "pw", 0));
            bob.request(906, details(18, "bob_y", "pw", 0)); // leaves MSN as it is
            Packet stored = bob.request(905);
            assertEquals("bob@msn pw bob_y", stored.get(15) + " " + stored.get(16) + " " + stored.get(18));

            bob.request(206, 2, 1, 0);
            assertEquals("1", msnStatus(carol));
            // Empty strings clear the MSN details: the next 905 returns no field 15, and bob's
            // network 2 is dropped from imOnline.
            bob.request(906, details(15, "", "", 0));
            assertEquals("99", msnStatus(carol));
            assertNull(bob.request(905).get(15));
            assertFalse(server.accounts.get("bob").imOnline.contains(2));
        }
        server.stop();
    }
}
