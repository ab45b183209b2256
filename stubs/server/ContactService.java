package server;

import static server.StandInServer.CONTACT_ID;
import static server.StandInServer.GROUP_ID;
import static server.StandInServer.GROUP_NAME;
import static server.StandInServer.USERNAME;

import java.util.Map;

import server.StandInServer.Account;
import server.StandInServer.Entry;
import server.StandInServer.Session;

/**
 * Part of the stand-in messenger server (see StandInServer): contact lists, groups, contact
 * requests, blocking and presence. Every change reaches the user's client as the pushed rows
 * (600-603), to each user whose list it changes.
 *
 * Adding a user by username sends that user a contact request (605, kept in Account.requests
 * until answered and pushed again at each login). Allowing it may add the requester to the
 * allowing user's list; rejecting it takes the allowing user off the requester's list. A user
 * refuses the requests of the users it has blocked.
 */
public class ContactService implements StandInServer.Service {
    private final StandInServer server;

    public ContactService(StandInServer server) {
        this.server = server;
    }

    public boolean handle(Session s, Packet p) {
        Account a = s.account;
        switch (p.type) {
            case 400:
                addContact(s, p);
                return true;
            case 401: {
                Entry e = entry(s, p, 7);
                if (e == null)
                    return true;
                String username = p.get(3) == null ? e.username : p.get(3).trim().toLowerCase();
                if (username != null && !username.equals(e.username) && server.accounts.get(username) == null) {
                    server.refuse(s, p, "There is no user " + username + ".");
                    return true;
                }
                e.username = username;
                e.displayName = value(p, 1, e.displayName);
                e.mobile = value(p, 2, e.mobile);
                e.msnId = value(p, 4, e.msnId);
                e.yahooId = value(p, 5, e.yahooId);
                e.aimId = value(p, 6, e.aimId);
                if (a.groups.containsKey(p.number(8, -1)))
                    e.groupId = p.number(8, -1);
                server.push(a, server.contactPacket(a, e));
                server.ok(s, p, null);
                return true;
            }
            case 402: {
                Entry e = entry(s, p, 1);
                if (e == null || group(s, p, 2) == null)
                    return true;
                e.groupId = p.number(2, -1);
                server.push(a, server.contactPacket(a, e));
                server.ok(s, p, null);
                return true;
            }
            case 403:
            case 404: {
                String name = server.required(s, p, 1, "Group Name");
                if (name == null || (p.type == 404 && group(s, p, 2) == null))
                    return true;
                int id = p.type == 403 ? server.newId() : p.number(2, -1);
                for (Map.Entry<Integer, String> g : a.groups.entrySet()) {
                    if (g.getValue().equalsIgnoreCase(name) && g.getKey() != id) {
                        server.refuse(s, p, "You already have a group named " + g.getValue() + ".");
                        return true;
                    }
                }
                a.groups.put(id, name);
                server.push(a, new Packet(602).put(GROUP_ID, id).put(GROUP_NAME, name));
                server.ok(s, p, null);
                return true;
            }
            case 405:
            case 414: {
                String from = p.get(1) == null ? "" : p.get(1).trim().toLowerCase();
                Boolean shared = a.requests.remove(from);
                Account requester = server.accounts.get(from);
                if (shared == null || requester == null) {
                    server.refuse(s, p, "There is no contact request from " + from + ".");
                    return true;
                }
                if (p.type == 405)
                    allow(a, requester, shared, "1".equals(p.get(2)), "1".equals(p.get(3)), p.number(4, -1));
                else
                    dropFrom(requester, a.username, a.username + " did not accept your contact request.");
                server.ok(s, p, null);
                return true;
            }
            case 406: {
                Entry e = entry(s, p, 1);
                if (e == null)
                    return true;
                a.contacts.remove(e.id);
                server.push(a, new Packet(601).put(CONTACT_ID, e.id));
                server.ok(s, p, null);
                return true;
            }
            case 407:
                for (String name : a.blocked)
                    s.send(new Packet(701).put(USERNAME, name));
                server.ok(s, p, a.blocked.isEmpty() ? "You have not blocked anyone." : null);
                return true;
            case 408: {
                String name = server.required(s, p, 1, "Username");
                if (name == null)
                    return true;
                name = name.toLowerCase();
                if (!"1".equals(p.get(2))) {
                    if (!a.blocked.remove(name))
                        server.refuse(s, p, name + " is not blocked.");
                    else
                        server.ok(s, p, null);
                    return true;
                }
                if (server.accounts.get(name) == null || name.equals(a.username)) {
                    server.refuse(s, p, "There is no user " + name + " to block.");
                    return true;
                }
                if (!a.blocked.contains(name))
                    a.blocked.add(name);
                a.requests.remove(name);
                server.ok(s, p, name + " is blocked. You can unblock in Settings > Blocked.");
                return true;
            }
            case 409: {
                if (group(s, p, 1) == null)
                    return true;
                int id = p.number(1, -1);
                for (Entry e : a.contacts.values()) {
                    if (e.groupId == id) {
                        server.refuse(s, p, "Group must be empty.");
                        return true;
                    }
                }
                if (a.groups.size() == 1) {
                    server.refuse(s, p, "You cannot delete your only group.");
                    return true;
                }
                a.groups.remove(id);
                server.push(a, new Packet(603).put(GROUP_ID, id));
                server.ok(s, p, null);
                return true;
            }
            case 410: {
                int presence = p.number(1, -1);
                if (presence != 1 && presence != 3 && presence != 4 && presence != StandInServer.OFFLINE) {
                    server.refuse(s, p, "Unknown presence " + p.get(1) + ".");
                    return true;
                }
                a.presence = presence;
                server.ok(s, p, null);
                server.notifyWatchers(a);
                return true;
            }
            default:
                return false;
        }
    }

