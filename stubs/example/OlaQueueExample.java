// Example start on the stand-ins of Velocity and LimboAPI: it does the host's part and is not in the plugin jar.
package example;

import com.google.inject.Guice;
import com.talbevan.olaqueue.OlaQueueVelocity;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;
import java.util.UUID;

import net.elytrium.limboapi.api.LimboFactory;

/**
 * Runs a proxy with a two-slot "lobby" backend, three players bound for it, and OlaQueue queueing
 * them; data goes to plugins/olaqueue.
 */
public class OlaQueueExample {

    /**
     * Loads LimboAPI and OlaQueue as Velocity does: Guice injects the proxy, a logger and the data
     * directory, and ProxyInitializeEvent enables the plugin.
     */
    public static OlaQueueVelocity enable(ProxyServer proxy, Path dataDirectory) {
        // Velocity loads LimboAPI from its jar, but here its instance is registered by hand as
        // "limboapi".
        proxy.getPluginManager().register("limboapi", new LimboFactory());
        OlaQueueVelocity plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(proxy);
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
        }).getInstance(OlaQueueVelocity.class);
        proxy.getEventManager().register(plugin, plugin);
        // Velocity fires this event itself once all plugins are loaded, but here enable fires it.
        proxy.getEventManager().fire(new ProxyInitializeEvent());
        return plugin;
    }

    public static void main(String[] args) throws InterruptedException {
        ProxyServer proxy = new ProxyServer();
        proxy.registerServer("lobby", 2);
        enable(proxy, Path.of("plugins", "olaqueue"));

        proxy.login("Alice", UUID.randomUUID(), "lobby");
        proxy.login("Bob", UUID.randomUUID(), "lobby");
        Player carol = proxy.login("Carol", UUID.randomUUID(), "lobby", "olaqueue.tier.vip");
        Thread.sleep(4000);
        System.out.println("Carol leaves the lobby, which frees a slot.");
        proxy.logout(carol);
        Thread.sleep(3000);
        proxy.shutdown();
    }
}
