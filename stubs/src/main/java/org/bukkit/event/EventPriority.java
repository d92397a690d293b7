// Stand-in for the Bukkit server API, not the real server: only what the NightLight plug-ins call.
package org.bukkit.event;

public enum EventPriority {
    NORMAL
}
