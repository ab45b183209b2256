/*
 * Checks the Other IM networks from the MIDlet as alice, against dave, who is a wire client signed
 * in to all three networks. Index n runs over NETWORKS, IDS, DAVE, CODES and FIELDS together. The
 * IM details go straight into the Account maps, and the login ticks go into the client's record
 * stores before the MIDlet starts. The tests cover the menu's setup, sign-in, sign-out and remove
 * steps, sign-in at login for ticked networks, chats addressed by the stored ids, and failed
 * sign-ins.
 */
package bdme.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import server.Packet;
import server.StandInServer.Account;

/**
 * Other IM (job 20): alice in the MIDlet; dave, over the wire, stored an id on each network and
 * is signed in to them. alice lists dave by those ids only.
 */
public class ImTest extends ChatSteps {
    /**
     * These arrays are parallel: index 0 is MSN, 1 is Yahoo! and 2 is AIM.
     */
    static final String[] NETWORKS = {"MSN", "Yahoo!", "AIM"}, IDS = {"alice@msn", "alice_y", "aliceaim"},
            DAVE = {"dave@msn", "dave_y", "daveaim"};
    /**
     * CODES is the network value sent in 206 and kept in imOnline, and FIELDS is the first details
     * field for each network.
     */
    static final int[] CODES = {2, 4, 3}, FIELDS = {15, 18, 21};

    static Account alice() {
        return server.accounts.get("alice");
    }

    /** Stores IM details on the server: per network index, username and password. */
    static void details(Account a, int network, String id) {
        // The details map is written directly, without any packet, so the client finds the details
        // already stored when it asks.
        Map<Integer, String> im = a.im;
        // For Yahoo! (index 1), the fields written are 18 for the username, 19 for the password
        // and 20 set to "0".
        im.put(FIELDS[network], id);
        im.put(FIELDS[network] + 1, "pw");
        im.put(FIELDS[network] + 2, "0");
    }

    /** dave, online and signed in to every network, listed by alice by his ids. */
    static WireClient dave() throws Exception {
        WireClient dave = WireClient.user(port, server, "dave", "0444000004");
        for (int n = 0; n < 3; n++) {
            details(server.accounts.get("dave"), n, DAVE[n]);
            dave.request(206, CODES[n], 1, 0);
        }
        // Alice gets three entries, each carrying one of dave's ids in a different argument
        // position, so that each network shows dave under its own id.
        listContact("alice", null, DAVE[0], null, null);
        listContact("alice", null, null, DAVE[1], null);
        listContact("alice", null, null, null, DAVE[2]);
        return dave;
    }

    /** The client's flag for a signed-in network. */
    static boolean enabled(int network) {
        // Index 0 reads msnEnabled, 1 reads yahooEnabled and any other index reads aimEnabled.
        return network == 0 ? MainCanvas.msnEnabled : network == 1 ? MainCanvas.yahooEnabled : MainCanvas.aimEnabled;
    }

    /**
     * Writes one record store per network, each holding the single tick value the client reads
     * when it starts.
     */
    static void ticks(String msn, String yahoo, String aim) throws Exception {
        store("MSN", msn);
        store("Yahoo!", yahoo);
        store("AIM", aim);
    }

    @Test
    public void setsUpSignsInAndOutAndRemovesEachNetwork() throws Exception {
        startServer(null);
        details(alice(), 0, IDS[0]);
        ticks("0", "0", "0");
        try (WireClient dave = dave()) {
            login();
            awaitList();
            command("Menu");
            choose("Other IM");
            for (int n = 0; n < 3; n++) {
                final int net = n;
                choose(NETWORKS[n]);
                choose("Add/Edit IM"); // the first time the details are fetched (905)
                assertScreen(22);
                // Only MSN has details stored on the server beforehand, so only its Username field
                // comes back filled.
                assertEquals(n == 0 ? IDS[0] : "", value("Username"));
                fill("Username", IDS[n]);
                fill("Password", "pw");
                select("Save");
                press(Canvas.FIRE);
                // The wait needs both the IM menu (24) and the list screen (10), because saving is
                // answered from the server.
                waitUntil("the IM menu", () -> menu() == 24 && screen() == 10);
                assertEquals(IDS[n], alice().im.get(FIELDS[n]));
                assertFalse(box().isItemDisabled(4)); // Remove IM

                choose("Sign In");
                // Signing in must both show dave's id for that network and set the client's flag
                // for it.
                waitUntil(DAVE[n] + " shown", () -> shown(DAVE[net]) && enabled(net) && menu() == 24);
                choose("Sign Out");
                waitUntil(DAVE[n] + " gone", () -> !shown(DAVE[net]) && !enabled(net) && menu() == 24);
                choose("Sign In");
                waitUntil(DAVE[n] + " shown", () -> shown(DAVE[net]) && menu() == 24);
                choose("Remove IM"); // also signs out
                command("Continue");
                waitUntil(DAVE[n] + " gone", () -> !shown(DAVE[net]) && !enabled(net) && menu() == 24);
                assertNull(alice().im.get(FIELDS[n]));
                assertFalse(alice().imOnline.contains(CODES[n]));
                assertTrue(box().isItemDisabled(4));
                command("Back"); // to the networks
            }
        }
    }

