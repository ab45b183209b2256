package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in messenger server (see StandInServer). One packet of the client's wire
 * format: a short type, a short field count, then per field a short id and a UTF value.
 */
public class Packet {
    public final int type;
    private final List<Integer> ids = new ArrayList<>();
    private final List<String> values = new ArrayList<>();

    public Packet(int type) {
        this.type = type;
    }

    public Packet put(int id, Object value) {
        if (value != null) {
            ids.add(id);
            values.add(String.valueOf(value));
        }
        return this;
    }

    /** The value of field id, or null. */
    public String get(int id) {
        int i = ids.indexOf(id);
        return i < 0 ? null : values.get(i);
    }

    /** The value of field id as a number, or fallback when missing or not a number. */
    public int number(int id, int fallback) {
        try {
            return Integer.parseInt(get(id));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    public static Packet read(DataInputStream in) throws IOException {
        Packet p = new Packet(in.readShort());
        for (int n = in.readShort(); n > 0; n--) {
            int id = in.readShort();
            p.put(id, in.readUTF());
        }
        return p;
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeShort(type);
        out.writeShort(ids.size());
        for (int i = 0; i < ids.size(); i++) {
            out.writeShort(ids.get(i));
            out.writeUTF(values.get(i));
        }
    }
}
