// Stand-in for the Bukkit server API, not the real server: only what the NightLight plug-ins call.
package org.bukkit.command;

/** A command that a plug-in's plugin.yml names. */
public class Command {
    private final String usage;

    public Command(String usage) {
        this.usage = usage;
    }

    public String getUsage() {
        return usage;
    }
}
