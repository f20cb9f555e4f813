// Stand-in for Velocity's API (com.velocitypowered:velocity-api), which no registry reachable here serves.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;

/**
 * Fired when a player logs in; holds the server the player will join, which a listener may change
 * or clear.
 */
public class PlayerChooseInitialServerEvent {
    private final Player player;
    private RegisteredServer initialServer;

    public PlayerChooseInitialServerEvent(Player player, RegisteredServer initialServer) {
        this.player = player;
        this.initialServer = initialServer;
    }

    public Player getPlayer() { return player; }
    public Optional<RegisteredServer> getInitialServer() { return Optional.ofNullable(initialServer); }
    public void setInitialServer(RegisteredServer server) { this.initialServer = server; }
}
