/*
 * Pings every configured queue server every five seconds and keeps the last result per server,
 * plus the maximum player count the server reports, for the queue loop to read. When health checks
 * are disabled no pings run, every server reads as online, and only configured slot counts apply
 * unless dynamic max players is on and a count was already stored.
 */
package com.talbevan.olaqueue;

import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class HealthCheckManager {
    private final OlaQueueVelocity plugin;
    private final Map<String, Boolean> serverStatus = new ConcurrentHashMap<>();
    private final Map<String, Integer> dynamicSlots = new ConcurrentHashMap<>();

    public HealthCheckManager(OlaQueueVelocity plugin) { this.plugin = plugin; }

    public void start() {
        if (!plugin.isHealthChecksEnabled()) return;

        plugin.getServer().getScheduler().buildTask(plugin, () -> {
            for (String serverName : plugin.getQueues().keySet()) {
                RegisteredServer target = plugin.getServer().getServer(serverName).orElse(null);
                if (target == null) continue;

                // Results are written in ping callbacks while the queue loop reads the same maps,
                // hence the concurrent maps; a failed or empty ping marks the server offline until
                // a later ping succeeds.
                target.ping().whenComplete((ping, throwable) -> {
                    if (throwable == null && ping != null) {
                        serverStatus.put(serverName, true);
                        if (plugin.isUseDynamicMaxPlayers() && ping.getPlayers().isPresent()) {
                            dynamicSlots.put(serverName, ping.getPlayers().get().getMax());
                        }
                    } else {
                        serverStatus.put(serverName, false);
                    }
                });
            }
        }).repeat(5, TimeUnit.SECONDS).schedule();
    }

    public boolean isOnline(String serverName) {
        if (!plugin.isHealthChecksEnabled()) return true; // If disabled, assume it is always online
        // A server that has not been pinged yet counts as online.
        return serverStatus.getOrDefault(serverName, true);
    }

    public int getMaxPlayers(String serverName) {
        if (plugin.isUseDynamicMaxPlayers() && dynamicSlots.containsKey(serverName)) return dynamicSlots.get(serverName);
        return plugin.getQueues().getOrDefault(serverName, 100);
    }
}
