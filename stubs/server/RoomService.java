package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.StandInServer.Account;
import server.StandInServer.Session;

/**
 * Part of the stand-in messenger server (see StandInServer): chat rooms and group chats.
 *
 * Rooms: 700 list (1 search text, 2 page or -1 for the first, 3 the recently joined rooms ";a;b",
 * sent only for the first list, which then holds those rooms), 703 join (1 name), 704 leave
 * (1 name), 705 create and join (1 name), 706 kick (1 user, 2 room; only the room's creator may),
 * 707 the room's users (1 name). Group chats: 750 invite (1 the partner of a private chat or null,
 * 2 invitee, 3 group chat id or null, which starts a new one), 753 leave (1 id), 754 participants
 * (1 id). 501 a message to a room or group chat (1 protocol, 2 name or id, 3 text, 4 role 3 room
 * or 2 group chat).
 *
 * Lists come as items before the answer: rooms as 700 (1 name, 3 capacity, 4 users), user names
 * as 701 (57). A room list's answer carries 2 the page and 3 the number of pages; the answers to
 * 703 and 705 carry 1 the room name, to 750 field 3 the group chat id. Members get messages and
 * "x has joined/left" system lines as 606 (1 protocol, 2 sender, left out for a system line,
 * 3 room name or group chat id, 4 role, 102 text).
 */
public class RoomService implements StandInServer.Service {
    /** Rooms in one page of a list. */
    public static final int PAGE = 5;
    /** The capacity of a room a user creates. */
    public static final int CAPACITY = 25;

    /** A chat room or a group chat. */
    public static class Room {
        public final String name;
        public final int capacity;
        /** The user who created it, null for the server's own rooms; it goes when it is empty. */
        public final String owner;
        public final List<Account> members = new ArrayList<>();

        Room(String name, int capacity, String owner) {
            this.name = name;
            this.capacity = capacity;
            this.owner = owner;
        }
    }

    /** Rooms by lower-case name, in the order they are listed. */
    public final Map<String, Room> rooms = new LinkedHashMap<>();
    /** Group chats by id. */
    public final Map<String, Room> groupChats = new LinkedHashMap<>();
    private final StandInServer server;

    public RoomService(StandInServer server) {
        this.server = server;
        String[][] own = {{"Lobby", "50"}, {"Music", "30"}, {"Sports", "30"}, {"Movies", "30"}, {"Games", "30"},
                {"Travel", "20"}, {"Books", "20"}, {"Tea for Two", "2"}};
        for (String[] r : own)
            rooms.put(r[0].toLowerCase(), new Room(r[0], Integer.parseInt(r[1]), null));
    }

