/*
 * Tests chat rooms with alice driving the MIDlet and bob and carol as WireClient users. The tests
 * cover listing and paging rooms, joining, talking, private chat, leaving, creating, searching and
 * kicking, plus the refusals for a full room, a room that has gone and an empty search. Helpers
 * read the open MenuPanel through reflection (items, suffix) and reach the server's RoomService,
 * so assertions check both what alice sees and what the server holds.
 */
package bdme.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import bdme.e.com.projectgoth.Roshan.Main;
import java.util.List;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;
import server.Packet;
import server.RoomService;

/** Chat rooms (job 14): alice in the MIDlet, bob and carol over the wire. */
public class RoomTest extends ChatSteps {

    @Before
    public void start() throws Exception {
        // Runs before every test, so each test gets its own startServer call and an empty store of
        // recently joined rooms.
        startServer(null);
        store("TCP");
        store("frms"); // no recently joined rooms
        Main.connectionMode = Main.TCP;
    }

    /** The rooms menu: Menu on the list, Open Chat Rooms. */
    static void openRooms() throws Exception {
        command("Menu");
        choose("Open Chat Rooms");
        // Waits for either the room list (7) or the error box (21), then asserts 7 with the shown
        // items as the message. A refusal therefore fails with its text instead of timing out.
        waitUntil("the room list", () -> menu() == 7 || menu() == 21);
        assertEquals(items(), 7, menu());
    }

    /** The rooms of the stand-in. */
    static RoomService rooms() {
        // RoomService is the third entry of the server's private services list, reached by
        // reflection, so this depends on the order in which the server registers its services.
        return (RoomService) ((List<?>) get(server, "services")).get(2);
    }

    /** The suffix of item i of the open menu. */
    static Object suffix(int i) throws Exception {
        // Reads the private items vector of the open MenuPanel, then the suffix field of entry i,
        // such as "(1/30)" on a room.
        return get(((Vector<?>) get(box(), "items")).elementAt(i), "suffix");
    }

