// Stand-in for Velocity's API (com.velocitypowered:velocity-api), which no registry reachable here serves.
package com.velocitypowered.api.command;

import net.kyori.adventure.text.Component;

/**
 * Whoever runs a command: holds permissions and receives messages.
 */
public interface CommandSource {
    boolean hasPermission(String permission);
    void sendMessage(Component message);
}
