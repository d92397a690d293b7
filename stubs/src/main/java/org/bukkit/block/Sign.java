// Stand-in for the Bukkit server API, not the real server: only what the NightLight plug-ins call.
package org.bukkit.block;

/** A copy of a sign block's lines; update() writes them back to the block. */
public class Sign extends BlockState {
    private final Block block;
    private final String[] lines;

    Sign(Block block) {
        this.block = block;
        this.lines = block.lines.clone();
    }

    public String getLine(int index) {
        return lines[index];
    }

    public void setLine(int index, String line) {
        lines[index] = line;
    }

    public void update() {
        System.arraycopy(lines, 0, block.lines, 0, lines.length);
    }
}
