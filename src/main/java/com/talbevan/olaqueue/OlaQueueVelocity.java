/*
 * Plugin entry point that loads config.yml, builds the Redis, queue, webhook and health-check
 * managers, and runs the queue loop once per second. Each tick raises every queued player's score
 * in Redis. Then, for each configured server, it pops the highest scores into free slots while the
 * server is online and the queue is not paused. Finally it shows every remaining player an
 * action-bar line with position, score and an estimated wait taken from the spacing of the last
 * ten releases to that server. The other classes reach configuration and managers through the
 * getters at the end.
 */
package com.talbevan.olaqueue;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Dependency;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.elytrium.limboapi.api.Limbo;
import net.elytrium.limboapi.api.LimboFactory;
import net.elytrium.limboapi.api.chunk.Dimension;
import net.elytrium.limboapi.api.chunk.VirtualWorld;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

@Plugin(id = "olaqueue", name = "OlaQueue", version = "1.1.0-SNAPSHOT", dependencies = @Dependency(id = "limboapi"))
public class OlaQueueVelocity {

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;

    private QueueManager queueManager;
    private RedisManager redisManager;
    private final MiniMessage mm = MiniMessage.miniMessage();
    /**
     * Created by setupLimboServer and left null if LimboAPI could not be reached.
     */
    private Limbo queueLimboServer;

    private String redisHost = "127.0.0.1"; private int redisPort = 6379; private String redisPassword = ""; private boolean redisSsl = false;
    /**
     * Maps a server name to its configured max players; its keys decide which servers are scored,
     * pinged, processed and shown a queue.
     */
    private Map<String, Integer> queues = new HashMap<>();
    /**
     * pointsPerSecond is added once per tick, and the tick runs every second, so it is the score
     * gained per second of waiting before any boost.
     */
    private long pointsPerSecond = 10L; private int gracePeriodSeconds = 300; private String limboSchematic = "";

    private String messageQueuePosition = "<yellow>Position: <green>#%position%</green> | Est. Wait: <gold>%ewt%</gold> | Score: %score%";
    private String messageJoining = "<green>You are being sent to %server%!";
    private String messagePaused = "<red>Queue paused.</red>";
    private String messageOffline = "<dark_red>Server is OFFLINE! Queue paused.</dark_red>";
    /**
     * Ordered by base score, highest first, once loadConfig has run.
     */
    private List<Tier> tiers = new ArrayList<>();

    /**
     * Held only in this object's memory; the Redis queues themselves carry no pause marker.
     */
    private boolean paused = false;
    private boolean healthChecksEnabled = true;
    private boolean useDynamicMaxPlayers = true;
    private String discordWebhookUrl = ""; private int discordAlertThreshold = 500;

    // EWT
    private final Map<String, List<Long>> joinTimes = new HashMap<>();

    private WebhookManager webhookManager;
    private HealthCheckManager healthCheckManager;

    @Inject
    public OlaQueueVelocity(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // Config loads first because the Redis manager is built from the redis fields it fills.
        // All managers exist before the health checks, listener, command and queue task start,
        // since those reach the managers through the getters.
        loadConfig();

        redisManager = new RedisManager(this, redisHost, redisPort, redisPassword, redisSsl);
        queueManager = new QueueManager(this);
        webhookManager = new WebhookManager(this);
        healthCheckManager = new HealthCheckManager(this);

        setupLimboServer();
        healthCheckManager.start();

        server.getEventManager().register(this, new VelocityEventListener(this));
        server.getCommandManager().register("olaqueue", new CommandManager(this));

        // Scheduled last, so the first processQueue tick finds every manager in place.
        server.getScheduler().buildTask(this, this::processQueue).repeat(1, TimeUnit.SECONDS).schedule();
        logger.info("OlaQueue Enterprise V1.1.0 enabled!");
    }

    private void loadConfig() {
        File dataDir = dataDirectory.toFile();
        if (!dataDir.exists()) dataDir.mkdirs();
        File configFile = new File(dataDir, "config.yml");

        // With no config.yml present, the bundled default is copied out of the jar; an error
        // during the copy is swallowed and loading continues.
        if (!configFile.exists()) {
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                if (in != null) Files.copy(in, configFile.toPath());
            } catch (Exception ignored) {}
        }

