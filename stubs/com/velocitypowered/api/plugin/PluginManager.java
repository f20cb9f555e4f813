// Stand-in for Velocity's API (com.velocitypowered:velocity-api), which no registry reachable here serves.
package com.velocitypowered.api.plugin;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the loaded plugins by id.
 */
public class PluginManager {
    private final Map<String, PluginContainer> plugins = new ConcurrentHashMap<>();

    public void register(String id, Object instance) { plugins.put(id, new PluginContainer(instance)); }
    public Optional<PluginContainer> getPlugin(String id) { return Optional.ofNullable(plugins.get(id)); }
}