    // 400: fields 1 display name, 2 mobile, 3 username, 4 AIM, 5 MSN, 6 Yahoo! id, 7 group (-1 the
    // first), 8 share the own mobile with the user added.
    private void addContact(Session s, Packet p) {
        Account a = s.account;
        int groupId = p.number(7, -1) == -1 ? a.groups.keySet().iterator().next() : p.number(7, -1);
        if (!a.groups.containsKey(groupId)) {
            server.refuse(s, p, "There is no such group.");
            return;
        }
        Entry e = new Entry();
        e.groupId = groupId;
        e.username = p.get(3) == null ? null : p.get(3).trim().toLowerCase();
        e.mobile = p.get(2);
        e.aimId = p.get(4);
        e.msnId = p.get(5);
        e.yahooId = p.get(6);
        Account user = e.username == null ? null : server.accounts.get(e.username);
        String id = e.username != null ? e.username : e.msnId != null ? e.msnId : e.yahooId != null ? e.yahooId : e.aimId;
        if (e.username != null && (user == null || user == a)) {
            server.refuse(s, p, user == a ? "You cannot add yourself." : "There is no user " + e.username + ".");
            return;
        }
        if (id == null && (e.mobile == null || p.get(1) == null)) {
            server.refuse(s, p, "A username, a mobile number and display name, or an IM id is required.");
            return;
        }
        if (user != null && user.blocked.contains(a.username)) {
            server.refuse(s, p, e.username + " does not accept your contact requests.");
            return;
        }
        for (Entry old : a.contacts.values()) {
            if (same(old.username, e.username) || same(old.msnId, e.msnId) || same(old.yahooId, e.yahooId)
                    || same(old.aimId, e.aimId) || (id == null && same(old.mobile, e.mobile))) {
                server.refuse(s, p, (id != null ? id : e.mobile) + " is already on your contact list.");
                return;
            }
        }
        e.displayName = p.get(1) != null ? p.get(1) : id;
        e.id = server.newId();
        a.contacts.put(e.id, e);
        server.push(a, server.contactPacket(a, e));
        if (user == null || lists(user, a.username) != null) {
            server.ok(s, p, null);
            return;
        }
        if (user.requests.put(a.username, "1".equals(p.get(8))) == null)
            server.push(user, new Packet(605).put(USERNAME, a.username));
        server.ok(s, p, "A contact request has been sent to " + user.username + ".");
    }

    // user allows requester to list it; addToList lists requester in group (-1 the first) in turn.
    private void allow(Account user, Account requester, boolean requesterShares, boolean addToList, boolean shareMobile, int group) {
        Entry e = lists(user, requester.username);
        if (addToList && e == null) {
            e = new Entry();
            e.id = server.newId();
            e.groupId = user.groups.containsKey(group) ? group : user.groups.keySet().iterator().next();
            e.username = requester.username;
            e.displayName = requester.username;
            user.contacts.put(e.id, e);
        }
        if (e != null && requesterShares && e.mobile == null)
            e.mobile = requester.mobile;
        if (e != null)
            server.push(user, server.contactPacket(user, e));
        Entry back = lists(requester, user.username);
        if (back != null && shareMobile && back.mobile == null) {
            back.mobile = user.mobile;
            server.push(requester, server.contactPacket(requester, back));
        }
    }

    // Takes username off owner's list and tells owner why.
    private void dropFrom(Account owner, String username, String why) {
        Entry e = lists(owner, username);
        if (e == null)
            return;
        owner.contacts.remove(e.id);
        server.push(owner, new Packet(601).put(CONTACT_ID, e.id));
        server.push(owner, new Packet(607).put(StandInServer.TEXT, why));
    }

    // owner's row of username, or null
    private static Entry lists(Account owner, String username) {
        for (Entry e : owner.contacts.values()) {
            if (username.equals(e.username))
                return e;
        }
        return null;
    }

    private static boolean same(String a, String b) {
        return a != null && a.equalsIgnoreCase(b);
    }

    // The sent value, the old one when the field was left out.
    private static String value(Packet p, int field, String old) {
        return p.get(field) != null ? p.get(field) : old;
    }

    // The user's row whose id is in field, refusing when there is none.
    private Entry entry(Session s, Packet p, int field) {
        Entry e = s.account.contacts.get(p.number(field, -1));
        if (e == null)
            server.refuse(s, p, "There is no such contact.");
        return e;
    }

    // The user's group name whose id is in field, refusing when there is none.
    private String group(Session s, Packet p, int field) {
        String g = s.account.groups.get(p.number(field, -1));
        if (g == null)
            server.refuse(s, p, "There is no such group.");
        return g;
    }
}