        YamlConfigurationLoader loader = YamlConfigurationLoader.builder().path(configFile.toPath()).build();
        // A load or parse error is logged, and every value keeps its previous one.
        try {
            CommentedConfigurationNode root = loader.load();
            redisHost = root.node("redis", "host").getString("127.0.0.1");
            redisPort = root.node("redis", "port").getInt(6379);
            redisPassword = root.node("redis", "password").getString("");
            redisSsl = root.node("redis", "use-ssl").getBoolean(false);

            // Each key under queues becomes a server name with its max-players value, 100 if
            // absent; the map is cleared first so removed entries do not linger.
            queues.clear();
            CommentedConfigurationNode queuesNode = root.node("queues");
            if (!queuesNode.virtual() && queuesNode.isMap()) {
                for (Map.Entry<Object, ? extends CommentedConfigurationNode> entry : queuesNode.childrenMap().entrySet()) {
                    queues.put(entry.getKey().toString(), entry.getValue().node("max-players").getInt(100));
                }
            }

            pointsPerSecond = root.node("fairness", "points-per-second").getLong(10);
            gracePeriodSeconds = root.node("fairness", "grace-period-seconds").getInt(300);

            limboSchematic = root.node("limbo", "schematic-file").getString("");
            healthChecksEnabled = root.node("health-checks", "enabled").getBoolean(true);
            useDynamicMaxPlayers = root.node("health-checks", "use-dynamic-max-players").getBoolean(true);
            discordWebhookUrl = root.node("discord", "webhook-url").getString("");
            discordAlertThreshold = root.node("discord", "alert-threshold").getInt(500);

            messageQueuePosition = root.node("messages", "queue-position").getString("<yellow>Position: %position%</yellow>");
            messageJoining = root.node("messages", "joining").getString("<green>Joining...</green>");
            messagePaused = root.node("messages", "paused").getString("<red>Queue paused.</red>");
            messageOffline = root.node("messages", "offline").getString("<dark_red>Server OFFLINE!</dark_red>");

            // Tiers come from the keys under tiers, each with a permission defaulting to
            // olaqueue.tier.<name> and a base score defaulting to 0.
            tiers.clear();
            CommentedConfigurationNode tiersNode = root.node("tiers");
            if (!tiersNode.virtual() && tiersNode.isMap()) {
                for (Map.Entry<Object, ? extends CommentedConfigurationNode> entry : tiersNode.childrenMap().entrySet()) {
                    String name = entry.getKey().toString();
                    CommentedConfigurationNode node = entry.getValue();
                    tiers.add(new Tier(name, node.node("permission").getString("olaqueue.tier." + name), node.node("base-score").getLong(0L)));
                }
                // Sorting descending puts the highest base score first and the lowest last, which
                // getDefaultTier relies on; base scores 0, 500 and 1000 end up ordered 1000, 500,
                // 0.
                tiers.sort((a, b) -> Long.compare(b.getBaseScore(), a.getBaseScore()));
            } else {
                // Without a tiers section the list holds exactly one tier, default, with base
                // score 0.
                tiers.add(new Tier("default", "olaqueue.tier.default", 0L));
            }
        } catch (Exception e) {
            logger.severe("Failed to load config.yml: " + e.getMessage());
        }
    }

    private void setupLimboServer() {
        try {
            // LimboAPI is fetched from its plugin instance; any failure on the way, including the
            // plugin being absent, is caught and logged, leaving queueLimboServer null.
            LimboFactory factory = (LimboFactory) server.getPluginManager().getPlugin("limboapi").flatMap(c -> c.getInstance()).orElseThrow();
            VirtualWorld world = factory.createVirtualWorld(Dimension.OVERWORLD, 0.0, 0.0, 0.0, 0.0f, 0.0f);
            // The virtual world is an overworld with its spawn at the origin and world time 6000.
            queueLimboServer = factory.createLimbo(world).setName("OlaQueueLimbo").setWorldTime(6000);
        } catch (Exception e) {
            logger.severe("Failed to initialize LimboAPI");
        }
    }

    private void processQueue() {
        // Scores are raised before any pop, so the players released this tick are chosen by their
        // updated scores.
        queueManager.updateAllScores();

        for (String serverName : queues.keySet()) {
            RegisteredServer target = server.getServer(serverName).orElse(null);
            if (target == null) continue;

            int maxPlayers = healthCheckManager.getMaxPlayers(serverName);
            // The connected count is read once, so the loop below increments its own copy for each
            // release; with max 100 and 97 connected, at most three players are released.
            int currentlyPlaying = target.getPlayersConnected().size();
            boolean online = healthCheckManager.isOnline(serverName);

            if (!paused && online) {
                // Popping stops when the slots are full or the queue is empty; an entry whose
                // player is not online and active here is still removed from the queue but takes
                // no slot.
                while (currentlyPlaying < maxPlayers) {
                    String nextUuid = queueManager.popNext(serverName);
                    if (nextUuid == null) break;

                    Player player = server.getPlayer(UUID.fromString(nextUuid)).orElse(null);
                    if (player != null && player.isActive()) {
                        releasePlayer(player, target);
                        currentlyPlaying++;
                        // Each release records a timestamp that feeds the wait estimate below.
                        trackJoinTime(serverName);
                    }
                }
            }

            // EWT
            List<String> queue = queueManager.getQueue(serverName);
            // Index i in this highest-first list is shown as position i + 1, the same order
            // popNext takes players in.
            long avgWait = getAverageWaitTime(serverName);

            for (int i = 0; i < queue.size(); i++) {
                String uuid = queue.get(i);
                Player player = server.getPlayer(UUID.fromString(uuid)).orElse(null);
                if (player != null && player.isActive()) {
                    long score = queueManager.getRealScore(serverName, player.getUniqueId());
                    // The estimate is position times the average gap between releases: a 12 second
                    // gap gives position 3 an estimate of 36 seconds, shown as 0m 36s, and 130
                    // seconds shows as 2m 10s; a zero average shows Calculating....
                    long estimatedSeconds = (i + 1) * avgWait;
                    String ewtStr = estimatedSeconds > 0 ? (estimatedSeconds / 60) + "m " + (estimatedSeconds % 60) + "s" : "Calculating...";

                    String message = messageQueuePosition;
                    // Paused takes precedence over offline, and the placeholders are filled into
                    // whichever template was picked, so custom paused or offline messages can use
                    // them too.
                    if (paused) message = messagePaused;
                    else if (!online) message = messageOffline;

                    message = message.replace("%position%", String.valueOf(i + 1))
                            .replace("%score%", String.valueOf(score))
                            .replace("%ewt%", ewtStr);

                    player.sendActionBar(mm.deserialize(message));
                }
            }
        }
    }

    public void releasePlayer(Player player, RegisteredServer target) {
        // Called by the queue loop and by the skip command; it sends the joining message with the
        // target's name, then starts the connection without waiting for its result.
        player.sendMessage(mm.deserialize(messageJoining.replace("%server%", target.getServerInfo().getName())));
        player.createConnectionRequest(target).fireAndForget();
    }

    private void trackJoinTime(String serverName) {
        List<Long> times = joinTimes.computeIfAbsent(serverName, k -> new ArrayList<>());
        times.add(System.currentTimeMillis());
        // Only the last ten release times per server are kept, so the estimate follows recent
        // throughput.
        if (times.size() > 10) times.remove(0);
    }

    private long getAverageWaitTime(String serverName) {
        List<Long> times = joinTimes.get(serverName);
        // With fewer than two releases there is no gap to average, and 0 makes the action bar show
        // Calculating....
        if (times == null || times.size() < 2) return 0;

        long totalDiff = 0;
        for (int i = 1; i < times.size(); i++) {
            totalDiff += (times.get(i) - times.get(i - 1));
        }
        // The mean gap is in milliseconds and is cut to whole seconds: releases at 0, 10000 and
        // 25000 ms give gaps of 10000 and 15000, a mean of 12500 ms and a result of 12.
        return (totalDiff / (times.size() - 1)) / 1000;
    }

    public QueueManager getQueueManager() { return queueManager; }
    public RedisManager getRedisManager() { return redisManager; }
    public WebhookManager getWebhookManager() { return webhookManager; }
    public HealthCheckManager getHealthCheckManager() { return healthCheckManager; }
    public ProxyServer getServer() { return server; }
    public Limbo getQueueLimboServer() { return queueLimboServer; }
    public Logger getLogger() { return logger; }
    public Map<String, Integer> getQueues() { return queues; }
    public long getPointsPerSecond() { return pointsPerSecond; }
    public int getGracePeriodSeconds() { return gracePeriodSeconds; }
    public boolean isHealthChecksEnabled() { return healthChecksEnabled; }
    public boolean isUseDynamicMaxPlayers() { return useDynamicMaxPlayers; }
    public String getDiscordWebhookUrl() { return discordWebhookUrl; }
    public int getDiscordAlertThreshold() { return discordAlertThreshold; }
    public List<Tier> getTiers() { return tiers; }
    /**
     * Returns the last tier, which after the descending sort has the lowest base score; an empty
     * list yields a new tier with base score 0.
     */
    public Tier getDefaultTier() { return tiers.isEmpty() ? new Tier("default", "none", 0L) : tiers.get(tiers.size() - 1); }
    public boolean isPaused() { return paused; }
    public void setPaused(boolean paused) { this.paused = paused; }
}
