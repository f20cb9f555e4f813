// Stand-in for LimboAPI (net.elytrium.limboapi), which no registry reachable here serves.
package net.elytrium.limboapi.api.chunk;

/**
 * The dimension a virtual world looks like.
 */
public enum Dimension {
    /**
     * LimboAPI also has NETHER and THE_END.
     */
    OVERWORLD
}
