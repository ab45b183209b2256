/*
 * A TCP client for an extra user. request sends a packet and reads until its own answer arrives,
 * keeping every other packet in pushed; await takes a packet of the given type from pushed, or
 * reads on. Both methods read the same stream, so a packet read during one call stays available to
 * the other. user registers, logs in and activates through three requests.
 */
package bdme.e;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import server.Packet;

/**
 * A second user for the tests: speaks the wire format to the stand-in server over TCP, as another
 * client would, and keeps the unprompted packets it receives.
 */
class WireClient implements AutoCloseable {
    /**
     * Packets read that were not what the call wanted, oldest first; access is guarded by
     * synchronizing on the list.
     */
    final List<Packet> pushed = new ArrayList<>();
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    /**
     * Numbers requests 1, 2, 3 and so on, so each answer can be matched by its field 100.
     */
    private int sequence;

    WireClient(int port) throws IOException {
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
        // A read that waits more than 5 seconds throws SocketTimeoutException, so a missing answer
        // fails the test instead of hanging.
        socket.setSoTimeout(5000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    /** Sends a request with arguments as fields 1, 2, 3... and returns its answer. */
    Packet request(int type, Object... args) throws IOException {
        Packet p = new Packet(type);
        for (int i = 0; i < args.length; i++)
            p.put(i + 1, args[i]);
        int seq = ++sequence;
        p.put(100, seq);
        p.write(out);
        out.flush();
        while (true) {
            Packet answer = Packet.read(in);
            // An answer must have the request's type and echo its number in field 100, compared as
            // text. Anything else, such as a push, is kept.
            if (answer.type == type && String.valueOf(seq).equals(answer.get(100)))
                return answer;
            synchronized (pushed) {
                pushed.add(answer);
            }
        }
    }

    /** Waits for an unprompted packet of the given type (one received already counts). */
    Packet await(int type) throws IOException {
        synchronized (pushed) {
            for (Packet p : pushed) {
                if (p.type == type) {
                    // Returning right after the remove keeps the loop from going on over the
                    // changed list.
                    pushed.remove(p);
                    return p;
                }
            }
        }
        // Packets of other types read meanwhile are kept for later calls.
        while (true) {
            Packet p = Packet.read(in);
            if (p.type == type)
                return p;
            synchronized (pushed) {
                pushed.add(p);
            }
        }
    }

    /** Registers, activates and logs in a new user. */
    static WireClient user(int port, server.StandInServer server, String name, String mobile) throws IOException {
        WireClient c = new WireClient(port);
        c.request(201, name, "secret", mobile);
        c.request(200, name, "secret", "1");
        // Activates with the code read straight from the server object's account.
        c.request(204, server.accounts.get(name).code);
        return c;
    }

    public void close() throws IOException {
        socket.close();
    }
}
