package server;

import server.StandInServer.Account;
import server.StandInServer.Entry;
import server.StandInServer.Session;

/**
 * Part of the stand-in messenger server (see StandInServer): private messages (500) and the
 * MSN/Yahoo!/AIM accounts (206 sign in, 302 sign out, 905 fetch details, 906 store details).
 *
 * STAND-INS: an SMS (500, protocol 2) is printed, not sent. The MSN, Yahoo! and AIM gateways
 * reach no other network: they print what they would do, sign-in succeeds when details are
 * stored, and an id reaches the stand-in user who stored it while both are signed in to that
 * network.
 */
public class ChatService implements StandInServer.Service {
    private final StandInServer server;

    public ChatService(StandInServer server) {
        this.server = server;
    }

    /** The network code (2 MSN, 4 Yahoo!, 3 AIM) of chat protocol 4 MSN, 5 AIM, 6 Yahoo!; else 0. */
    static int network(int protocol) {
        return protocol == 4 ? 2 : protocol == 5 ? 3 : protocol == 6 ? 4 : 0;
    }

    /** The field of the network's id in Account.im and the 905/906 packets (password +1, flag +2). */
    static int idField(int network) {
        return network == 2 ? 15 : network == 4 ? 18 : 21;
    }

    static String name(int network) {
        return network == 2 ? "MSN" : network == 4 ? "Yahoo!" : "AIM";
    }

    public boolean handle(Session s, Packet p) {
        Account a = s.account;
        switch (p.type) {
            case 500:
                sendMessage(s, p);
                return true;
            case 206:
            case 302: {
                int network = p.number(1, 0);
                if (network != 2 && network != 3 && network != 4) {
                    server.refuse(s, p, "Unknown network.");
                    return true;
                }
                String id = a.im.get(idField(network));
                if (p.type == 206 && id == null) {
                    server.refuse(s, p, "Please set up your " + name(network) + " account first.");
                    return true;
                }
                signIn(a, network, p.type == 206);
                server.ok(s, p, null);
                return true;
            }
            case 905: {
                Packet reply = server.reply(p);
                for (int id = 15; id <= 23; id++)
                    reply.put(id, a.im.get(id));
                s.send(reply);
                return true;
            }
            case 906: {
                // Per network: no id field leaves it as it is, an empty id removes it.
                for (int network = 2; network <= 4; network++) {
                    int field = idField(network);
                    String id = p.get(field);
                    if (id == null)
                        continue;
                    if (id.trim().isEmpty()) {
                        if (a.imOnline.contains(network))
                            signIn(a, network, false);
                        for (int f = field; f < field + 3; f++)
                            a.im.remove(f);
                    } else {
                        a.im.put(field, id.trim());
                        a.im.put(field + 1, p.get(field + 1) == null ? "" : p.get(field + 1));
                        a.im.put(field + 2, p.get(field + 2) == null ? "0" : p.get(field + 2));
                    }
                }
                server.ok(s, p, null);
                return true;
            }
            default:
                return false;
        }
    }

    /** Signs the user in to or out of a network; its contacts there and its watchers learn of it. */
    private void signIn(Account a, int network, boolean in) {
        System.out.println("[" + name(network) + " gateway stand-in] " + a.im.get(idField(network))
                + (in ? " signs in" : " signs out"));
        a.imOnline.remove(Integer.valueOf(network));
        if (in)
            a.imOnline.add(network);
        for (Entry e : a.contacts.values()) {
            if ((network == 2 ? e.msnId : network == 4 ? e.yahooId : e.aimId) != null)
                server.push(a, server.contactPacket(a, e));
        }
        server.notifyWatchers(a);
    }

    /**
     * 500: fields 1 protocol (1 username, 2 SMS, 4 MSN, 5 AIM, 6 Yahoo!), 2 recipient, 3 contact id,
     * 4 text. A message goes to the recipient as 606 (1 protocol, 2 the sender's address there,
     * 102 text).
     */
    private void sendMessage(Session s, Packet p) {
        Account from = s.account;
        int protocol = p.number(1, 1);
        String to = p.get(2), text = p.get(4);
        if (protocol == 2) {
            String number = server.required(s, p, 2, "Mobile Number");
            if (number != null) {
                server.sms(number, from.username + ": " + text);
                server.ok(s, p, "Your SMS to " + number + " has been sent.");
            }
            return;
        }
        Account target = null;
        String sender = from.username;
        if (protocol == 1) {
            target = to == null ? null : server.accounts.get(to.toLowerCase());
            if (server.presenceOf(target == null ? null : target.username) == StandInServer.OFFLINE)
                target = null;
        } else {
            int network = network(protocol);
            if (network == 0) {
                server.refuse(s, p, "Unknown protocol.");
                return;
            }
            sender = from.im.get(idField(network));
            if (!from.imOnline.contains(network)) {
                server.refuse(s, p, "You are not signed in to " + name(network) + ".");
                return;
            }
            for (Account a : server.accounts.values()) {
                if (to != null && to.equals(a.im.get(idField(network))) && a.online() && a.imOnline.contains(network)
                        && a.presence != StandInServer.OFFLINE)
                    target = a;
            }
            if (target != null)
                System.out.println("[" + name(network) + " gateway stand-in] " + sender + " to " + to + ": " + text);
        }
        if (target == null) {
            server.refuse(s, p, to + " is not online.");
        } else if (target.blocked.contains(from.username)) {
            server.refuse(s, p, to + " does not accept your messages.");
        } else {
            server.push(target, new Packet(606).put(1, protocol).put(2, sender).put(StandInServer.TEXT, text));
            server.ok(s, p, null);
        }
    }
}
