// Stand-in for the Bukkit server API, not the real server: only what the NightLight plug-ins call.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

/** A player whose client view differs from the world only where a block change was sent to him. */
public class Player extends CommandSender {
    private Location location;
    private final Set<String> permissions = new HashSet<String>();
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<Block, String> sentBlocks = new HashMap<Block, String>();

    public Player(String name, Location location) {
        super(name);
        this.location = location;
    }

    public Location getLocation() {
        return new Location(location.getWorld(), location.getX(), location.getY(), location.getZ());
    }

    public void teleport(Location to) {
        location = to;
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public void sendBlockChange(Location at, int typeId, byte data) {
        Block block = at.getWorld().getBlockAt(at);
        sentBlocks.put(block, typeId + ":" + data);
        System.out.println("[client of " + getName() + "] block " + block + " shows " + typeId + ":" + data);
    }

    public void sendBlockChange(Location at, Material type, byte data) {
        sendBlockChange(at, type.getId(), data);
    }

    /** The last change sent for the block at that spot, as "id:data", or null when none was sent. */
    public String getSentBlock(Location at) {
        return sentBlocks.get(at.getWorld().getBlockAt(at));
    }
}
