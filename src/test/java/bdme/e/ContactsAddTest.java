package bdme.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import server.StandInServer.Account;
import server.StandInServer.Entry;

/** Add contact job: by username (Share Mobile), by mobile number, by IM id; the group picker. */
public class ContactsAddTest extends ContactsTestCase {

    @Test
    public void byUsernameIntoPickedGroupSendsARequest() throws Exception {
        serverWith("ann", "bob");
        int work = groupId("ann", "Work");
        // Bob is logged in over the wire so that he can receive the contact-request push.
        WireClient bob = online("bob");
        login("ann", false);
        onRow("*", "Add Contact");
        assertScreen(3);
        click("chatnet");
        assertScreen(4);
        // The name is typed as "Bob", yet the saved entry holds "bob", as the assertions below
        // show.
        fill("Username", "Bob");
        click(".");
        click("Continue");
        // Menu 8 is the group picker, shown after Continue on the username form.
        assertEquals(8, menu());
        choose("Work");
        assertEquals("A contact request has been sent to bob.", boxText(20));
        command("Continue");
        assertScreen(10);
        assertEquals("* [Contacts] [Work] bob", rows());
        Entry e = server.accounts.get("ann").contacts.values().iterator().next();
        assertEquals("bob", e.username);
        assertEquals(work, e.groupId);
        // Bob's client receives a type-605 push whose field 57 names the requester.
        assertEquals("ann", bob.await(605).get(57));
        // The pending request is recorded on bob's account under the requester's name.
        assertEquals(Boolean.TRUE, server.accounts.get("bob").requests.get("ann"));
    }

    @Test
    public void byMobileNumberAndByImIds() throws Exception {
        serverWith("ann");
        int family = groupId("ann", "Family");
        login("ann", true);
        onRow("*", "Add Contact");
        click("Mobile Number");
        // The first prompt takes the number and the second takes the display name ("Mum").
        type("0799", "Continue");
        type("Mum", "Continue");
        choose("Family");
        settled();
        String[] networks = {"MSN", "Yahoo!", "AIM"};
        for (String network : networks) {
            onRow("*", "Add Contact");
            click(network);
            type(network + "-id", "Continue");
            settled();
        }
        assertScreen(10);
        // Contacts added by IM id land in the first group, Contacts; the mobile contact went to
        // the group that was picked.
        assertEquals("* [Contacts] MSN-id Yahoo!-id AIM-id [Family] Mum", rows());
        // The indexes assume the contacts map keeps insertion order: the mobile contact first,
        // then MSN, Yahoo! and AIM.
        Entry[] e = server.accounts.get("ann").contacts.values().toArray(new Entry[0]);
        assertEquals("0799", e[0].mobile);
        assertEquals(family, e[0].groupId);
        assertEquals("MSN-id", e[1].msnId);
        assertEquals("Yahoo!-id", e[2].yahooId);
        assertEquals("AIM-id", e[3].aimId);
    }

    @Test
    public void unknownUsernameShowsTheErrorAndAddsNothing() throws Exception {
        serverWith("ann");
        login("ann", false);
        onRow("*", "Add Contact");
        click("chatnet");
        fill("Username", "zed");
        click("Continue");
        // Menu 21 is the error box; after Back the username form (screen 4) is shown again.
        assertEquals("There is no user zed.", boxText(21));
        command("Back");
        assertScreen(4);
        Account ann = server.accounts.get("ann");
        assertTrue(ann.contacts.isEmpty());
    }
}
