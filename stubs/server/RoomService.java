package server;

import server.StandInServer.Account;
import server.StandInServer.Session;

/** Part of the stand-in messenger server (see StandInServer). SKELETON: to be written. */
public class RoomService implements StandInServer.Service {
    private final StandInServer server;

    public RoomService(StandInServer server) {
        this.server = server;
    }

    public boolean handle(Session s, Packet p) {
        return false;
    }

    /** The user went offline: it leaves every room and group chat. */
    void leaveAll(Account a) {
    }
}
