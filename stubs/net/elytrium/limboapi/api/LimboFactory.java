// Stand-in for LimboAPI (net.elytrium.limboapi), which no registry reachable here serves.
package net.elytrium.limboapi.api;

import net.elytrium.limboapi.api.chunk.Dimension;
import net.elytrium.limboapi.api.chunk.VirtualWorld;

/**
 * The LimboAPI plugin's instance, registered as plugin "limboapi": builds worlds and limbos.
 */
public class LimboFactory {
    public VirtualWorld createVirtualWorld(Dimension dimension, double x, double y, double z, float yaw, float pitch) {
        return new VirtualWorld(dimension, x, y, z, yaw, pitch);
    }

    public Limbo createLimbo(VirtualWorld world) { return new Limbo(world); }
}
