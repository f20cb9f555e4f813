/*
 * Handles the /olaqueue admin command. After a permission check it dispatches on the first
 * argument to do one of four things: toggle the proxy's pause flag, remove a player from a
 * server's Redis queue, also send that player straight to the server, or store a timed score
 * multiplier in Redis. Each branch reaches the proxy, queue manager or Redis pool through the
 * plugin object, so it works only once the plugin has built those managers during proxy
 * initialization.
 */
package com.talbevan.olaqueue;

import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import redis.clients.jedis.Jedis;

public class CommandManager implements SimpleCommand {

    private final OlaQueueVelocity plugin;

    public CommandManager(OlaQueueVelocity plugin) { this.plugin = plugin; }

    @Override
    public void execute(Invocation invocation) {
        String[] args = invocation.arguments();
        // The permission check runs before any argument is read, so senders without olaqueue.admin
        // do not even see the usage hint.
        if (!invocation.source().hasPermission("olaqueue.admin")) {
            invocation.source().sendMessage(Component.text("No permission.").color(NamedTextColor.RED));
            return;
        }

        if (args.length == 0) {
            invocation.source().sendMessage(Component.text("Usage: /olaqueue <pause|skip|kick>").color(NamedTextColor.RED));
            return;
        }

        String sub = args[0].toLowerCase();
        if (sub.equals("pause")) {
            // Toggles rather than sets, so each call flips the state; the reply reads the flag
            // back after the change.
            plugin.setPaused(!plugin.isPaused());
            invocation.source().sendMessage(Component.text("Queue paused: " + plugin.isPaused()).color(NamedTextColor.YELLOW));
        } else if (sub.equals("skip")) {
            if (args.length < 3) { invocation.source().sendMessage(Component.text("Usage: /olaqueue skip <player> <server>").color(NamedTextColor.RED)); return; }
            String playerName = args[1]; String serverName = args[2];

            Optional<Player> target = plugin.getServer().getPlayer(playerName);
            Optional<RegisteredServer> targetServer = plugin.getServer().getServer(serverName);

            // Both the player and a registered server must exist; the queue entry is removed
            // before the release so the queue loop no longer holds an entry for that player.
            if (target.isPresent() && targetServer.isPresent()) {
                plugin.getQueueManager().removeFromQueue(serverName, target.get().getUniqueId().toString());
                plugin.releasePlayer(target.get(), targetServer.get());
                invocation.source().sendMessage(Component.text("Skipped " + playerName + " into " + serverName).color(NamedTextColor.GREEN));
            } else { invocation.source().sendMessage(Component.text("Player or server not found.").color(NamedTextColor.RED)); }
        } else if (sub.equals("kick")) {
            if (args.length < 3) { invocation.source().sendMessage(Component.text("Usage: /olaqueue kick <player> <server>").color(NamedTextColor.RED)); return; }
            String playerName = args[1]; String serverName = args[2];

            Optional<Player> target = plugin.getServer().getPlayer(playerName);
            if (target.isPresent()) {
                // The server name only builds the Redis key, so it need not be a registered
                // server; a name with no queue simply removes no entry.
                plugin.getQueueManager().removeFromQueue(serverName, target.get().getUniqueId().toString());
                invocation.source().sendMessage(Component.text("Kicked " + playerName + " from the " + serverName + " queue.").color(NamedTextColor.GREEN));
            }
        } else if (sub.equals("adminboost")) {
            if (args.length < 4) { invocation.source().sendMessage(Component.text("Usage: /olaqueue adminboost <player> <multiplier> <duration_seconds>").color(NamedTextColor.RED)); return; }
            Optional<Player> target = plugin.getServer().getPlayer(args[1]);

            if (target.isPresent()) {
                String uuid = target.get().getUniqueId().toString();
                double multiplier = Double.parseDouble(args[2]);
                int duration = Integer.parseInt(args[3]);

                // The key expires after duration seconds and updateAllScores reads it on every
                // tick, so multiplier 2 with duration 60 doubles the points added per tick for one
                // minute.
                try (Jedis jedis = plugin.getRedisManager().getResource()) {
                    // Guarda el multiplicador de puntos en Redis temporalmente
                    jedis.setex("olaqueue:boost:" + uuid, duration, String.valueOf(multiplier));
                }
                invocation.source().sendMessage(Component.text("Gave " + args[1] + " a " + multiplier + "x queue boost for " + duration + " seconds!").color(NamedTextColor.GREEN));
            } else {
                invocation.source().sendMessage(Component.text("Player not found online.").color(NamedTextColor.RED));
            }
        }
    }
}
