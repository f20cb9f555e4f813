// Stand-in for Velocity's API (com.velocitypowered:velocity-api), which no registry reachable here serves.
package com.velocitypowered.api.plugin;

/**
 * Describes a plugin: its id, name, version and the plugins it needs.
 */
public @interface Plugin {
    String id();
    /**
     * Velocity gives name, version and dependencies defaults; here each must be set.
     */
    String name();
    String version();
    Dependency[] dependencies();
}
