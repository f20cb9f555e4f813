/*
 * Tests the plugin end to end on the in-memory ProxyServer, with the plugin's state read back from
 * Redis. Players log in and out, an admin runs /olaqueue commands, and assertions read the lobby
 * queue's sorted set and the players' messages and action bars. Each test starts from a flushed
 * Redis database. It writes a config derived from the bundled config.yml with only the settings it
 * needs, then waits on the plugin's periodic tick by polling until a condition holds. The proxy's
 * scheduler is shut down after each test so no tick runs into the next one.
 */
package com.talbevan.olaqueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import example.OlaQueueExample;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

import redis.clients.jedis.Jedis;

/**
 * Runs each job of the plugin on the stand-in proxy against the Redis server on localhost:6379,
 * with the queue "lobby" of the bundled config.yml.
 */
class OlaQueueTest {

    /**
     * Sorted set of the lobby queue: members are player UUID strings, scores are their queue
     * scores.
     */
    private static final String QUEUE = "olaqueue:queue:lobby";

    @TempDir
    Path dataDirectory;
    private final ProxyServer proxy = new ProxyServer();
    /**
     * JUnit creates a new test instance per test, so each test opens and, in shutdown, closes its
     * own connection.
     */
    private final Jedis jedis = new Jedis("localhost", 6379);
    private RegisteredServer lobby;
    private OlaQueueVelocity plugin;
    private Player admin;

    /**
     * Flushing before each test removes queue, grace and boost keys an earlier test left behind.
     */
    @BeforeEach
    void emptyRedis() { jedis.flushDB(); }

    @AfterEach
    void shutdown() throws InterruptedException {
        // Stopping the scheduler ends the plugin's ticks, so none can write into the next test's
        // flushed database.
        proxy.shutdown();
        jedis.close();
    }

    /**
     * Enables the plugin with the bundled config, changed at the given "section.key" paths, and a
     * lobby backend of the given size.
     */
    private void start(int lobbySlots, Object... settings) throws Exception {
        lobby = proxy.registerServer("lobby", lobbySlots);
        CommentedConfigurationNode config = YamlConfigurationLoader.builder().url(getClass().getResource("/config.yml")).build().load();
        // Settings come in path/value pairs: start(0, "discord.alert-threshold", 2) splits the
        // path on dots and sets node ["discord", "alert-threshold"] to 2; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) config.node((Object[]) ((String) settings[i]).split("\\.")).raw(settings[i + 1]);
        // The file is saved before enable, so the plugin reads it; when no file exists, enable
        // copies the bundled config instead, as the first test checks.
        YamlConfigurationLoader.builder().path(dataDirectory.resolve("config.yml")).build().save(config);
        plugin = OlaQueueExample.enable(proxy, dataDirectory);
        // "hub" is never registered, so the admin's login event has no initial server: the
        // listener returns early and the admin is neither queued nor connected.
        admin = proxy.login("Admin", UUID.randomUUID(), "hub", "olaqueue.admin");
    }

    private Player join(String name, String... permissions) { return proxy.login(name, UUID.randomUUID(), "lobby", permissions); }

    /**
     * Null when the player has no queue entry, which the skip and kick tests rely on.
     */
    private Double score(Player player) { return jedis.zscore(QUEUE, player.getUniqueId().toString()); }

    /**
     * Throws IndexOutOfBoundsException if the player has received no message.
     */
    private String lastReply(Player player) { return player.getMessages().get(player.getMessages().size() - 1); }

    /**
     * execute runs the command on this thread, so its reply is already the admin's last message
     * when execute returns.
     */
    private String command(String line) {
        proxy.getCommandManager().execute(admin, line);
        return lastReply(admin);
    }

    /**
     * Polls every 20 ms and fails the test once 30 seconds pass.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(20);
        }
    }

    /** Waits until a tick has sent the player a further action bar whose text holds the given part. */
    private String awaitActionBar(Player player, String part) throws InterruptedException {
        List<String> bars = player.getActionBars();
        // The count is taken before waiting, so only a bar sent after this call can match; an
        // empty part matches any next bar, which tests use to wait for one more tick.
        int seen = bars.size();
        await(() -> bars.size() > seen && bars.get(bars.size() - 1).contains(part));
        return bars.get(bars.size() - 1);
    }

