/*
 * Immutable tier record: a name, the permission that grants it, and the base score a player of
 * this tier starts their queue entry at.
 */
package com.talbevan.olaqueue;

public class Tier {
    private final String name;
    private final String permission;
    private final long baseScore;

    public Tier(String name, String permission, long baseScore) {
        this.name = name;
        this.permission = permission;
        this.baseScore = baseScore;
    }

    public String getName() { return name; }
    public String getPermission() { return permission; }
    public long getBaseScore() { return baseScore; }
}
