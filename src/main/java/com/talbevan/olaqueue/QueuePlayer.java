/*
 * Holds a queued player's id, name and tier plus the moment the object was created, and scores the
 * player as the tier's base score plus whole seconds waited times a given rate.
 */
package com.talbevan.olaqueue;

import java.util.UUID;

public class QueuePlayer implements Comparable<QueuePlayer> {
    private final UUID uuid;
    private final String name;
    private final long joinTimeMillis;
    private final Tier tier;

    public QueuePlayer(UUID uuid, String name, Tier tier) {
        this.uuid = uuid;
        this.name = name;
        this.tier = tier;
        this.joinTimeMillis = System.currentTimeMillis();
    }

    public UUID getUuid() { return uuid; }
    public String getName() { return name; }
    public Tier getTier() { return tier; }
    public long getJoinTimeMillis() { return joinTimeMillis; }

    public long getWaitTimeSeconds() {
        return (System.currentTimeMillis() - joinTimeMillis) / 1000;
    }

    /**
     * With base 1000, 45 seconds waited and 10 points per second the score is 1450; waits are
     * truncated, so 1999 ms counts as 1 second.
     */
    public long getScore(long pointsPerSecond) {
        long waitTimeScore = getWaitTimeSeconds() * pointsPerSecond;
        return tier.getBaseScore() + waitTimeScore;
    }

    @Override
    public int compareTo(QueuePlayer other) { throw new UnsupportedOperationException("Use QueueManager's comparator instead."); }
}
