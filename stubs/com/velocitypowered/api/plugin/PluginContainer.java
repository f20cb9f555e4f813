// Stand-in for Velocity's API (com.velocitypowered:velocity-api), which no registry reachable here serves.
package com.velocitypowered.api.plugin;

import java.util.Optional;

/**
 * Holds a loaded plugin's instance.
 */
public class PluginContainer {
    private final Object instance;

    public PluginContainer(Object instance) { this.instance = instance; }

    public Optional<?> getInstance() { return Optional.of(instance); }
}
