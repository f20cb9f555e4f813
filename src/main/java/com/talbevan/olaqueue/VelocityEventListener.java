/*
 * Diverts logins bound for a server that has a queue into the queue limbo, places the player in
 * that queue, and marks queued players who disconnect with a Redis grace key. On login, addToQueue
 * gets the first tier whose permission the player holds, or the default tier. That step is skipped
 * only when the grace key still exists and the queue still holds the player. On disconnect, SETEX
 * writes the key once for each queue holding the player, so it stores a server name and lapses
 * after the grace period.
 */
package com.talbevan.olaqueue;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.UUID;

import net.elytrium.limboapi.api.LimboSessionHandler;

import redis.clients.jedis.Jedis;

/**
 * Sends players who log in bound for a queued server to the queue limbo and into its queue, and
 * holds their place for the grace period when they leave.
 */
public class VelocityEventListener {

    private final OlaQueueVelocity plugin;

    public VelocityEventListener(OlaQueueVelocity plugin) { this.plugin = plugin; }

    @Subscribe
    public void onChooseInitialServer(PlayerChooseInitialServerEvent event) {
        RegisteredServer target = event.getInitialServer().orElse(null);
        if (target == null) return;
        String serverName = target.getServerInfo().getName();
        if (!plugin.getQueues().containsKey(serverName)) return;

        Player player = event.getPlayer();
        // Clearing the initial server keeps the proxy from connecting the player to the queued
        // target; the limbo holds them instead.
        event.setInitialServer(null);
        plugin.getQueueLimboServer().spawnPlayer(player, new LimboSessionHandler() {});

        boolean graceHeld;
        try (Jedis jedis = plugin.getRedisManager().getResource()) {
            graceHeld = jedis.exists("olaqueue:grace:" + player.getUniqueId());
        }
        // Both checks must pass: a live key without a queue entry, or an entry without a key,
        // still goes through addToQueue below.
        if (graceHeld && plugin.getQueueManager().isInQueue(serverName, player.getUniqueId())) return;

        // Tiers are sorted highest base score first, so the first one held is the best.
        Tier tier = plugin.getTiers().stream().filter(t -> player.hasPermission(t.getPermission())).findFirst().orElse(plugin.getDefaultTier());
        plugin.getQueueManager().addToQueue(serverName, new QueuePlayer(player.getUniqueId(), player.getUsername(), tier));
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        for (String serverName : plugin.getQueues().keySet()) {
            if (!plugin.getQueueManager().isInQueue(serverName, uuid)) continue;
            try (Jedis jedis = plugin.getRedisManager().getResource()) {
                jedis.setex("olaqueue:grace:" + uuid, plugin.getGracePeriodSeconds(), serverName);
            }
        }
    }
}
