/*
 * Runs private chats between the MIDlet as alice and wire clients. TCP is stored as the connection
 * mode before each test. Tests move between the list (screen 10) and a chat (screen 6), send with
 * Write and Send, and read the shown ProtocolTarget's lines, unread flag and top through
 * reflection. Incoming messages arrive on other threads, so checks on them use waitUntil.
 */
package bdme.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bdme.e.com.projectgoth.Roshan.Main;
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;
import server.Packet;

/** Private chat (job 13): alice in the MIDlet, bob and carol over the wire. */
public class ChatTest extends ChatSteps {

    @Before
    public void start() throws Exception {
        startServer(null);
        store("TCP");
        // The static mode is set as well as the stored record. chatsOverHttp overwrites the record
        // before login and checks that the launch reads it.
        Main.connectionMode = Main.TCP;
    }

    @Test
    public void chatsWithAnOnlineContact() throws Exception {
        try (WireClient bob = WireClient.user(port, server, "bob", "0422000002")) {
            listContact("alice", "bob", null, null, null);
            login();
            awaitList();
            pick("bob");
            press(Canvas.FIRE); // Chat
            assertScreen(6);
            ProtocolTarget chat = shownChat();
            assertEquals("bob", chat.username());
            command("Write");
            type("hi bob", "Send");
            Packet got = bob.await(606);
            assertEquals("1 alice hi bob", got.get(1) + " " + got.get(2) + " " + got.get(102));
            assertEquals("alice: hi bob\n", lines(chat));

            press(Canvas.LEFT); // to the list; the tab stays and marks what arrives
            assertScreen(10);
            // Twenty lines while the list is shown set unread, and they are more lines than fit,
            // so scrolling can be tested.
            for (int i = 1; i <= 20; i++)
                bob.request(500, 1, "alice", -1, "line " + i);
            waitUntil("bob's lines", () -> lines(chat).endsWith("bob: line 20\n"));
            assertTrue(chat.unread);
            // Showing the tab again clears unread.
            press(Canvas.RIGHT);
            assertScreen(6);
            assertFalse(chat.unread);

            // After the last message, top equals maxTop. Two UP presses and one DOWN leave top one
            // line above the bottom.
            int bottom = (Integer) get(chat, "top");
            press(Canvas.UP);
            press(Canvas.UP);
            assertEquals(bottom - 2, get(chat, "top"));
            press(Canvas.DOWN);
            assertEquals(bottom - 1, get(chat, "top"));

            command("Menu");
            assertFalse(hasItem("Add to Contact List")); // bob is listed
            choose("Close");
            assertScreen(10);
            // Close removes the tab altogether.
            assertEquals(0, canvas.chats.targets.size());
        }
    }

    @Test
    public void aChatWithSomeoneNotListedOffersToAddThem() throws Exception {
        try (WireClient carol = WireClient.user(port, server, "carol", "0433000003")) {
            login();
            awaitList();
            carol.request(500, 1, "alice", -1, "hello?");
            waitUntil("carol's tab", () -> canvas.chats.targets.size() == 1);
            assertScreen(10); // an incoming message opens the tab without switching to it
            press(Canvas.RIGHT);
            assertEquals("carol: hello?\n", lines(shownChat()));
            command("Menu");
            choose("Add to Contact List");
            assertScreen(4);
            // The add form opens with the chat partner's username filled in.
            assertEquals("carol", value("Username"));
        }
    }

    @Test
    public void chatsWithAUsernameTypedInFromARoom() throws Exception {
        try (WireClient carol = WireClient.user(port, server, "carol", "0433000003")) {
            login();
            awaitList();
            command("Menu"); // the account row's menu
            choose("Open Chat Rooms");
            waitUntil("the rooms", () -> menu() == 7);
            choose("More Rooms");
            waitUntil("the rooms", () -> menu() == 7 && hasItem("Lobby"));
            choose("Lobby");
            waitUntil("the room", () -> screen() == 6 && menu() == 0);
            command("Menu");
            choose("Private");
            waitUntil("the room's users", () -> menu() == 31);
            choose("Enter Username");
            // The name is typed as "Carol" but the chat holds the stored "carol".
            type("Carol", "Continue");
            waitUntil("carol's chat", () -> screen() == 6 && "carol".equals(shownChat().username()));
            command("Write");
            type("hi carol", "Send");
            assertEquals("hi carol", carol.await(606).get(102));
            command("Menu");
            assertTrue(hasItem("Add to Contact List"));
        }
    }

    @Test
    public void aRefusedMessageIsALineInItsChat() throws Exception {
        WireClient bob = WireClient.user(port, server, "bob", "0422000002");
        listContact("alice", "bob", null, null, null);
        login();
        awaitList();
        pick("bob");
        press(Canvas.FIRE);
        bob.close(); // bob goes offline while the chat is open
        // The test waits until the server reports presence 99 for bob, so the send that follows is
        // surely refused.
        waitUntil("bob offline", () -> server.presenceOf("bob") == 99);
        command("Write");
        type("still there?", "Send");
        // The refusal is added as a system line in the chat, and no box opens (menu 0).
        waitUntil("the refusal", () -> lines(shownChat()).endsWith("bob is not online.\n"));
        assertScreen(6);
        assertEquals(0, menu());
    }

    @Test
    public void chatsOverHttp() throws Exception {
        // Stores HTTP as the mode, and the assert below shows that login picks it up from the
        // record.
        store("TCP", String.valueOf(Main.HTTP)); // HTTP was chosen on screen 42 before
        try (WireClient bob = WireClient.user(port, server, "bob", "0422000002")) {
            listContact("alice", "bob", null, null, null);
            login();
            awaitList();
            assertEquals(Main.HTTP, Main.connectionMode);
            bob.request(500, 1, "alice", -1, "over http?");
            waitUntil("bob's tab", () -> canvas.chats.targets.size() == 1);
            press(Canvas.RIGHT);
            command("Write");
            type("yes", "Send");
            assertEquals("yes", bob.await(606).get(102));
            assertEquals("bob: over http?\nalice: yes\n", lines(shownChat()));
        }
    }
}
