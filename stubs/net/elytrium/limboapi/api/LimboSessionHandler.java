// Stand-in for LimboAPI (net.elytrium.limboapi), which no registry reachable here serves.
package net.elytrium.limboapi.api;

/**
 * Handles what a player does while in a limbo; the queue's players do nothing there.
 */
public interface LimboSessionHandler {
}
