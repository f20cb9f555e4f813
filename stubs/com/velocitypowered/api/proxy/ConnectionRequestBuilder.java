// Stand-in for Velocity's API (com.velocitypowered:velocity-api), which no registry reachable here serves.
package com.velocitypowered.api.proxy;

/**
 * A player's request to move to a server.
 */
public interface ConnectionRequestBuilder {
    void fireAndForget();
}
