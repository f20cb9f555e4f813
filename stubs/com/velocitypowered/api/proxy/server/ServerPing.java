// Stand-in for Velocity's API (com.velocitypowered:velocity-api), which no registry reachable here serves.
package com.velocitypowered.api.proxy.server;

import java.util.Optional;

/**
 * A backend server's answer to a ping: its player counts.
 */
public class ServerPing {
    private final Players players;

    public ServerPing(Players players) { this.players = players; }

    /**
     * Always present here; Velocity's is empty when the backend reports no player counts.
     */
    public Optional<Players> getPlayers() { return Optional.of(players); }

    /**
     * Holds how many players are online and how many fit.
     */
    public static class Players {
        private final int online;
        private final int max;

        public Players(int online, int max) {
            this.online = online;
            this.max = max;
        }

        public int getMax() { return max; }
    }
}
