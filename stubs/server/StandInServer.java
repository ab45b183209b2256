package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * STAND-IN for the messenger server, which is not part of this project. It keeps everything in
 * memory and does the server's work from what the client sends: accounts, sessions, contacts,
 * chats, rooms and balances. The SMS gateway, phone calls, the MSN/Yahoo!/AIM gateways and
 * billing are plain stand-ins inside it: they print what they would do (see each service).
 *
 * It listens on one loopback port and serves both transports there: a connection that starts
 * with "POST" is HTTP (one POST, the packets of session key ?s= in the answer), any other is a TCP
 * packet stream. The wire format is described at the top of bdme.e.ConnectionManager.
 *
 * Start: java server.StandInServer [port [credit [announcement]]]; port 8989 by default, credit is
 * what a new account starts with (0 if none), the announcement is shown to users when they log in.
 */
public class StandInServer {
    // field ids (see ConnectionManager)
    public static final int SEQ = 100, ERROR = 101, TEXT = 102;
    public static final int CONTACT_ID = 50, GROUP_ID = 51, DISPLAY_NAME = 52, MOBILE = 53, MSN_ID = 54,
            YAHOO_ID = 55, AIM_ID = 56, USERNAME = 57, STATUS = 58, MSN_STATUS = 59, YAHOO_STATUS = 60,
            AIM_STATUS = 61, GROUP_NAME = 62;
    public static final int OFFLINE = 99;

    /** A user's account and what the server keeps for it. */
    public static class Account {
        public String username, password, mobile, code;
        public boolean activated;
        /** In hundredths (the client sends amounts x100); the command line's credit is in whole units. */
        public int credit;
        public int presence = 1;
        public final Map<Integer, String> groups = new LinkedHashMap<>();
        public final Map<Integer, Entry> contacts = new LinkedHashMap<>();
        public final List<String> blocked = new ArrayList<>();
        /** Contact requests not yet answered: requester -> whether it shares its mobile. */
        public final Map<String, Boolean> requests = new LinkedHashMap<>();
        /** IM details by field id 15-23 of the 906 packet. */
        public final Map<Integer, String> im = new HashMap<>();
        /** Networks (2 MSN, 4 Yahoo!, 3 AIM) signed in during this session. */
        public final List<Integer> imOnline = new ArrayList<>();
        public Session session;

        public boolean online() {
            return session != null;
        }
    }

    /** One row of a user's contact list. */
    public static class Entry {
        public int id, groupId;
        public String displayName, username, mobile, msnId, yahooId, aimId;
    }

    /** A client: one TCP connection, or one HTTP session key. */
    public class Session {
        public Account account;
        private DataOutputStream out;
        private final List<Packet> queued = new ArrayList<>();

        public void send(Packet p) {
            synchronized (this) {
                if (out == null) {
                    queued.add(p);
                    return;
                }
                try {
                    p.write(out);
                    out.flush();
                } catch (IOException e) {
                    // the reader of this connection ends the session
                }
            }
        }
    }

    /** One part of the server's work: answers the requests it knows and returns true. */
    public interface Service {
        boolean handle(Session s, Packet request);
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final int startCredit;
    public final String announcement;
    private final Map<String, Session> httpSessions = new HashMap<>();
    private final List<Service> services = new ArrayList<>();
    private final Random random = new Random();
    private int nextId = 1;
    private ServerSocket listener;

    public StandInServer(int startCredit, String announcement) {
        this.startCredit = startCredit;
        this.announcement = announcement;
        services.add(new ContactService(this));
        services.add(new ChatService(this));
        services.add(new RoomService(this));
        services.add(new AccountService(this));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8989;
        StandInServer server = new StandInServer(args.length > 1 ? Integer.parseInt(args[1]) : 0,
                args.length > 2 ? args[2] : null);
        server.start(port);
        System.out.println("Stand-in server on 127.0.0.1:" + server.port());
        // the listener thread is a daemon, so main waits here until the process is stopped
        Thread.currentThread().join();
    }

    /** Listens on the loopback port (0 picks a free one) in a background thread. */
    public void start(int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return listener.getLocalPort();
    }

    public void stop() throws IOException {
        listener.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedInputStream in = new BufferedInputStream(s.getInputStream());
            in.mark(4);
            byte[] start = in.readNBytes(4);
            in.reset();
            if (new String(start, StandardCharsets.ISO_8859_1).equals("POST"))
                serveHttp(in, s.getOutputStream());
            else
                serveTcp(new DataInputStream(in), s.getOutputStream());
        } catch (IOException e) {
            // the client went away
        }
    }

