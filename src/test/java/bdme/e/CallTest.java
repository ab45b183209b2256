/*
 * Each test captures System.out in a buffer, because the server's call and SMS services report by
 * printing; restore puts the original stream back. Each test fills a form and checks both the
 * dialog and what was printed.
 */
package bdme.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import javax.microedition.lcdui.Canvas;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Make Call (job 17) and Invite a friend (job 18): the stand-ins print what they would do. */
public class CallTest extends ChatSteps {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final PrintStream out = System.out;

    @Before
    public void start() throws Exception {
        startServer(null);
        login();
        awaitList();
        // The redirect comes after login, so only the printing from the test's own steps is
        // captured. autoflush makes each println visible at once.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void restore() {
        System.setOut(out);
    }

    @Test
    public void callIsQuotedThenPlacedOnConfirmation() throws Exception {
        command("Menu");
        choose("Make Call");
        assertScreen(17);
        assertEquals("0411000001", value("Origin Number"));
        fill("Destination Number", "0422000002");
        select("Call");
        press(Canvas.FIRE);
        // The balance is 0.00 because this setup never gives alice credit.
        assertEquals("A call from 0411000001 to 0422000002 costs 0.25 a minute. Your balance is 0.00. Make the call?", boxText(22));
        // Nothing is printed before Continue, so the call is placed only on confirmation.
        assertTrue(printed.toString(), !printed.toString().contains("[call stand-in]"));
        command("Continue");
        assertEquals("Your phone 0411000001 will ring shortly to connect your call to 0422000002.", boxText(20));
        assertTrue(printed.toString(), printed.toString().contains("[call stand-in] would ring 0411000001 and connect it to 0422000002"));
        command("Continue");
        assertEquals(0, menu());
        assertScreen(10);
    }

    @Test
    public void invitationIsSentBySms() throws Exception {
        command("Menu");
        choose("Invite");
        assertScreen(23);
        fill("Mobile Number", "0433000003");
        fill("Your name", "Alice");
        select("Invite");
        press(Canvas.FIRE);
        assertEquals("Your invitation has been sent to 0433000003.", boxText(20));
        // The text joins the name typed in the form with the sender's username.
        assertTrue(printed.toString(), printed.toString().contains("[SMS stand-in] to 0433000003: Alice (alice) invites you"));
        command("Continue");
        assertEquals(0, menu());
        assertScreen(10);
    }
}
