package bdme.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import bdme.e.com.projectgoth.Roshan.Main;
import org.junit.Test;
import server.Packet;
import server.StandInServer;
import server.StandInServer.Account;

/** The HTTP transport: a session over POSTs, with what the server queues collected by polling. */
public class HttpSessionTest extends MidletTestCase {

    @Test
    public void loginOverHttpGetsQueuedNoticesAndLogsOut() throws Exception {
        serve(null);
        try (WireClient gus = WireClient.user(port, server, "gus", "0731")) {
            launch();
            click("HTTP");
            assertScreen(43);
            assertEquals(Main.HTTP, Main.connectionMode);
            click("Login");
            assertScreen(15);
            fill("Username", "gus");
            fill("Password", "secret");
            click("Login");
            assertScreen(10);
            Account a = server.accounts.get("gus");
            // The server queues a 607 packet carrying TEXT for gus; the client has to fetch it by
            // polling over HTTP.
            server.push(a, new Packet(607).put(StandInServer.TEXT, "You have mail."));
            waitUntil("the notice box", () -> menu() == 20);
            command("Continue");
            assertEquals(0, menu());
            command("Menu");
            // Twenty DOWN presses are counted on to reach the last item of the menu, which ends
            // the MIDlet.
            for (int i = 0; i < 20; i++)
                press(javax.microedition.lcdui.Canvas.DOWN);
            command("Select");
            waitUntil("the MIDlet quits", () -> exited());
            assertFalse(a.online());
        }
    }
}