    private void serveTcp(DataInputStream in, OutputStream out) throws IOException {
        Session session = new Session();
        session.out = new DataOutputStream(out);
        try {
            while (true)
                handle(session, Packet.read(in));
        } catch (EOFException e) {
            // closed by the client
        } finally {
            synchronized (this) {
                end(session);
            }
        }
    }

    private void serveHttp(InputStream in, OutputStream out) throws IOException {
        String head = readHead(in);
        String key = "";
        int length = 0;
        for (String line : head.split("\r\n")) {
            if (line.startsWith("POST ") && line.contains("s="))
                key = line.substring(line.indexOf("s=") + 2).split("[ &]")[0];
            else if (line.toLowerCase().startsWith("content-length:"))
                length = Integer.parseInt(line.substring(15).trim());
        }
        DataInputStream body = new DataInputStream(new ByteArrayInputStream(in.readNBytes(length)));
        Session session;
        synchronized (this) {
            session = httpSessions.computeIfAbsent(key, k -> new Session());
        }
        while (body.available() > 0)
            handle(session, Packet.read(body));
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        synchronized (session) {
            for (Packet p : session.queued)
                p.write(new DataOutputStream(answer));
            session.queued.clear();
        }
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                + answer.size() + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        answer.writeTo(out);
        out.flush();
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.length() < 8192 && !head.toString().endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0)
                throw new EOFException();
            head.append((char) c);
        }
        return head.toString();
    }

    //------------------------------------------------------------------------
    // requests

    synchronized void handle(Session s, Packet request) {
        try {
            if (!handleSession(s, request)) {
                if (s.account == null) {
                    refuse(s, request, "Please log in first.");
                    return;
                }
                for (Service service : services) {
                    if (service.handle(s, request))
                        return;
                }
                refuse(s, request, "Unknown request " + request.type + ".");
            }
        } catch (RuntimeException e) {
            refuse(s, request, "The server could not do that.");
        }
    }

    /** The answer to request, to be filled and sent. */
    public Packet reply(Packet request) {
        return new Packet(request.type).put(SEQ, request.get(SEQ));
    }

    public void refuse(Session s, Packet request, String reason) {
        s.send(reply(request).put(ERROR, reason));
    }

    /** Sends a text answer that the client shows. */
    public void ok(Session s, Packet request, String text) {
        s.send(reply(request).put(TEXT, text));
    }

    /** An unprompted packet to a user, when online. */
    public void push(Account to, Packet p) {
        if (to != null && to.session != null)
            to.session.send(p);
    }

    /** Prints what the SMS gateway would send. */
    public void sms(String mobile, String text) {
        System.out.println("[SMS stand-in] to " + mobile + ": " + text);
    }

    public int newId() {
        return nextId++;
    }

    /** The field value, refusing when it is missing; null after a refusal. */
    public String required(Session s, Packet request, int id, String label) {
        String v = request.get(id);
        if (v == null || v.trim().isEmpty()) {
            refuse(s, request, label + " is required.");
            return null;
        }
        return v.trim();
    }

    public Account byMobile(String mobile) {
        for (Account a : accounts.values()) {
            if (mobile != null && mobile.equals(a.mobile))
                return a;
        }
        return null;
    }

    /** The presence others see: 99 when offline or appearing offline. */
    public int presenceOf(String username) {
        Account a = username == null ? null : accounts.get(username);
        return a == null || !a.online() ? OFFLINE : a.presence;
    }

    /** The packet (600) that tells owner about one row of its list. */
    public Packet contactPacket(Account owner, Entry e) {
        return new Packet(600).put(CONTACT_ID, e.id).put(GROUP_ID, e.groupId).put(DISPLAY_NAME, e.displayName)
                .put(MOBILE, e.mobile).put(MSN_ID, e.msnId).put(YAHOO_ID, e.yahooId).put(AIM_ID, e.aimId)
                .put(USERNAME, e.username).put(STATUS, presenceOf(e.username))
                .put(MSN_STATUS, imPresence(owner, 2, 15, e.msnId)).put(YAHOO_STATUS, imPresence(owner, 4, 18, e.yahooId))
                .put(AIM_STATUS, imPresence(owner, 3, 21, e.aimId));
    }

    /**
     * The presence of an IM id as owner sees it through the network's gateway stand-in: online
     * when owner and the user who stored that id are both signed in to the network.
     */
    int imPresence(Account owner, int network, int field, String id) {
        if (id == null || !owner.imOnline.contains(network))
            return OFFLINE;
        for (Account a : accounts.values()) {
            if (id.equals(a.im.get(field)) && a.online() && a.imOnline.contains(network))
                return a.presence;
        }
        return OFFLINE;
    }

    /** Tells everyone who lists user (or one of its IM ids) the row as it is now. */
    public void notifyWatchers(Account user) {
        for (Account a : accounts.values()) {
            for (Entry e : a.contacts.values()) {
                if (user.username.equals(e.username) || (e.msnId != null && e.msnId.equals(user.im.get(15)))
                        || (e.yahooId != null && e.yahooId.equals(user.im.get(18)))
                        || (e.aimId != null && e.aimId.equals(user.im.get(21))))
                    push(a, contactPacket(a, e));
            }
        }
    }

    /** The session's user goes offline. */
    void end(Session s) {
        Account a = s.account;
        if (a == null || a.session != s)
            return;
        a.session = null;
        a.imOnline.clear();
        s.account = null;
        for (Service service : services) {
            if (service instanceof RoomService)
                ((RoomService) service).leaveAll(a);
        }
        notifyWatchers(a);
    }

    //------------------------------------------------------------------------
    // connection test, login, registration, activation and logout

    private boolean handleSession(Session s, Packet p) {
        switch (p.type) {
            case 2:
                ok(s, p, null);
                return true;
            case 200: {
                Account a = accounts.get(p.get(1) == null ? "" : p.get(1).toLowerCase());
                if (a == null || !a.password.equals(p.get(2))) {
                    refuse(s, p, "Wrong username or password.");
                    return true;
                }
                if (a.session != null && a.session != s) {
                    a.session.send(new Packet(608).put(TEXT, "You have logged in somewhere else."));
                    end(a.session);
                }
                s.account = a;
                a.session = s;
                for (Map.Entry<Integer, String> g : a.groups.entrySet())
                    s.send(new Packet(602).put(GROUP_ID, g.getKey()).put(GROUP_NAME, g.getValue()));
                for (Entry e : a.contacts.values())
                    s.send(contactPacket(a, e));
                for (String r : a.requests.keySet())
                    s.send(new Packet(605).put(USERNAME, r));
                s.send(reply(p).put(1, a.activated ? 1 : 0).put(2, a.mobile).put(3, announcement).put(4, "Amount").put(STATUS, a.presence)
                        .put(15, a.im.get(15)).put(18, a.im.get(18)).put(21, a.im.get(21)));
                notifyWatchers(a);
                return true;
            }
            case 201: {
                String username = required(s, p, 1, "Username");
                String password = username == null ? null : required(s, p, 2, "Password");
                String mobile = password == null ? null : required(s, p, 3, "Mobile Number");
                if (mobile == null)
                    return true;
                username = username.toLowerCase();
                if (accounts.containsKey(username)) {
                    refuse(s, p, "The username " + username + " is already taken.");
                    return true;
                }
                Account a = new Account();
                a.username = username;
                a.password = password;
                a.mobile = mobile;
                a.credit = startCredit * 100;
                a.groups.put(newId(), "Contacts");
                accounts.put(username, a);
                sendCode(a);
                ok(s, p, "Thank you for registering. Your activation code has been sent to " + mobile + ".");
                return true;
            }
            case 202: {
                String mobile = required(s, p, 1, "Mobile Number");
                if (mobile == null)
                    return true;
                Account a = byMobile(mobile);
                if (a == null) {
                    refuse(s, p, "No account has the mobile number " + mobile + ".");
                    return true;
                }
                sms(mobile, "Your username is " + a.username + " and your password is " + a.password + ".");
                ok(s, p, "Your details have been sent to " + mobile + ".");
                return true;
            }
            case 204: {
                if (s.account == null)
                    return false;
                if (s.account.code == null || !s.account.code.equals(p.get(1) == null ? null : p.get(1).trim())) {
                    refuse(s, p, "Wrong activation code.");
                    return true;
                }
                s.account.activated = true;
                ok(s, p, "Your account is activated.");
                return true;
            }
            case 205: {
                String mobile = required(s, p, 1, "Mobile Number");
                if (mobile == null)
                    return true;
                Account a = s.account != null ? s.account : byMobile(mobile);
                if (a == null) {
                    refuse(s, p, "No account has the mobile number " + mobile + ".");
                    return true;
                }
                a.mobile = mobile;
                sendCode(a);
                ok(s, p, "A new activation code has been sent to " + mobile + ".");
                return true;
            }
            case 300:
                ok(s, p, null);
                end(s);
                return true;
            default:
                return false;
        }
    }

    private void sendCode(Account a) {
        a.code = String.valueOf(1000 + random.nextInt(9000));
        sms(a.mobile, "Your activation code is " + a.code + ".");
    }
}
