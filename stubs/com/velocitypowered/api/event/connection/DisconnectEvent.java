// Stand-in for Velocity's API (com.velocitypowered:velocity-api), which no registry reachable here serves.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

/**
 * Fired when a player leaves the proxy; holds that player.
 */
public class DisconnectEvent {
    private final Player player;

    public DisconnectEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
}
