package server;

import java.util.Map;

import server.StandInServer.Account;
import server.StandInServer.Session;

/**
 * Part of the stand-in messenger server (see StandInServer): password change, balance, credit
 * transfers, recharges, calls, invitations and help topics. Amounts are in hundredths, as
 * Account.credit and the client's transfer amounts are.
 *
 * Three plain stand-ins live here and print what they would do: the CALL stand-in (the real
 * server would ring the origin phone and connect it to the destination), the SMS gateway (for
 * invitations, through StandInServer.sms) and BILLING, which answers every recharge unpaid unless
 * a test has set billingPays.
 */
public class AccountService implements StandInServer.Service {
    /** What a call costs a minute, in hundredths. */
    static final int CALL_RATE = 25;

    /** What billing credits for a paid voucher, in hundredths. */
    static final int VOUCHER_VALUE = 1000;
    /** BILLING STAND-IN: false answers every recharge unpaid; only a test sets it. */
    public static boolean billingPays;

    private final StandInServer server;
    /**
     * The help texts by topic: 1 search rooms, 2 create a room, 3 card, 4 call, 5 registration,
     * 6 voucher, 16 send money, 17 transfer. The first line is the heading.
     */
    private final Map<Integer, String> help = Map.of(
            1, "Search rooms\n\nType a part of a room's name and choose Search. The rooms whose names contain it are listed; choose one to join it.",
            2, "Create a room\n\nType a name for the new room and choose Create. You join it at once, and others find it in the room list.",
            3, "Card recharge\n\nFill in every field as printed on your card, then choose the amount. The credit is added once billing confirms the payment.",
            4, "Make Call\n\nEnter the number to call and your own number, then choose Call. You are told the rate first; when you continue, your phone rings and the call is connected.",
            5, "Registration\n\nChoose a username and a password, and enter your mobile number. Your activation code is sent to that number by SMS.",
            6, "Voucher recharge\n\nEnter the number printed on your voucher and choose Recharge. The voucher's value is added to your balance once billing confirms it.",
            16, "Send Money\n\nYou can pay credit into your account by bank transfer. Quote your username with the payment; the credit is added when it arrives.",
            17, "Transfer credit\n\nEnter the username of the person to receive the credit and the amount, then confirm. The amount moves from your balance to theirs at once.");

    public AccountService(StandInServer server) {
        this.server = server;
    }

    public boolean handle(Session s, Packet p) {
        Account a = s.account;
        switch (p.type) {
            case 203: {
                if (!a.password.equals(p.get(1))) {
                    server.refuse(s, p, "The current password is wrong.");
                    return true;
                }
                String password = server.required(s, p, 2, "New password");
                if (password == null)
                    return true;
                a.password = password;
                server.ok(s, p, "Your password has been changed.");
                return true;
            }
            case 800: {
                String origin = server.required(s, p, 1, "Origin Number");
                String destination = origin == null ? null : server.required(s, p, 2, "Destination Number");
                if (destination == null)
                    return true;
                if (p.number(3, -1) == 1) {
                    server.ok(s, p, "A call from " + origin + " to " + destination + " costs " + money(CALL_RATE)
                            + " a minute. Your balance is " + money(a.credit) + ". Make the call?");
                    return true;
                }
                System.out.println("[call stand-in] would ring " + origin + " and connect it to " + destination);
                server.ok(s, p, "Your phone " + origin + " will ring shortly to connect your call to " + destination + ".");
                return true;
            }
            case 801: {
                String mobile = server.required(s, p, 1, "Mobile Number");
                String name = mobile == null ? null : server.required(s, p, 2, "Your name");
                if (name == null)
                    return true;
                server.sms(mobile, name + " (" + a.username + ") invites you to chat with them on your mobile: download the messenger and add "
                        + a.username + " to your contacts.");
                server.ok(s, p, "Your invitation has been sent to " + mobile + ".");
                return true;
            }
            case 901:
                server.ok(s, p, "Your balance is " + money(a.credit) + ".");
                return true;
            case 902:
                transfer(s, p);
                return true;
            case 903:
                recharge(s, p);
                return true;
            case 904: {
                String text = help.get(p.number(1, -1));
                if (text == null)
                    server.refuse(s, p, "There is no help on that topic.");
                else
                    server.ok(s, p, text);
                return true;
            }
            default:
                return false;
        }
    }

    /** Stage 1 asks for confirmation; stage 2 moves the credit and tells the recipient. */
    private void transfer(Session s, Packet p) {
        Account a = s.account;
        String name = server.required(s, p, 1, "Recipient username");
        if (name == null)
            return;
        Account to = server.accounts.get(name.toLowerCase());
        int amount = p.number(2, 0);
        int stage = p.number(3, -1);
        if (to == null)
            server.refuse(s, p, "There is no user " + name + ".");
        else if (to == a)
            server.refuse(s, p, "You cannot transfer credit to yourself.");
        else if (amount <= 0)
            server.refuse(s, p, "The amount must be more than 0.");
        else if (amount > a.credit)
            server.refuse(s, p, "You do not have enough credit: your balance is " + money(a.credit) + ".");
        else if (stage == 1)
            server.ok(s, p, "Transfer " + money(amount) + " to " + to.username + "? Your balance will be " + money(a.credit - amount) + ".");
        else if (stage == 2) {
            a.credit -= amount;
            to.credit += amount;
            server.push(to, new Packet(607).put(StandInServer.TEXT, a.username + " has transferred " + money(amount)
                    + " to you. Your balance is " + money(to.credit) + "."));
            server.ok(s, p, "You have transferred " + money(amount) + " to " + to.username + ". Your balance is " + money(a.credit) + ".");
        } else
            server.refuse(s, p, "Unknown transfer stage.");
    }

    /** Method 5 is a voucher (field 8, its number), 3 a card (field 4, the amount); billing decides. */
    private void recharge(Session s, Packet p) {
        Account a = s.account;
        int method = p.number(1, -1);
        String what = method == 5 ? server.required(s, p, 8, "Number") : method == 3 ? server.required(s, p, 4, "Amount") : "";
        if (what == null)
            return;
        if (method != 5 && method != 3) {
            server.refuse(s, p, "Unknown recharge method.");
            return;
        }
        int amount = method == 5 ? VOUCHER_VALUE : p.number(4, 0);
        System.out.println("[billing stand-in] " + (method == 5 ? "voucher " + what : "card payment of " + money(amount))
                + " for " + a.username + ": " + (billingPays ? "paid" : "not paid"));
        if (!billingPays) {
            server.refuse(s, p, "Billing did not confirm the payment, so your account was not recharged.");
            return;
        }
        a.credit += amount;
        server.ok(s, p, "Your account was recharged with " + money(amount) + ". Your balance is " + money(a.credit) + ".");
    }

    /** Hundredths as units with two decimals: 1050 is "10.50". */
    static String money(int hundredths) {
        return hundredths / 100 + "." + (hundredths % 100 < 10 ? "0" : "") + hundredths % 100;
    }
}
