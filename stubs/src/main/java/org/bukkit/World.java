// Stand-in for the Bukkit server API, not the real server: only what the NightLight plug-ins call.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;

/** Blocks by whole-number position; a block never set is air. */
public class World {
    private final Map<String, Block> blocks = new HashMap<String, Block>();

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + "," + y + "," + z, key -> new Block(key));
    }

    public Block getBlockAt(Location location) {
        return getBlockAt((int) Math.floor(location.getX()), (int) Math.floor(location.getY()), (int) Math.floor(location.getZ()));
    }
}
