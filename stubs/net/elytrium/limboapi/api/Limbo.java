// Stand-in for LimboAPI (net.elytrium.limboapi), which no registry reachable here serves.
package net.elytrium.limboapi.api;

import com.velocitypowered.api.proxy.Player;

import net.elytrium.limboapi.api.chunk.VirtualWorld;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A virtual server built on a world: its name, time of day, and the players spawned in it with
 * their handlers.
 */
public class Limbo {
    private final VirtualWorld world;
    private final Map<Player, LimboSessionHandler> players = new ConcurrentHashMap<>();
    private String name;
    private long worldTime;

    public Limbo(VirtualWorld world) { this.world = world; }

    public Limbo setName(String name) {
        this.name = name;
        return this;
    }

    public Limbo setWorldTime(long worldTime) {
        this.worldTime = worldTime;
        return this;
    }

    /**
     * This only records the player and handler, while LimboAPI's spawnPlayer actually sends the
     * player into the limbo.
     */
    public void spawnPlayer(Player player, LimboSessionHandler handler) { players.put(player, handler); }

    public Map<Player, LimboSessionHandler> getPlayers() { return players; }
}