    @Test
    void enablingCopiesTheBundledConfigAndRegistersTheCommand() throws Exception {
        lobby = proxy.registerServer("lobby", 2);
        plugin = OlaQueueExample.enable(proxy, dataDirectory);
        admin = proxy.login("Admin", UUID.randomUUID(), "hub", "olaqueue.admin");

        // No config was written first, so the file in the data directory must equal the bundled
        // resource exactly.
        assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()), Files.readString(dataDirectory.resolve("config.yml")));
        assertEquals("Usage: /olaqueue <pause|skip|kick>", command("olaqueue"));
    }

    @Test
    void aConfigThatFailsToParseIsLogged() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
        Logger.getLogger(OlaQueueVelocity.class.getName()).addHandler(handler);
        // An unclosed flow sequence makes the YAML fail to parse.
        Files.writeString(dataDirectory.resolve("config.yml"), "queues: [\n");
        OlaQueueExample.enable(proxy, dataDirectory);
        Logger.getLogger(OlaQueueVelocity.class.getName()).removeHandler(handler);
        // StreamHandler buffers its output, so it must be flushed before the log is read.
        handler.flush();

        assertTrue(log.toString().contains("SEVERE: Failed to load config.yml"), log.toString());
    }

    @Test
    void joiningPlayersWaitInTheLimboAtTheirTiersBaseScore() throws Exception {
        // With zero slots nobody is released, and 0 points per second keeps scores at the tier
        // base, so exact values can be compared: 1000 for the vip tier, 0 for the default.
        start(0, "fairness.points-per-second", 0);
        Player vip = join("Vip", "olaqueue.tier.vip");
        Player plain = join("Plain");

        assertTrue(plugin.getQueueLimboServer().getPlayers().keySet().containsAll(List.of(vip, plain)));
        assertTrue(lobby.getPlayersConnected().isEmpty());
        assertEquals(1000.0, score(vip));
        assertEquals(0.0, score(plain));
    }

    @Test
    void aPlayerBackWithinTheGracePeriodKeepsTheScoreAndALaterOneStartsAgain() throws Exception {
        start(0);
        Player alice = join("Alice");
        await(() -> score(alice) >= 20);
        proxy.logout(alice);
        // logout fires the disconnect listener, which writes the grace key before the held score
        // is read.
        double held = score(alice);

        Player back = proxy.login("Alice", alice.getUniqueId(), "lobby");
        // The comparison is >= because ticks may raise the score between the logout and this
        // login.
        assertTrue(score(back) >= held);

        proxy.logout(back);
        // Deleting the grace key has the same effect as the period running out, so the next login
        // adds Alice anew.
        jedis.del("olaqueue:grace:" + alice.getUniqueId());
        proxy.login("Alice", alice.getUniqueId(), "lobby");
        // score reads only the UUID, which is the same for every login here, so back still finds
        // Alice's new entry.
        assertTrue(score(back) < 20);
    }

    @Test
    void aTickReleasesTheHighestScoresIntoFreeSlotsAndDropsGonePlayers() throws Exception {
        start(2);
        // Pausing lets all four join before any release.
        plugin.setPaused(true);
        Player alice = join("Alice");
        // Alice joins first and is waited on until her score rises, so she is ahead of Bob, who
        // has the same tier; Carol's vip base puts her above both.
        await(() -> score(alice) > 0);
        Player carol = join("Carol", "olaqueue.tier.vip");
        Player bob = join("Bob");
        // Gone is queued and then leaves, so the tick must drop an entry whose player is offline;
        // the final zrange shows only Bob remains.
        proxy.logout(join("Gone", "olaqueue.tier.vip"));
        // A paused bar on Bob shows a tick has run with all four queued before unpausing.
        awaitActionBar(bob, "Queue paused.");
        plugin.setPaused(false);

        // Both slots fill in the next tick, which then shows Bob first in line.
        assertTrue(awaitActionBar(bob, "Position: #").startsWith("Position: #1 "));
        // The two slots went to Carol, by her vip base, and Alice, by her head start.
        assertEquals(Set.of(alice, carol), lobby.getPlayersConnected());
        assertEquals("You are being sent to lobby!", lastReply(carol));
        assertEquals(List.of(bob.getUniqueId().toString()), jedis.zrange(QUEUE, 0, -1));
    }

    @Test
    void theActionBarShowsPositionAndScoreOrThatTheQueueIsPaused() throws Exception {
        start(1);
        // Pausing before anyone joins keeps the single lobby slot empty.
        command("olaqueue pause");
        Player alice = join("Alice");
        Player carol = join("Carol", "olaqueue.tier.vip");
        // The empty part matches the next bar whatever it says, so this checks the exact paused
        // text.
        assertEquals("Queue paused.", awaitActionBar(alice, ""));
        assertTrue(lobby.getPlayersConnected().isEmpty());

        command("olaqueue pause");
        // The second pause command unpauses; the tick sends Carol, the vip, into the only slot,
        // leaving Alice first in line.
        String bar = awaitActionBar(alice, "Position: #1 | Est. Wait: ");
        // The score must be a positive whole number, so it has grown since Alice joined at the
        // default base.
        assertTrue(bar.matches(".*Score: [1-9][0-9]*"), bar);
        assertTrue(lobby.getPlayersConnected().contains(carol));
    }

    @Test
    void healthChecksTakeThePingedMaxAndHoldTheQueueOfAServerThatIsDown() throws Exception {
        // The config allows 100 players, but the lobby answers pings with a max of 1; Bob staying
        // out while Alice is in shows the pinged max is used.
        start(1, "queues.lobby.max-players", 100);
        Player alice = join("Alice");
        await(() -> lobby.getPlayersConnected().contains(alice));
        Player bob = join("Bob");
        awaitActionBar(bob, "Position: #1");
        assertFalse(lobby.getPlayersConnected().contains(bob));

        lobby.setOnline(false);
        awaitActionBar(bob, "Server is OFFLINE! Queue paused.");
        // Alice leaving frees the slot, yet Bob stays out because each tick still finds the ping
        // failing.
        proxy.logout(alice);
        awaitActionBar(bob, "Server is OFFLINE! Queue paused.");
        assertFalse(lobby.getPlayersConnected().contains(bob));
    }

    @Test
    void aQueueReachingTheThresholdSendsOneDiscordAlert() throws Exception {
        List<String> posts = new CopyOnWriteArrayList<>();
        // Port 0 picks a free port; the handler records each POST body and answers 204 with no
        // body.
        HttpServer discord = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        discord.createContext("/hook", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        discord.start();
        try {
            // Threshold 2 with zero lobby slots: Bob's join brings the queue to 2, which should
            // trigger the alert.
            start(0, "discord.alert-threshold", 2, "discord.webhook-url", "http://127.0.0.1:" + discord.getAddress().getPort() + "/hook");
            join("Alice");
            Player bob = join("Bob");
            await(() -> posts.size() == 1);
            // Two more ticks pass with the size still at 2, so a repeated alert would show up as a
            // second post.
            awaitActionBar(bob, "");
            awaitActionBar(bob, "");

            assertEquals(1, posts.size());
            // The body must be the JSON content message naming lobby and the size 2.
            assertTrue(posts.get(0).matches("\\{\"content\":\".*lobby.* 2 .*\"}"), posts.get(0));
        } finally {
            discord.stop(0);
        }
    }

    @Test
    void pauseTogglesAndNeedsTheAdminPermission() throws Exception {
        start(0);
        assertEquals("Queue paused: true", command("olaqueue pause"));
        // PAUSE in capitals also toggles, so the subcommand matches regardless of case.
        assertEquals("Queue paused: false", command("olaqueue PAUSE"));

        Player alice = join("Alice");
        // Alice lacks olaqueue.admin, so she is refused and the flag keeps the false left by the
        // second toggle.
        proxy.getCommandManager().execute(alice, "olaqueue pause");
        assertEquals("No permission.", lastReply(alice));
        assertFalse(plugin.isPaused());
    }

    @Test
    void skipConnectsAQueuedPlayerToAFullServer() throws Exception {
        start(0);
        Player alice = join("Alice");

        // The lobby has no slots, yet skip connects Alice and removes her queue entry.
        assertEquals("Skipped Alice into lobby", command("olaqueue skip Alice lobby"));
        assertTrue(lobby.getPlayersConnected().contains(alice));
        assertNull(score(alice));
        // An unknown player and an unknown server get the same reply.
        assertEquals("Player or server not found.", command("olaqueue skip Nobody lobby"));
        assertEquals("Player or server not found.", command("olaqueue skip Alice nowhere"));
    }

    @Test
    void kickTakesAPlayerOutOfTheQueue() throws Exception {
        start(0);
        Player alice = join("Alice");

        // With only the player given, kick prints its usage and changes nothing.
        assertEquals("Usage: /olaqueue kick <player> <server>", command("olaqueue kick Alice"));
        assertEquals("Kicked Alice from the lobby queue.", command("olaqueue kick Alice lobby"));
        assertNull(score(alice));
        assertFalse(lobby.getPlayersConnected().contains(alice));
    }

    @Test
    void adminBoostMultipliesTheGainUntilItExpires() throws Exception {
        start(0);
        Player alice = join("Alice");
        Player bob = join("Bob");
        // An offline name is refused before anything is written.
        assertEquals("Player not found online.", command("olaqueue adminboost Nobody 3 5"));
        command("olaqueue adminboost Alice 3 5");

        // Waiting for a bar first lines both readings up with a tick boundary.
        awaitActionBar(bob, "");
        double alice0 = score(alice), bob0 = score(bob);
        awaitActionBar(bob, "");
        // Over one tick Bob, unboosted, gains 10, and Alice, with multiplier 3, gains 3 × 10 = 30.
        assertEquals(10.0, score(bob) - bob0);
        assertEquals(30.0, score(alice) - alice0);

        // The boost lives in a Redis key that expires by itself; once it is gone, both gain the
        // same per tick.
        await(() -> !jedis.exists("olaqueue:boost:" + alice.getUniqueId()));
        awaitActionBar(bob, "");
        alice0 = score(alice);
        bob0 = score(bob);
        awaitActionBar(bob, "");
        assertEquals(score(bob) - bob0, score(alice) - alice0);
    }
}
