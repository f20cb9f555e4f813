// Stand-in for Velocity's API (com.velocitypowered:velocity-api), which no registry reachable here serves.
package com.velocitypowered.api.plugin;

/**
 * Names by id a plugin that another plugin needs.
 */
public @interface Dependency {
    String id();
}
