package bdme.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bdme.e.com.projectgoth.Roshan.Main;
import java.net.ServerSocket;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import server.Packet;
import server.StandInServer;

/** Connection job: the TCP, HTTP and Manual tests of screen 42 lead to the welcome screen. */
public class ConnectionTest extends MidletTestCase {
    @BeforeClass
    public static void startServer() throws Exception {
        serve(null);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // The server is shared by all tests, so it is stopped only once, after the last one.
        server.stop();
    }

    /**
     * Expects screen 43 with no box open (menu 0) and a first label that names the transport just
     * tested.
     */
    private static void welcome(String transport) throws Exception {
        assertScreen(43);
        assertEquals(0, menu());
        assertTrue(form().getLabel(0).startsWith("test..." + transport));
    }

    @Test
    public void tcpTestLeadsToWelcome() throws Exception {
        launch();
        click("TCP");
        welcome("TCP");
        assertEquals(Main.TCP, Main.connectionMode);
        click("Registration");
        assertScreen(30);
    }

    @Test
    public void httpTestIsSavedAndLeadsToWelcome() throws Exception {
        launch();
        click("HTTP");
        welcome("HTTP");
        // The HTTP choice is persisted: setting 10 holds Main.HTTP after the test.
        assertEquals(Main.HTTP, MainCanvas.loadSetting(10));
        click("Login");
        assertScreen(15);
    }

    @Test
    public void manualServerIsTestedOverTcpAndSaved() throws Exception {
        store("Port");
        store("TCP");
        port = 1;
        launch();
        port = server.port();
        click("Manual");
        assertScreen(13);
        fill("Port", String.valueOf(port));
        click("Connect");
        welcome("TCP");
        // The saved server config keeps the host in slot 1 and the port in slot 2.
        assertEquals(String.valueOf(port), MainCanvas.loadServerConfig(2));
        assertEquals("127.0.0.1", MainCanvas.loadServerConfig(1));
    }

    @Test
    public void backOnTheProgressBoxDropsTheAnswer() throws Exception {
        // This loopback socket accepts the connection but never answers by itself, which keeps the
        // MIDlet on the progress box (menu 23).
        try (ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            store("TCP");
            port = silent.getLocalPort();
            launch();
            port = server.port();
            click("TCP");
            assertEquals(23, menu());
            try (java.net.Socket s = silent.accept()) {
                // The request is read before Back so that its sequence number can be echoed in the
                // late answer.
                Packet request = Packet.read(new java.io.DataInputStream(s.getInputStream()));
                command("Back");
                assertEquals(0, menu());
                java.io.DataOutputStream out = new java.io.DataOutputStream(s.getOutputStream());
                // A type-2 packet with the matching sequence arrives after Back; the screen must
                // stay on 42 with no box, so the answer is dropped.
                new Packet(2).put(StandInServer.SEQ, request.get(StandInServer.SEQ)).write(out);
                out.flush();
                // The pause and the empty UI call let the reader deliver the answer and flush
                // queued UI work before the asserts.
                Thread.sleep(500);
                ui(() -> { });
                assertEquals(42, screen());
                assertEquals(0, menu());
            }
        }
    }

    @Test
    public void stoppedServerEndsInTheErrorBoxAndBackStays() throws Exception {
        int closed;
        // Binds a free port and closes it at once, so a connection to it is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        store("TCP");
        port = closed;
        launch();
        port = server.port();
        click("TCP");
        // Menu 21 is the error box; the wait covers the time the failed connect takes.
        waitUntil("the error box", () -> menu() == 21);
        command("Back");
        assertEquals(0, menu());
        assertScreen(42);
    }
}
