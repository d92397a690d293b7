// Stand-in for the Bukkit server API, not the real server: only what the NightLight plug-ins call.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** Prints each message it is sent, and keeps them. */
public class CommandSender {
    private final String name;
    private final List<String> messages = new ArrayList<String>();

    public CommandSender(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[to " + name + "] " + message);
    }

    public List<String> getMessages() {
        return messages;
    }
}
