// Stand-in for Velocity's API (com.velocitypowered:velocity-api), which no registry reachable here serves.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An in-memory proxy: holds the backend servers by name, the online players, and the event,
 * command, plugin and task managers.
 */
public class ProxyServer {
    private final Map<String, RegisteredServer> servers = new ConcurrentHashMap<>();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final EventManager eventManager = new EventManager();
    private final CommandManager commandManager = new CommandManager();
    private final PluginManager pluginManager = new PluginManager();
    private final Scheduler scheduler = new Scheduler();

    public RegisteredServer registerServer(String name, int maxPlayers) {
        RegisteredServer server = new RegisteredServer(name, maxPlayers);
        servers.put(name, server);
        return server;
    }

    /**
     * Logs a player in bound for the named server, and connects them to whatever initial server
     * the listeners of PlayerChooseInitialServerEvent leave.
     */
    public Player login(String username, UUID uniqueId, String serverName, String... permissions) {
        // A repeated UUID silently replaces the stored player here; Velocity does not let two
        // connections share one UUID.
        Player player = new Player(username, uniqueId, Set.of(permissions));
        players.put(uniqueId, player);
        // The player connects to the chosen server even when it is down or full; Velocity attempts
        // the connection, which can fail.
        eventManager.fire(new PlayerChooseInitialServerEvent(player, servers.get(serverName))).getInitialServer().ifPresent(player::connect);
        return player;
    }

    public void logout(Player player) {
        players.remove(player.getUniqueId());
        player.disconnect();
        eventManager.fire(new DisconnectEvent(player));
    }

    public void shutdown() throws InterruptedException { scheduler.shutdown(); }

    public Optional<RegisteredServer> getServer(String name) { return Optional.ofNullable(servers.get(name)); }
    public Optional<Player> getPlayer(UUID uniqueId) { return Optional.ofNullable(players.get(uniqueId)); }
    public Optional<Player> getPlayer(String username) { return players.values().stream().filter(p -> p.getUsername().equalsIgnoreCase(username)).findFirst(); }
    public EventManager getEventManager() { return eventManager; }
    public CommandManager getCommandManager() { return commandManager; }
    public PluginManager getPluginManager() { return pluginManager; }
    public Scheduler getScheduler() { return scheduler; }
}
