// Stand-in for the Bukkit server API, not the real server: only what the NightLight plug-ins call.
package org.bukkit.block;

import org.bukkit.Material;

/** One world block: an id, a data byte and, for a sign, its four lines. */
public class Block {
    private final String position;
    private int typeId;
    private byte data;
    final String[] lines = {"", "", "", ""};

    public Block(String position) {
        this.position = position;
    }

    public Material getType() {
        return Material.getMaterial(typeId);
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public byte getData() {
        return data;
    }

    public void setData(byte data) {
        this.data = data;
    }

    public BlockState getState() {
        return typeId == 63 || typeId == 68 ? new Sign(this) : new BlockState();
    }

    @Override
    public String toString() {
        return position;
    }
}