    @Test
    public void loginSetsUpATickedNetworkWithoutDetailsThenSignsInToTheTickedOnes() throws Exception {
        startServer(null);
        details(alice(), 0, IDS[0]);
        ticks("1", "0", "1");
        try (WireClient dave = dave()) {
            login();
            assertScreen(22); // AIM has no details
            // No sign-in happens while the setup form for AIM is waiting, so the server's list is
            // still empty.
            assertEquals(Arrays.asList(), alice().imOnline);
            fill("Username", IDS[2]);
            fill("Password", "pw");
            select("Save");
            press(Canvas.FIRE);
            awaitList();
            // The order follows the ticked networks: MSN's code 2, then AIM's code 3; Yahoo! is
            // ticked off, so dave_y is not shown.
            assertEquals(Arrays.asList(2, 3), alice().imOnline);
            assertTrue(shown(DAVE[0]) && shown(DAVE[2]) && !shown(DAVE[1]));

            // a chat over MSN goes between the stored ids
            pick(DAVE[0]);
            press(Canvas.FIRE);
            assertEquals(4, shownChat().protocol);
            command("Write");
            type("hi on msn", "Send");
            Packet got = dave.await(606);
            // Fields 1, 2 and 102 of the 606 that dave receives hold the protocol, alice's MSN id
            // (not her username) and the text.
            assertEquals("4 alice@msn hi on msn", got.get(1) + " " + got.get(2) + " " + got.get(102));
            // Dave replies with a 500 packet addressed to alice's MSN id, and it appears in the
            // same chat under dave@msn.
            dave.request(500, 4, IDS[0], -1, "hi back");
            waitUntil("dave's answer", () -> lines(shownChat()).endsWith("dave@msn: hi back\n"));
        }
    }

    @Test
    public void aReplyGoesToAnUnlistedSenderOnTheirNetwork() throws Exception {
        startServer(null);
        details(alice(), 0, IDS[0]);
        ticks("1", "0", "0");
        // In this test dave is not in alice's list, so the reply depends on the network the
        // message came in on.
        try (WireClient dave = WireClient.user(port, server, "dave", "0444000004")) {
            details(server.accounts.get("dave"), 0, DAVE[0]);
            dave.request(206, CODES[0], 1, 0);
            login();
            awaitList();
            dave.request(500, 4, IDS[0], -1, "hi on msn");
            // The incoming message opens one chat target even though alice has no entry for dave.
            waitUntil("dave's tab", () -> canvas.chats.targets.size() == 1);
            // RIGHT is pressed before Write so that the text goes to the new tab.
            press(Canvas.RIGHT);
            command("Write");
            type("hi back", "Send");
            Packet got = dave.await(606);
            assertEquals("4 alice@msn hi back", got.get(1) + " " + got.get(2) + " " + got.get(102));
        }
    }

    @Test
    public void aFailedSignInAtLoginTurnsItsTickOffAndGoesOn() throws Exception {
        startServer("Welcome!");
        for (int n = 0; n < 3; n++)
            details(alice(), n, IDS[n]);
        ticks("0", "1", "1");
        login();
        // The Yahoo! and AIM details are removed while the announcement is open, so the sign-ins
        // that follow Continue fail for missing details.
        boxText(20); // the announcement; meanwhile the Yahoo! and AIM details go
        alice().im.remove(FIELDS[1]);
        alice().im.remove(FIELDS[2]);
        command("Continue");
        assertEquals("Please set up your Yahoo! account first.", boxText(21));
        command("Back");
        assertEquals("Please set up your AIM account first.", boxText(21));
        // Once both failures have been shown, the client's settings 5 and 4 are expected to read
        // 0.
        assertEquals(0, MainCanvas.loadSetting(5));
        assertEquals(0, MainCanvas.loadSetting(4));
        command("Back");
        awaitList();
        assertEquals(0, MainCanvas.loadSetting(7));

        // from the menu, a sign-in and its failure return to the IM menu
        command("Menu");
        choose("Other IM");
        choose("MSN");
        choose("Sign In");
        waitUntil("MSN signed in", () -> MainCanvas.msnEnabled && menu() == 24);
        command("Back");
        choose("AIM");
        choose("Sign In");
        assertEquals("Please set up your AIM account first.", boxText(21));
        command("Back");
        assertEquals(24, menu());
        // Only MSN's code 2 remains online, because the AIM sign-in from the menu failed.
        assertEquals(Arrays.asList(2), alice().imOnline);
    }
}
