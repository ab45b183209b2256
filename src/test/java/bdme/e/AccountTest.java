/*
 * Drives the MIDlet through the My Account screens against a StandInServer. alice's credit is set
 * to 10000 hundredths, which is 100.00, before each test. The helpers build on each other:
 * myAccount logs in and opens a menu item, openTransfer goes on to the transfer form (screen 38),
 * and submit selects a button and presses fire. Each test checks both the dialog text and the
 * server's account fields, so a step that shows the right message but moves credit at the wrong
 * moment fails. Raw wire requests (902 transfer, 203 password) cover the server's refusals without
 * the UI.
 */
package bdme.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;
import server.AccountService;
import server.StandInServer.Account;

/**
 * My Account (job 19): balance, transfer with confirmation, voucher recharge, change password;
 * and the server's notices (job 23). Amounts on the server are in hundredths.
 */
public class AccountTest extends ChatSteps {
    Account alice;

    @Before
    public void start() throws Exception {
        startServer(null);
        alice = server.accounts.get("alice");
        // 10000 hundredths is shown as "100.00", which the balance test expects.
        alice.credit = 10000;
    }

    /** Logs alice in and opens My Account's item; My Balance and Transfer end on their forms. */
    static void myAccount(String item) throws Exception {
        login();
        awaitList();
        command("Menu");
        choose("My Account");
        choose(item);
    }

    static void openTransfer() throws Exception {
        myAccount("My Balance");
        assertScreen(20);
        select("Transfer");
        press(Canvas.FIRE);
        assertScreen(38);
    }

    static void submit(String button) throws Exception {
        select(button);
        press(Canvas.FIRE);
    }

    @Test
    public void myBalanceShowsTheCreditOnMyAccount() throws Exception {
        myAccount("My Balance");
        assertScreen(20);
        assertEquals("Your balance is 100.00.", form().getLabel(0));
        command("Back");
        // Back from the balance form leaves menu box 26 open, the same box that Continue reaches
        // after the other account actions.
        assertEquals(26, menu());
    }

    @Test
    public void transferIsConfirmedThenMovesTheCreditAndTellsTheRecipient() throws Exception {
        // bob stays connected so that he can receive the 607 notice of the transfer.
        try (WireClient bob = WireClient.user(port, server, "bob", "0422000002")) {
            openTransfer();
            // The recipient is typed as "Bob", but the confirmation names "bob": the name is
            // matched without regard to case and shown as stored.
            fill("Recipient username", "Bob");
            fill("Amount", "30");
            submit("Submit");
            assertEquals("Transfer 30.00 to bob? Your balance will be 70.00.", boxText(22));
            // Nothing moves until Continue is pressed on the confirmation box (22).
            assertEquals(10000, alice.credit);
            command("Continue");
            assertEquals("You have transferred 30.00 to bob. Your balance is 70.00.", boxText(20));
            // 10000 - 3000 = 7000. bob starts with no credit, so he ends with 3000.
            assertEquals(7000, alice.credit);
            assertEquals(3000, server.accounts.get("bob").credit);
            assertEquals("alice has transferred 30.00 to you. Your balance is 30.00.", bob.await(607).get(102));
            command("Continue");
            assertEquals(26, menu());
        }
    }

    @Test
    public void backOnTheConfirmationMovesNothingAndTheNextSubmitAsksAgain() throws Exception {
        // bob is registered and then disconnected at once, so the recipient exists but is offline.
        WireClient.user(port, server, "bob", "0422000002").close();
        openTransfer();
        fill("Recipient username", "bob");
        fill("Amount", "30");
        submit("Submit");
        assertEquals("Transfer 30.00 to bob? Your balance will be 70.00.", boxText(22));
        command("Back");
        assertScreen(38);
        submit("Submit");
        assertEquals("Transfer 30.00 to bob? Your balance will be 70.00.", boxText(22));
        // Two submits and one Back still leave the credit untouched.
        assertEquals(10000, alice.credit);
    }

