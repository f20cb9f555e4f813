// Stand-in for Velocity's API (com.velocitypowered:velocity-api), which no registry reachable here serves.
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.Player;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A backend server: its name, how many players fit, whether it is up, and who is connected.
 */
public class RegisteredServer {
    private final ServerInfo serverInfo;
    private final Set<Player> playersConnected = ConcurrentHashMap.newKeySet();
    private final int maxPlayers;
    private volatile boolean online = true;

    public RegisteredServer(String name, int maxPlayers) {
        this.serverInfo = new ServerInfo(name);
        this.maxPlayers = maxPlayers;
    }

    public ServerInfo getServerInfo() { return serverInfo; }
    public Set<Player> getPlayersConnected() { return playersConnected; }
    public void setOnline(boolean online) { this.online = online; }

    /**
     * Answers with the player counts, or fails while the server is down.
     */
    public CompletableFuture<ServerPing> ping() {
        // Answers at once from the connected set and the fixed maxPlayers; Velocity's ping asks
        // the backend over the network.
        if (!online) return CompletableFuture.failedFuture(new IllegalStateException(serverInfo.getName() + " is offline"));
        return CompletableFuture.completedFuture(new ServerPing(new ServerPing.Players(playersConnected.size(), maxPlayers)));
    }
}
