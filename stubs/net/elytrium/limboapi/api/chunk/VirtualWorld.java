// Stand-in for LimboAPI (net.elytrium.limboapi), which no registry reachable here serves.
package net.elytrium.limboapi.api.chunk;

/**
 * An empty world: its dimension and where players spawn in it.
 */
public class VirtualWorld {
    private final Dimension dimension;
    private final double x, y, z;
    private final float yaw, pitch;

    /**
     * This stub holds no blocks or chunks, unlike LimboAPI's virtual world.
     */
    public VirtualWorld(Dimension dimension, double x, double y, double z, float yaw, float pitch) {
        this.dimension = dimension;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }
}
