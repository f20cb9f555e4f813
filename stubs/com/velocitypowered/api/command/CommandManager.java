// Stand-in for Velocity's API (com.velocitypowered:velocity-api), which no registry reachable here serves.
package com.velocitypowered.api.command;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the registered commands by name and runs typed command lines.
 */
public class CommandManager {
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();

    public void register(String name, SimpleCommand command) { commands.put(name, command); }

    /**
     * Runs a line such as "olaqueue pause" for the source.
     */
    public void execute(CommandSource source, String commandLine) {
        // Runs on the caller's thread, and an unknown name throws NullPointerException; Velocity
        // runs commands asynchronously.
        String[] words = commandLine.trim().split(" +");
        commands.get(words[0]).execute(new Call(source, Arrays.copyOfRange(words, 1, words.length)));
    }

    private record Call(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
    }
}
