/*
 * Keeps each server's queue as a Redis sorted set under olaqueue:queue:<server>, where a higher
 * score means an earlier turn. Players enter at their tier's base score, updateAllScores raises
 * every member on each tick by points-per-second times any boost, and popNext removes the top
 * score. A per-player hash under olaqueue:data holds the join time and is deleted when the player
 * is removed or popped. All state lives in Redis, so every method opens and closes its own
 * connection from the Redis manager.
 */
package com.talbevan.olaqueue;

import java.util.List;
import java.util.UUID;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.ZAddParams;
import redis.clients.jedis.resps.Tuple;

public class QueueManager {

    private final OlaQueueVelocity plugin;

    public QueueManager(OlaQueueVelocity plugin) { this.plugin = plugin; }

    public void addToQueue(String serverName, QueuePlayer player) {
        try (Jedis jedis = plugin.getRedisManager().getResource()) {
            String key = "olaqueue:queue:" + serverName;
            long initialScore = player.getTier().getBaseScore();
            // zadd overwrites the score of a player already in this queue, so joining again resets
            // them to the tier's base score.
            jedis.zadd(key, initialScore, player.getUuid().toString());
            jedis.hset("olaqueue:data:" + player.getUuid().toString(), "joinTime", String.valueOf(System.currentTimeMillis()));
        }
    }

    public void removeFromQueue(String serverName, String uuid) {
        try (Jedis jedis = plugin.getRedisManager().getResource()) {
            jedis.zrem("olaqueue:queue:" + serverName, uuid);
            jedis.del("olaqueue:data:" + uuid);
            // Removal clears the player's data and grace keys along with the queue entry; a boost
            // key is left to expire on its own.
            jedis.del("olaqueue:grace:" + uuid);
        }
    }

    public boolean isInQueue(String serverName, UUID uuid) {
        try (Jedis jedis = plugin.getRedisManager().getResource()) {
            return jedis.zscore("olaqueue:queue:" + serverName, uuid.toString()) != null;
        }
    }

    public int getPosition(String serverName, UUID uuid) {
        try (Jedis jedis = plugin.getRedisManager().getResource()) {
            Long rank = jedis.zrevrank("olaqueue:queue:" + serverName, uuid.toString());
            // zrevrank counts from 0 at the highest score, so the top player is position 1, and -1
            // means the player is not queued.
            return rank != null ? rank.intValue() + 1 : -1;
        }
    }

    public long getRealScore(String serverName, UUID uuid) {
        try (Jedis jedis = plugin.getRedisManager().getResource()) {
            Double score = jedis.zscore("olaqueue:queue:" + serverName, uuid.toString());
            if (score == null) return 0;

            // updateAllScores already adds the wait points, boost included, to the stored score
            // each tick, so adding the wait time times the rate again would count them twice.
            return score.longValue();
        }
    }

    public void updateAllScores() {
        try (Jedis jedis = plugin.getRedisManager().getResource()) {
            for (String serverName : plugin.getQueues().keySet()) {
                String key = "olaqueue:queue:" + serverName;
                List<String> uuids = jedis.zrange(key, 0, -1);
                int size = uuids.size();

                long lastAlert = 0;
                String alertStr = jedis.get("olaqueue:alert:" + serverName);
                if (alertStr != null) lastAlert = Long.parseLong(alertStr);

                // An alert is sent when the queue reaches the threshold and the last alert is more
                // than five minutes old; the stored timestamp expires after 300 seconds, after
                // which lastAlert reads as 0 and the time check passes.
                if (size >= plugin.getDiscordAlertThreshold() && (System.currentTimeMillis() - lastAlert) > (5 * 60 * 1000)) {
                    plugin.getWebhookManager().sendAlert(serverName, size);
                    jedis.setex("olaqueue:alert:" + serverName, 300, String.valueOf(System.currentTimeMillis()));
                }

                for (String uuid : uuids) {
                    Double currentScore = jedis.zscore(key, uuid);
                    // The member may have been removed since zrange ran. A plain increment would
                    // re-add a missing member, so it is skipped, and XX skips one removed after this.
                    if (currentScore == null) continue;

                    // Check and apply per-player boost multiplier
                    double multiplier = 1.0;
                    String boostStr = jedis.get("olaqueue:boost:" + uuid);
                    // A stored boost of 2.5 with 10 points per second adds 25 per tick; without a
                    // boost key the multiplier stays 1.
                    if (boostStr != null) multiplier = Double.parseDouble(boostStr);

                    jedis.zaddIncr(key, plugin.getPointsPerSecond() * multiplier, uuid, ZAddParams.zAddParams().xx());
                }
            }
        }
    }

    public String popNext(String serverName) {
        try (Jedis jedis = plugin.getRedisManager().getResource()) {
            String key = "olaqueue:queue:" + serverName;
            // zpopmax reads and removes the top entry at once, so two proxies never get the same one.
            Tuple top = jedis.zpopmax(key);
            if (top == null) return null;

            String uuid = top.getElement();
            jedis.del("olaqueue:data:" + uuid);
            return uuid;
        }
    }

    public List<String> getQueue(String serverName) {
        try (Jedis jedis = plugin.getRedisManager().getResource()) {
            // Highest score first, so index 0 is the player popNext would return next.
            return jedis.zrevrange("olaqueue:queue:" + serverName, 0, -1);
        }
    }
}
