// Stand-in for Velocity's API (com.velocitypowered:velocity-api), which no registry reachable here serves.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * An online player: name, UUID, permissions and the server connected to. Keeps, and prints as
 * plain text, the messages and action bars received.
 */
public class Player implements CommandSource {
    private final String username;
    private final UUID uniqueId;
    private final Set<String> permissions;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<String> actionBars = new CopyOnWriteArrayList<>();
    private volatile boolean active = true;
    private volatile RegisteredServer currentServer;

    Player(String username, UUID uniqueId, Set<String> permissions) {
        this.username = username;
        this.uniqueId = uniqueId;
        this.permissions = permissions;
    }

    public String getUsername() { return username; }
    public UUID getUniqueId() { return uniqueId; }
    public boolean isActive() { return active; }
    public List<String> getMessages() { return messages; }
    public List<String> getActionBars() { return actionBars; }

    @Override
    public boolean hasPermission(String permission) { return permissions.contains(permission); }

    @Override
    public void sendMessage(Component message) { messages.add(print("", message)); }

    public void sendActionBar(Component message) { actionBars.add(print(" action bar", message)); }

    /**
     * Connects at once on fireAndForget, even to a server that is down or full; Velocity connects
     * in the background, and the attempt can fail.
     */
    public ConnectionRequestBuilder createConnectionRequest(RegisteredServer server) { return () -> connect(server); }

    void connect(RegisteredServer server) {
        leaveServer();
        currentServer = server;
        server.getPlayersConnected().add(this);
    }

    void disconnect() {
        active = false;
        leaveServer();
    }

    private void leaveServer() {
        if (currentServer != null) currentServer.getPlayersConnected().remove(this);
    }

    private String print(String channel, Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        System.out.println("[" + username + channel + "] " + text);
        return text;
    }
}
