/*
 * Drives the MIDlet through registration and activation against one server, started once for the
 * whole class. registrationForm fills the form from a first start, and registerAndLogIn submits it
 * and logs in to reach the activation screen. Each test then enters, resends or postpones the
 * code, or submits a form that must be refused. Accounts stay on the shared server between tests,
 * which is why each test uses a different username.
 */
package bdme.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import server.StandInServer.Account;

/** Register job: registration (terms checkbox), then activation: code, resend, remind me later. */
public class RegistrationTest extends MidletTestCase {
    @BeforeClass
    public static void startServer() throws Exception {
        serve(null);
    }

    /** From a first start through the TCP test to a filled registration form. */
    private static void registrationForm(String username, String mobile) throws Exception {
        // The Login record is stored with no values, unlike the saved login in SavedLoginTest, so
        // launch does not open on the login screen.
        store("Login");
        launch();
        click("TCP");
        assertScreen(43);
        click("Registration");
        assertScreen(30);
        fill("Username", username);
        fill("Password", "pw");
        // A null mobile leaves the field as the form shows it.
        if (mobile != null)
            fill("Mobile Number", mobile);
    }

    /** Registers, then logs in with the prefilled username: the activation screen. */
    private static Account registerAndLogIn(String username, String mobile) throws Exception {
        registrationForm(username, mobile);
        click("Submit");
        // The answer to Submit comes from the server, so the info box is waited for rather than
        // asserted at once.
        waitUntil("the info box", () -> menu() == 20);
        command("Continue");
        assertScreen(15);
        assertEquals(username, value("Username"));
        fill("Password", "pw");
        click("Login");
        assertScreen(41);
        // Returns the account the server created, so callers can read its code and mobile and
        // check activated.
        return server.accounts.get(username);
    }

    @Test
    public void registerThenEnterTheCode() throws Exception {
        Account a = registerAndLogIn("ann", "0711");
        assertEquals("0711", a.mobile);
        click("Enter Code");
        // The code is read from the server's account, so the test does not depend on how the code
        // is generated.
        type(a.code, "Continue");
        waitUntil("the info box", () -> menu() == 20);
        assertTrue(a.activated);
        command("Continue");
        assertScreen(10);
        assertTrue(MainCanvas.connected);
    }

    @Test
    public void wrongCodeIsRefusedAndResendSendsANewOne() throws Exception {
        Account a = registerAndLogIn("bob", "0712");
        click("Enter Code");
        type("0", "Continue");
        waitUntil("the error box", () -> menu() == 21);
        command("Back");
        assertScreen(41);
        assertFalse(a.activated);
        click("Resend");
        assertScreen(40);
        assertEquals("0712", value("Mobile Number"));
        // Resend with a changed number updates the account's mobile to 0799, which is checked
        // after the info box.
        fill("Mobile Number", "0799");
        click("Continue");
        waitUntil("the info box", () -> menu() == 20);
        command("Continue");
        assertScreen(41);
        assertEquals("0799", a.mobile);
        click("Remind me later");
        assertScreen(10);
        assertFalse(a.activated);
    }

    @Test
    public void takenUsernameMissingFieldAndUncheckedTermsAreRefused() throws Exception {
        // Puts cat into the accounts first, so the submitted username is already taken.
        server.accounts.put("cat", new Account());
        registrationForm("cat", "0713");
        click("Submit");
        waitUntil("the error box", () -> menu() == 21);
        command("Back");
        assertScreen(30);
        fill("Username", "dan");
        // With an empty mobile, the error box is expected at once, without waiting on the server.
        fill("Mobile Number", "");
        click("Submit");
        assertEquals(21, menu());
        command("Back");
        fill("Mobile Number", "0714");
        // Scans the form for the row whose value is "TC", the terms checkbox.
        int terms = 0;
        while (!"TC".equals(form().getValue(terms)))
            terms++;
        // Copied into a final local, because the lambda below cannot capture terms, which the loop
        // changes.
        int row = terms;
        ui(() -> form().scrollToItem(row));
        // Edit on the scrolled-to terms row leaves them unchecked, so the next Submit is refused
        // and no account dan is created.
        command("Edit");
        click("Submit");
        assertEquals(21, menu());
        assertNull(server.accounts.get("dan"));
    }
}
