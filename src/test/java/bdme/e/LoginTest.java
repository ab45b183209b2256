package bdme.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;
import server.StandInServer.Account;
import server.StandInServer.Entry;

/** Log in (Save password, Show offline), the announcement, log out; and forgot details. */
public class LoginTest extends MidletTestCase {
    /**
     * The server and accounts are made once for the class, so every test logs in to the same eve
     * and fay.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        serve("Hello all");
        Account eve = account("eve", "0721");
        eve.groups.put(server.newId(), "Friends");
        // Fay is listed in eve's Friends group, so eve's list holds two groups, one of them with
        // fay.
        Entry fay = new Entry();
        fay.id = server.newId();
        fay.groupId = eve.groups.keySet().iterator().next();
        fay.username = fay.displayName = "fay";
        eve.contacts.put(fay.id, fay);
        account("fay", "0722");
    }

    /**
     * Accounts are created activated with the password "pw" and a default "Contacts" group, and
     * they are put in the server's map under the username.
     */
    private static Account account(String name, String mobile) {
        Account a = new Account();
        a.username = name;
        a.password = "pw";
        a.mobile = mobile;
        a.activated = true;
        a.groups.put(server.newId(), "Contacts");
        server.accounts.put(name, a);
        return a;
    }

    /** The login form of a first start, reached through the TCP test. */
    private static void loginForm() throws Exception {
        // An empty "Login" store means no saved login, so the client starts with the connection
        // type choice instead of the login form.
        store("Login");
        store("Show offline", "0");
        launch();
        click("TCP");
        assertScreen(43);
        click("Login");
        assertScreen(15);
    }

    private static void check(String option) throws Exception {
        int i = 0;
        // The first row of item type 6 whose value equals the option's text is the one scrolled to
        // and edited.
        while (form().getItemType(i) != 6 || !option.equals(form().getValue(i)))
            i++;
        int row = i;
        ui(() -> form().scrollToItem(row));
        command("Edit");
    }

    /**
     * Moving down the saved login's form paints it from the bottom up with every row where it was,
     * and a row moved back up to is scrolled below the title.
     */
    @Test
    public void loginFormScrollsWithItsRowsInPlace() throws Exception {
        store("Login", "eve", "pw");
        store("Save", "1");
        launch();
        assertScreen(15);
        // The map holds each text's top y as painted while the top of the form is shown.
        Map<String, Integer> fromTop = painted();
        while (!"Connection Type".equals(selected()))
            press(Canvas.DOWN);
        Map<String, Integer> fromBottom = painted();
        // Every row must move by the same amount; for example, if Username goes from 40 to -60,
        // the shift is -100, and a Password painted at 70 must now be at -30.
        int shift = fromBottom.get("Username") - fromTop.get("Username");
        assertTrue("painted from the bottom", shift < 0);
        for (String row : new String[] {"Password", "Save", "Login", "Register", "Forgot Details", "Connection Type"})
            assertEquals(row, fromTop.get(row) + shift, (int) fromBottom.get(row));
        while (!"AIM".equals(selected()))
            press(Canvas.DOWN);
        while (!"Save".equals(selected()))
            press(Canvas.UP);
        // After scrolling past the end and back up, Save must be painted no higher than the
        // title's height.
        assertTrue("Save below the title", painted().get("Save") >= FormPanel.titleHeight);
    }

    @Test
    public void logInSeeTheAnnouncementAndListThenExit() throws Exception {
        loginForm();
        fill("Username", "eve");
        fill("Password", "pw");
        check("Show offline");
        click("Login");
        waitUntil("the announcement", () -> menu() == 20);
        assertEquals("Hello all", MainCanvas.announcement);
        command("Continue");
        assertScreen(10);
        assertNull(MainCanvas.announcement);
        assertEquals(2, ContactList.groups.size());
        // Row 0 is the account row; if the group at row 1 holds fay she is row 2, and otherwise
        // the empty group comes first and she is row 3.
        assertEquals("fay", ContactList.groupAt(ContactList.groupAt(1).childCount == 1 ? 2 : 3).displayName);
        assertTrue(server.accounts.get("eve").online());
        // Exit is the last item of the account row's menu
        command("Menu");
        assertEquals(10, menu());
        // Twenty presses are counted on to reach the last item, whatever the menu's length.
        for (int i = 0; i < 20; i++)
            press(javax.microedition.lcdui.Canvas.DOWN);
        command("Select");
        waitUntil("the MIDlet quits", () -> exited());
        assertFalse(server.accounts.get("eve").online());

        // the next start opens on the saved login, password included (Save is on)
        launch();
        assertScreen(15);
        assertEquals("eve", value("Username"));
        // The saved password is read straight from the form's value, since the test expects the
        // form to show it.
        assertEquals("pw", form().getValue(row("Password")));
        assertEquals(1, MainCanvas.loadSetting(6));
    }

    @Test
    public void wrongPasswordStaysOnTheLoginForm() throws Exception {
        loginForm();
        fill("Username", "fay");
        fill("Password", "nope");
        click("Login");
        // A wrong password opens an error box (21), and Back closes it on the login form without
        // marking fay online.
        waitUntil("the error box", () -> menu() == 21);
        command("Back");
        assertEquals(0, menu());
        assertEquals(15, screen());
        assertFalse(server.accounts.get("fay").online());
    }

    @Test
    public void forgotDetailsByMobileNumber() throws Exception {
        loginForm();
        click("Forgot Details");
        assertScreen(14);
        // No account has the mobile 0999, so the lookup fails; 0722 is fay's, so the second lookup
        // gets the info box.
        fill("Mobile Number", "0999");
        click("Continue");
        waitUntil("the error box", () -> menu() == 21);
        command("Back");
        assertEquals(14, screen());
        fill("Mobile Number", "0722");
        click("Continue");
        waitUntil("the info box", () -> menu() == 20);
        command("Continue");
        assertScreen(15);
    }
}