    @Test
    public void refusedTransferReturnsToTheFormAndTheNextSubmitAsksAgain() throws Exception {
        WireClient.user(port, server, "bob", "0422000002").close();
        // 2000 hundredths is 20.00, which is less than the 30.00 asked for, so box 21 reports the
        // refusal.
        alice.credit = 2000;
        openTransfer();
        fill("Recipient username", "bob");
        fill("Amount", "30");
        submit("Submit");
        assertEquals("You do not have enough credit: your balance is 20.00.", boxText(21));
        command("Back");
        // Menu 0 means no box is open over the form.
        assertEquals(0, menu());
        assertScreen(38);
        // Raising the credit between submits shows that the form asks the server again instead of
        // reusing the refusal.
        alice.credit = 10000;
        submit("Submit");
        assertEquals("Transfer 30.00 to bob? Your balance will be 70.00.", boxText(22));
        assertEquals(10000, alice.credit);
    }

    @Test
    public void voucherRechargeIsDeclinedUnlessBillingPays() throws Exception {
        myAccount("Recharge");
        assertScreen(25);
        submit(".");
        assertScreen(27);
        fill("Number", "556677");
        submit("Recharge");
        assertEquals("Billing did not confirm the payment, so your account was not recharged.", boxText(21));
        assertEquals(10000, alice.credit);
        command("Back");
        assertScreen(27);
        // billingPays is static, so the finally block resets it and later tests see the declined
        // default.
        AccountService.billingPays = true;
        try {
            submit("Recharge");
            // 10000 + 1000 = 11000 hundredths, shown as 110.00.
            assertEquals("Your account was recharged with 10.00. Your balance is 110.00.", boxText(20));
        } finally {
            AccountService.billingPays = false;
        }
        command("Continue");
        assertEquals(26, menu());
    }

    @Test
    public void changedPasswordIsSavedAndOnlyItLogsIn() throws Exception {
        myAccount("Change Password");
        assertScreen(5);
        fill("Password", "secret");
        fill("New", "s3cret!");
        submit("Update");
        assertEquals("Your password has been changed.", boxText(20));
        command("Continue");
        assertEquals(26, menu());
        // Reloads the stored account records, in which index 1 holds the saved password.
        ConnectionManager.hasAccounts();
        assertEquals("s3cret!", ConnectionManager.accounts[1]);
        try (WireClient c = new WireClient(port)) {
            // Field 101 of a reply carries the refusal text, and null means the login was
            // accepted.
            assertEquals("Wrong username or password.", c.request(200, "alice", "secret", "1").get(101));
            assertNull(c.request(200, "alice", "s3cret!", "1").get(101));
        }
    }

    @Test
    public void noticeFromTheServerShowsInTheInfoBox() throws Exception {
        login();
        awaitList();
        try (WireClient bob = WireClient.user(port, server, "bob", "0422000002")) {
            server.accounts.get("bob").credit = 5000;
            // bob sends 2000 hundredths to alice, so 10000 + 2000 = 12000 and the notice reads
            // 120.00.
            bob.request(902, "alice", 2000, 2);
        }
        assertEquals("bob has transferred 20.00 to you. Your balance is 120.00.", boxText(20));
        command("Continue");
        assertEquals(0, menu());
        assertScreen(10);
    }

    /** The server's rules: what a transfer or password change refuses, moving nothing. */
    @Test
    public void serverRefusesBadTransfersAndAWrongCurrentPassword() throws Exception {
        try (WireClient bob = WireClient.user(port, server, "bob", "0422000002")) {
            assertEquals("There is no user carol.", bob.request(902, "carol", 100, 1).get(101));
            assertEquals("You cannot transfer credit to yourself.", bob.request(902, "bob", 100, 1).get(101));
            alice.credit = 100;
            // A negative amount is refused before the balance is checked.
            assertEquals("The amount must be more than 0.", bob.request(902, "alice", -500, 2).get(101));
            // bob's own credit is 0, so even 100 hundredths is too much.
            assertEquals("You do not have enough credit: your balance is 0.00.", bob.request(902, "alice", 100, 2).get(101));
            assertEquals(100, alice.credit);
            assertEquals("The current password is wrong.", bob.request(203, "wrong", "new").get(101));
            assertEquals("secret", server.accounts.get("bob").password);
        }
    }
}
