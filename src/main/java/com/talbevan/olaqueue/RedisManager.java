/*
 * Builds one Jedis connection pool for the configured Redis server at construction and lends
 * pooled connections from it to callers.
 */
package com.talbevan.olaqueue;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

/**
 * Holds the pool of connections to the configured Redis server.
 */
public class RedisManager {

    private final JedisPool pool;

    public RedisManager(OlaQueueVelocity plugin, String host, int port, String password, boolean ssl) {
        // An empty password becomes null, so Jedis connects without authenticating; the connection
        // timeout is Jedis's default.
        pool = new JedisPool(new JedisPoolConfig(), host, port, Protocol.DEFAULT_TIMEOUT, password.isEmpty() ? null : password, ssl);
    }

    /**
     * The caller closes the connection, which hands it back to the pool.
     */
    public Jedis getResource() { return pool.getResource(); }
}