    /** The items of the open menu, "|" between them. */
    static String items() {
        StringBuilder b = new StringBuilder();
        MenuPanel menu;
        // Wraps box()'s checked exception in an AssertionError, so items() declares none and can
        // sit in waitUntil conditions and assertion messages.
        try {
            menu = box();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        for (int i = 0; i < menu.size(); i++)
            b.append(menu.itemText(i)).append(i < menu.size() - 1 ? "|" : "");
        return b.toString();
    }

    @Test
    public void listsPagesJoinsTalksAndLeaves() throws Exception {
        // bob joins Music before alice logs in, so the room already has a member when she lists
        // it. try-with-resources closes his socket at the end.
        try (WireClient bob = WireClient.user(port, server, "bob", "0422000002")) {
            bob.request(703, "Music");
            // bob receives his own join line as a 606 packet, with the text in field 102.
            assertEquals("bob has joined.", bob.await(606).get(102));
            login();
            awaitList();
            openRooms();
            assertEquals("null|More Rooms|Search|Create", items()); // nothing joined yet
            choose("More Rooms");
            // The page comes from the server, so the test waits for its Next Page item instead of
            // asserting at once.
            waitUntil("page 1", () -> menu() == 7 && items().endsWith("Next Page"));
            assertEquals("Lobby|Music|Sports|Movies|Games|Next Page", items());
            // Item 1 is Music; the first number of its suffix matches its one member, bob.
            assertEquals("(1/30)", suffix(1));
            choose("Next Page");
            waitUntil("page 2", () -> items().startsWith("Travel"));
            assertEquals("Travel|Books|Tea for Two|Previous Page", items());
            choose("Previous Page");
            waitUntil("page 1 again", () -> items().startsWith("Lobby"));
            // Back after paging forward and back returns to the first rooms menu, not to an
            // earlier page.
            command("Back");
            assertEquals("null|More Rooms|Search|Create", items());
            choose("More Rooms");
            waitUntil("page 1", () -> items().endsWith("Next Page"));

            // Choosing a room on a page joins it and opens its chat tab.
            choose("Music");
            assertScreen(6);
            ProtocolTarget room = shownChat();
            assertEquals("Music 3", room.targetId + " " + room.role);
            assertEquals("alice has joined.", bob.await(606).get(102));
            // bob posts to Music: protocol 1, the room name, the text, and 3, the same value as
            // the tab's role. The line shows in alice's tab after bob's name.
            bob.request(501, 1, "Music", "hi all", 3);
            waitUntil("bob's line", () -> lines(room).endsWith("bob: hi all\n"));
            command("Write");
            type("hello", "Send");
            Packet got = bob.await(606);
            // alice's line reaches bob as a 606 with her name in field 2, the room in 3, the role
            // value in 4 and the text in 102.
            assertEquals("alice Music 3 hello", got.get(2) + " " + got.get(3) + " " + got.get(4) + " " + got.get(102));

            command("Menu");
            choose("List Users");
            waitUntil("the users", () -> menu() == 33);
            // bob, who joined first, is listed before alice.
            assertEquals("bob|alice", items());
            command("Back");
            // Back from the user list returns to the room's menu (29), where Private is chosen
            // next.
            assertEquals(29, menu());
            choose("Private");
            waitUntil("the users to chat with", () -> menu() == 31);
            // The private-chat picker puts Enter Username ahead of the room's users.
            assertEquals("Enter Username|bob|alice", items());
            choose("bob");
            assertScreen(6);
            assertEquals("bob", shownChat().username());
            // Choosing bob opens a separate private tab with him, which has no room target id.
            assertNull(shownChat().targetId);

            press(Canvas.LEFT); // back to the room's tab
            command("Menu");
            choose("Leave Room");
            // Waits on the count of chat targets, which drops to 1 once the room's tab is closed.
            waitUntil("the room's tab closed", () -> canvas.chats.targets.size() == 1);
            assertEquals("alice has left.", bob.await(606).get(102));
            assertEquals(0, menu());
            assertScreen(10); // the tab before it: the list
            // The server's room map is keyed in lower case, and its music room no longer holds
            // alice's account.
            assertFalse(rooms().rooms.get("music").members.contains(server.accounts.get("alice")));
            openRooms();
            // Music now heads the menu as a recent room, read from the frms store that start
            // emptied.
            assertEquals("Music|null|More Rooms|Search|Create", items()); // the recent room
            // Item 0 is now Music, and its first count is still 1, for bob.
            assertEquals("(1/30)", suffix(0));
            command("Back");
            assertEquals(10, menu());
        }
    }

    @Test
    public void createsSearchesAndKicks() throws Exception {
        // bob only logs in here; he joins Pop after alice has created it.
        try (WireClient bob = WireClient.user(port, server, "bob", "0422000002")) {
            login();
            awaitList();
            openRooms();
            choose("Create");
            assertScreen(11);
            fill("Room", "Pop");
            // Create puts alice into the new room and opens its tab.
            click("Create");
            assertScreen(6);
            // The tab keeps the typed case "Pop", while the server's rooms map holds it as "pop".
            assertEquals("Pop", shownChat().targetId);
            bob.request(703, "Pop");
            waitUntil("bob in", () -> lines(shownChat()).endsWith("bob has joined.\n"));

            command("Menu");
            choose("Kick User");
            waitUntil("the users to kick", () -> menu() == 30);
            choose("bob");
            // Once the kick is done, menu() is back at 0, as in the chat before Menu was opened.
            waitUntil("the kick", () -> menu() == 0);
            assertFalse(rooms().rooms.get("pop").members.contains(server.accounts.get("bob")));
            waitUntil("the line", () -> lines(shownChat()).endsWith("bob has been kicked out by alice.\n"));

            // LEFT moves to the tab before the room, the list, before the rooms menu is opened
            // again.
            press(Canvas.LEFT);
            openRooms();
            choose("Search");
            assertScreen(34);
            // Searching "OP" finds Pop, so the match ignores case.
            fill("Room", "OP");
            click("Search");
            waitUntil("the result", () -> menu() == 7 && items().equals("Pop"));
            // The count is 1: alice is alone after the kick.
            assertEquals("(1/25)", suffix(0));
            command("Back");
            // Back from the search results returns to the first rooms menu.
            assertEquals("null|More Rooms|Search|Create", items());
        }
    }

    @Test
    public void aFullOrGoneRoomAndAnEmptySearchEndInTheErrorBox() throws Exception {
        try (WireClient bob = WireClient.user(port, server, "bob", "0422000002");
                WireClient carol = WireClient.user(port, server, "carol", "0433000003")) {
            // bob and carol both join Tea for Two before alice arrives. Then 705 puts bob into a
            // room named Gone, which he leaves later.
            bob.request(703, "Tea for Two");
            carol.request(703, "Tea for Two");
            bob.request(705, "Gone");
            login();
            awaitList();
            openRooms();
            choose("More Rooms");
            waitUntil("page 1", () -> items().endsWith("Next Page"));
            choose("Next Page");
            waitUntil("page 2", () -> items().startsWith("Travel"));
            choose("Tea for Two");
            // Joining the full room shows the server's text in the error box instead of opening a
            // tab.
            assertEquals("Tea for Two is full.", boxText(21));
            command("Back");
            assertEquals("null|More Rooms|Search|Create", items()); // Back on the error: the first list

            choose("Search");
            fill("Room", "gone");
            click("Search");
            // Gone is listed while it still exists. bob's 704 then removes it before alice chooses
            // it, so her choice reaches a room that no longer exists.
            waitUntil("the result", () -> items().equals("Gone"));
            bob.request(704, "Gone"); // its last user leaves, so it goes
            choose("Gone");
            assertEquals("There is no room named Gone.", boxText(21));
            command("Back");
            assertEquals("null|More Rooms|Search|Create", items());

            choose("Search");
            fill("Room", "zzz");
            click("Search");
            // An empty search also ends in the error box, but Back from it returns to the search
            // form, not the rooms menu.
            assertEquals("No rooms match zzz.", boxText(21));
            command("Back");
            assertScreen(34); // the search form again
            assertEquals(0, menu());
        }
    }

    @Test
    public void onlyTheRoomsCreatorKicks() throws Exception {
        try (WireClient bob = WireClient.user(port, server, "bob", "0422000002")) {
            // Lobby was already in the server's list before anyone joined, so neither bob nor
            // alice created it, and alice's kick is refused.
            bob.request(703, "Lobby");
            login();
            awaitList();
            openRooms();
            choose("More Rooms");
            waitUntil("page 1", () -> items().endsWith("Next Page"));
            choose("Lobby");
            assertScreen(6);
            command("Menu");
            choose("Kick User");
            waitUntil("the users to kick", () -> menu() == 30);
            choose("bob");
            assertEquals("Only the user who created Lobby can kick users.", boxText(21));
            command("Back");
            assertEquals(0, menu()); // the kick's progress box returns to the chat
            assertScreen(6);
            // The refused kick leaves both bob and alice in Lobby.
            assertEquals(2, rooms().rooms.get("lobby").members.size());
        }
    }
}
