package bdme.e;

import static org.junit.Assert.assertEquals;

import bdme.e.com.projectgoth.Roshan.Main;
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;
import server.Packet;

/** Group chat (job 15): alice in the MIDlet, bob, carol and dave over the wire. */
public class GroupChatTest extends ChatSteps {

    @Before
    public void start() throws Exception {
        startServer(null);
        store("TCP");
        // The mode is set directly, as well as stored, so the login uses TCP.
        Main.connectionMode = Main.TCP;
    }

    /**
     * Renders fields 2, 4 and 102 of a push; server lines have field 2 null, as in "null 2 alice
     * has invited carol.".
     */
    static String line(Packet p) {
        return p.get(2) + " " + p.get(4) + " " + p.get(102);
    }

    @Test
    public void inviteTurnsAPrivateChatIntoAGroupChat() throws Exception {
        // Each user is registered and logged in over the wire; the try block closes them all at
        // the end.
        try (WireClient bob = WireClient.user(port, server, "bob", "0422000002");
                WireClient carol = WireClient.user(port, server, "carol", "0433000003");
                WireClient dave = WireClient.user(port, server, "dave", "0444000004")) {
            listContact("alice", "bob", null, null, null);
            listContact("alice", "carol", null, null, null);
            listContact("alice", "dave", null, null, null);
            login();
            awaitList();
            pick("bob");
            press(Canvas.FIRE); // Chat
            assertScreen(6);
            command("Menu");
            choose("Invite");
            // Menu 32 is the invite list of online contacts.
            assertEquals(32, menu());
            choose("carol");
            ProtocolTarget chat = shownChat();
            // Role 2 marks a group chat; the wait covers the server's answer.
            waitUntil("the group chat", () -> chat.role == 2 && lines(chat).endsWith("alice has invited carol.\n"));
            assertEquals("Group Chat", chat.title());
            // The private chat is turned into the group chat in place, so there is still only one
            // tab.
            assertEquals(1, canvas.chats.targets.size());
            Packet invited = carol.await(606);
            assertEquals("null 2 alice has invited carol.", line(invited));
            assertEquals(chat.targetId, invited.get(3));
            // Bob, already in the chat, is told about the invite under the same chat id.
            assertEquals(chat.targetId, bob.await(606).get(3));

            // Bob sends type 501 to the chat id; the server relays the line to carol and shows it
            // to alice.
            bob.request(501, 1, chat.targetId, "hi both", 2);
            waitUntil("bob's line", () -> lines(chat).endsWith("bob: hi both\n"));
            assertEquals("bob 2 hi both", line(carol.await(606)));
            command("Write");
            type("hi", "Send");
            assertEquals("alice 2 hi", line(bob.await(606)));
            assertEquals("alice 2 hi", line(carol.await(606)));

            command("Menu");
            // Inviting from a group chat adds dave to the same chat id.
            choose("Invite"); // from the group chat: dave joins it
            choose("dave");
            waitUntil("the invite", () -> menu() == 0);
            assertEquals(chat.targetId, dave.await(606).get(3));
            assertEquals("null 2 alice has invited dave.", line(bob.await(606)));

            command("Menu");
            choose("Add to Contact List");
            // Menu 35 lists the participants; picking one opens the add form (screen 4) with the
            // username filled in.
            waitUntil("the participants", () -> menu() == 35);
            choose("dave");
            assertScreen(4);
            assertEquals("dave", value("Username"));
            command("Back");
            assertScreen(6);

            command("Menu");
            // Closing removes the tab and returns to the list, and the server tells the others
            // that alice has left.
            choose("Close");
            assertScreen(10);
            assertEquals(0, canvas.chats.targets.size());
            assertEquals("null 2 alice has left.", line(bob.await(606)));
            assertEquals("null 2 alice has left.", line(dave.await(606)));
        }
    }

    @Test
    public void invitingNeedsAContactWhoIsOnline() throws Exception {
        listContact("alice", "bob", null, null, null);
        try (WireClient carol = WireClient.user(port, server, "carol", "0433000003")) {
            login();
            awaitList();
            // Carol is not on alice's list; her type-500 message opens a tab that RIGHT then
            // selects.
            carol.request(500, 1, "alice", -1, "hi"); // carol is not listed
            waitUntil("carol's tab", () -> canvas.chats.targets.size() == 1);
            press(Canvas.RIGHT);
            command("Menu");
            choose("Invite");
            // The invite is refused before any list opens, because no contact is online.
            assertEquals("None of your contacts are online.", boxText(21));
            command("Back");
            // Menu 29 is the chat menu, shown again after Back.
            assertEquals(29, menu());

            // Bob is opened outside the try block; he is closed below to take him offline.
            WireClient bob = WireClient.user(port, server, "bob", "0422000002");
            waitUntil("bob online", () -> ContactList.contacts.size() == 1 && ((Contact) ContactList.contacts.elementAt(0)).isOnline());
            choose("Invite");
            assertEquals(32, menu());
            bob.close();
            // Presence 99 on the server means bob's logout has been processed.
            waitUntil("bob offline", () -> server.presenceOf("bob") == 99);
            // The invite list was built while bob was online; picking him now is checked again and
            // refused.
            choose("bob");
            assertEquals("bob is not online.", boxText(21));
            command("Back");
            assertEquals(32, menu()); // the invite list again
            assertEquals(1, shownChat().role);
        }
    }
}
