// Stand-in for Velocity's API (com.velocitypowered:velocity-api), which no registry reachable here serves.
package com.velocitypowered.api.proxy.server;

/**
 * Holds a backend server's name.
 */
public class ServerInfo {
    private final String name;

    public ServerInfo(String name) { this.name = name; }

    public String getName() { return name; }
}
