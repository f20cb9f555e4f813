// Stand-in for Velocity's API (com.velocitypowered:velocity-api), which no registry reachable here serves.
package com.velocitypowered.api.event.proxy;

/**
 * Fired once when the proxy starts, so that plugins enable themselves.
 */
public class ProxyInitializeEvent {
}
