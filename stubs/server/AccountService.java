package server;

import server.StandInServer.Session;

/** Part of the stand-in messenger server (see StandInServer). SKELETON: to be written. */
public class AccountService implements StandInServer.Service {
    private final StandInServer server;

    public AccountService(StandInServer server) {
        this.server = server;
    }

    public boolean handle(Session s, Packet p) {
        return false;
    }
}
