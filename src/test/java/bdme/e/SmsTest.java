/*
 * Sends an SMS to an offline contact. The body is typed first, then the number box comes up
 * prefilled with bob's mobile. The test captures System.out to find the text the server prints,
 * then checks the confirmation box.
 */
package bdme.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;

/** Send SMS (job 16): the body, then the number; the SMS stand-in prints it, the client confirms. */
public class SmsTest extends ChatSteps {

    @Test
    public void sendsAnSmsToAContactsNumber() throws Exception {
        startServer(null);
        // bob registers and his connection is closed at once, so he exists with mobile 0422000002
        // but is offline.
        WireClient.user(port, server, "bob", "0422000002").close();
        listContact("alice", "bob", null, null, null);
        // Stores the Show offline setting as 1, so the offline bob is listed and can be picked.
        store("Show offline", "1");
        login();
        awaitList();
        pick("bob");
        command("Menu");
        choose("Send SMS");
        type("see you at 8", "Continue");
        waitUntil("the number box, with bob's mobile", () -> current() instanceof TextBox
                && ((TextBox) current()).getString().equals("0422000002"));
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Captures System.out only around the send; the finally restores it even when the
        // assertion fails.
        System.setOut(new PrintStream(printed, true));
        try {
            type("0422000002", "Continue");
            assertEquals("Your SMS to 0422000002 has been sent.", boxText(20));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("[SMS stand-in] to 0422000002: alice: see you at 8"));
        command("Continue");
        assertEquals(0, menu());
        assertScreen(10);
    }
}