    public boolean handle(Session s, Packet p) {
        Account a = s.account;
        switch (p.type) {
            case 700:
                list(s, p);
                return true;
            case 703:
            case 705: {
                String name = server.required(s, p, 1, "Room name");
                if (name == null)
                    return true;
                Room room = rooms.get(name.toLowerCase());
                if (p.type == 705) {
                    if (room != null) {
                        server.refuse(s, p, "A room named " + room.name + " already exists.");
                        return true;
                    }
                    room = new Room(name, CAPACITY, a.username);
                    rooms.put(name.toLowerCase(), room);
                } else if (room == null) {
                    server.refuse(s, p, "There is no room named " + name + ".");
                    return true;
                } else if (!room.members.contains(a) && room.members.size() >= room.capacity) {
                    server.refuse(s, p, room.name + " is full.");
                    return true;
                }
                s.send(server.reply(p).put(1, room.name));
                if (!room.members.contains(a)) {
                    room.members.add(a);
                    tell(room, 3, null, null, a.username + " has joined.");
                }
                return true;
            }
            case 704:
            case 753: {
                // Leaving a room or group chat one is not in (or that has gone) succeeds too.
                Map<String, Room> map = p.type == 704 ? rooms : groupChats;
                String key = p.get(1) == null ? "" : p.type == 704 ? p.get(1).toLowerCase() : p.get(1);
                server.ok(s, p, null);
                leave(map, key, a, a.username + " has left.");
                return true;
            }
            case 706: {
                Room room = rooms.get(p.get(2) == null ? "" : p.get(2).toLowerCase());
                Account user = p.get(1) == null ? null : server.accounts.get(p.get(1).toLowerCase());
                if (room == null) {
                    server.refuse(s, p, "There is no room named " + p.get(2) + ".");
                } else if (!a.username.equals(room.owner)) {
                    server.refuse(s, p, "Only the user who created " + room.name + " can kick users.");
                } else if (user == null || !room.members.contains(user)) {
                    server.refuse(s, p, p.get(1) + " is not in " + room.name + ".");
                } else if (user == a) {
                    server.refuse(s, p, "You cannot kick yourself.");
                } else {
                    server.ok(s, p, null);
                    tell(room, 3, null, null, user.username + " has been kicked out by " + a.username + ".");
                    leave(rooms, room.name.toLowerCase(), user, null);
                }
                return true;
            }
            case 707:
            case 754: {
                Room room = p.type == 707 ? rooms.get(p.get(1) == null ? "" : p.get(1).toLowerCase())
                        : groupChats.get(p.get(1) == null ? "" : p.get(1));
                if (room == null) {
                    server.refuse(s, p, p.type == 707 ? "There is no room named " + p.get(1) + "." : "This group chat has ended.");
                    return true;
                }
                for (Account m : room.members)
                    s.send(new Packet(701).put(StandInServer.USERNAME, m.username));
                s.send(server.reply(p));
                return true;
            }
            case 750:
                invite(s, p);
                return true;
            case 501: {
                int role = p.number(4, 0);
                Room room = role == 3 ? rooms.get(p.get(2) == null ? "" : p.get(2).toLowerCase())
                        : role == 2 ? groupChats.get(p.get(2)) : null;
                if (room == null || !room.members.contains(a)) {
                    server.refuse(s, p, role == 3 ? "You are not in the room " + p.get(2) + "." : "You are not in this group chat.");
                    return true;
                }
                server.ok(s, p, null);
                tell(room, role, p.get(1), a, p.get(3));
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * 700: the first list holds the recent rooms that still exist; otherwise the rooms whose name
     * holds the search text (any case), or all of them, one page at a time.
     */
    private void list(Session s, Packet p) {
        List<Room> found = new ArrayList<>();
        int page = 1, pages = 1;
        if (p.get(3) != null) {
            for (String name : p.get(3).split(";")) {
                Room room = rooms.get(name.toLowerCase());
                if (room != null && !found.contains(room))
                    found.add(room);
            }
        } else {
            String search = p.get(1);
            if (search != null && search.trim().isEmpty()) {
                server.refuse(s, p, "Room name is required.");
                return;
            }
            for (Room room : rooms.values()) {
                if (search == null || room.name.toLowerCase().contains(search.trim().toLowerCase()))
                    found.add(room);
            }
            if (found.isEmpty()) {
                server.refuse(s, p, search == null ? "There are no rooms." : "No rooms match " + search.trim() + ".");
                return;
            }
            pages = (found.size() + PAGE - 1) / PAGE;
            page = p.number(2, -1) == -1 ? 1 : p.number(2, -1);
            if (page < 1 || page > pages) {
                server.refuse(s, p, "There are no more rooms.");
                return;
            }
            found = found.subList((page - 1) * PAGE, Math.min(found.size(), page * PAGE));
        }
        for (Room room : found)
            s.send(new Packet(700).put(1, room.name).put(3, room.capacity).put(4, room.members.size()));
        s.send(server.reply(p).put(2, page).put(3, pages));
    }

    /**
     * 750: adds the invitee to the group chat, or starts one with the inviter, the partner of the
     * private chat and the invitee. The answer comes first, so that the inviter's chat has become
     * the group chat when the line about the invitation reaches it.
     */
    private void invite(Session s, Packet p) {
        Account a = s.account;
        String invitee = server.required(s, p, 2, "Username");
        if (invitee == null)
            return;
        Account user = server.accounts.get(invitee.toLowerCase());
        Room chat;
        if (p.get(3) != null) {
            chat = groupChats.get(p.get(3));
            if (chat == null || !chat.members.contains(a)) {
                server.refuse(s, p, "You are not in this group chat.");
                return;
            }
        } else {
            chat = new Room(String.valueOf(server.newId()), Integer.MAX_VALUE, a.username);
            chat.members.add(a);
            Account partner = p.get(1) == null ? null : server.accounts.get(p.get(1).toLowerCase());
            if (partner != null && partner != a)
                chat.members.add(partner);
        }
        if (server.presenceOf(user == null ? null : user.username) == StandInServer.OFFLINE) {
            server.refuse(s, p, invitee + " is not online.");
            return;
        }
        if (chat.members.contains(user)) {
            server.refuse(s, p, user.username + " is already in this group chat.");
            return;
        }
        groupChats.put(chat.name, chat);
        chat.members.add(user);
        s.send(server.reply(p).put(3, chat.name));
        tell(chat, 2, null, null, a.username + " has invited " + user.username + ".");
    }

    /** A 606 to every member but from: a message of from, or a system line when from is null. */
    private void tell(Room room, int role, String protocol, Account from, String text) {
        for (Account m : room.members) {
            if (m != from)
                server.push(m, new Packet(606).put(1, protocol == null ? "1" : protocol)
                        .put(2, from == null ? null : from.username).put(3, room.name).put(4, role)
                        .put(StandInServer.TEXT, text));
        }
    }

    /**
     * Takes the user out of the room or group chat under key; the others get the line, if any. A
     * user's room, and a group chat, goes when nobody is left.
     */
    private void leave(Map<String, Room> map, String key, Account user, String line) {
        Room room = map.get(key);
        if (room == null || !room.members.remove(user))
            return;
        if (line != null)
            tell(room, map == rooms ? 3 : 2, null, null, line);
        if (room.members.isEmpty() && room.owner != null)
            map.remove(key);
    }

    /** The user went offline: it leaves every room and group chat. */
    void leaveAll(Account a) {
        for (Map<String, Room> map : List.of(rooms, groupChats)) {
            for (String key : new ArrayList<>(map.keySet()))
                leave(map, key, a, a.username + " has left.");
        }
    }
}
