package bdme.e;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

/** Help topics (job 22): Help? on each form that has it, and Send Money on Recharge. */
public class HelpTest extends ChatSteps {

    /**
     * Each test begins on the contact list, so every form is reached from a logged-in session.
     */
    @Before
    public void start() throws Exception {
        startServer(null);
        login();
        awaitList();
    }

    /** Presses the button and returns the first line of the help screen shown. */
    static String help(String button, int screen) throws Exception {
        select(button);
        press(Canvas.FIRE);
        // The help screen is a request form, so its first label is read from requestForm; menu 0
        // means no box or menu is open over it.
        assertScreen(screen);
        assertEquals(0, menu());
        return canvas.requestForm.getLabel(0);
    }

    @Test
    public void helpOnMakeCallShowsItsTopicAndCloseReturns() throws Exception {
        command("Menu");
        choose("Make Call");
        assertScreen(17);
        fill("Destination Number", "0422000002");
        // The field is filled before asking for help so that the check after Close proves the form
        // kept its value.
        assertEquals("Make Call", help("Help?", 18));
        command("Close");
        assertScreen(17);
        assertEquals("0422000002", value("Destination Number"));
    }

    /** Up and Down on a help screen scroll the help, not the form hidden behind it. */
    @Test
    public void keysOnTheVoucherHelpLeaveTheVoucherFormAsItWas() throws Exception {
        // The voucher form is opened by setting screenState directly on the event thread rather
        // than through the menus.
        ui(() -> MainCanvas.screenState = 27);
        assertEquals("Voucher recharge", help("Help?", 28));
        press(Canvas.UP);
        press(Canvas.DOWN);
        press(Canvas.UP);
        command("Close");
        assertScreen(27);
        assertEquals("Help?", selected());
    }

    /** Each asking form gets its own topic on a screen whose Close leads back to that form. */
    @Test
    public void everyHelpButtonShowsItsTopicAndCloseReturnsToItsForm() throws Exception {
        // Each row holds the asking form's screen, its help screen and the expected first line;
        // for example, {27, 28, "Voucher recharge"} sets screen 27 and expects screen 28 to open
        // titled "Voucher recharge".
        Object[][] forms = {{11, 12, "Create a room"}, {30, 36, "Registration"}, {34, 35, "Search rooms"},
                {27, 28, "Voucher recharge"}, {29, 26, "Card recharge"}, {38, 39, "Transfer credit"}, {25, 37, "Send Money"}};
        for (Object[] f : forms) {
            ui(() -> MainCanvas.screenState = (Integer) f[0]);
            // Screen 25 is the only form whose help is behind a button labelled "Send Money"
            // instead of "Help?".
            assertEquals(f[2], help((Integer) f[0] == 25 ? "Send Money" : "Help?", (Integer) f[1]));
            command("Close");
            assertScreen((Integer) f[0]);
        }
    }
}
