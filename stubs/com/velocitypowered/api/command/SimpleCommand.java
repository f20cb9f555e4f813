// Stand-in for Velocity's API (com.velocitypowered:velocity-api), which no registry reachable here serves.
package com.velocitypowered.api.command;

/**
 * A command run with the words typed after its name.
 */
public interface SimpleCommand {
    void execute(Invocation invocation);

    /**
     * Holds who runs the command and the words typed after its name.
     */
    interface Invocation {
        CommandSource source();
        String[] arguments();
    }
}
