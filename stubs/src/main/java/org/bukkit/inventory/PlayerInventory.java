// Stand-in for the Bukkit server API, not the real server: only what the NightLight plug-ins call.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;

/** The item in hand, the helmet slot (null when empty) and the other contents. */
public class PlayerInventory {
    private ItemStack itemInHand;
    private ItemStack helmet;
    private final List<ItemStack> contents = new ArrayList<ItemStack>();

    public ItemStack getItemInHand() {
        return itemInHand;
    }

    public void setItemInHand(ItemStack item) {
        itemInHand = item;
    }

    public ItemStack getHelmet() {
        return helmet;
    }

    public void setHelmet(ItemStack item) {
        helmet = item;
    }

    public void addItem(ItemStack item) {
        contents.add(item);
    }

    public boolean contains(Material type) {
        if (itemInHand != null && itemInHand.getType() == type) {
            return true;
        }
        for (ItemStack item : contents) {
            if (item.getType() == type) {
                return true;
            }
        }
        return false;
    }
}
