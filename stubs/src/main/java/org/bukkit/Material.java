// Stand-in for the Bukkit server API, not the real server: only what the NightLight plug-ins call.
package org.bukkit;

public enum Material {
    AIR(0), WATER(8), TORCH(50), SIGN_POST(63), GLOWSTONE(89), JACK_O_LANTERN(91), BEACON(138), SIGN(323);

    private final int id;

    Material(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static Material getMaterial(int id) {
        for (Material material : values()) {
            if (material.id == id) {
                return material;
            }
        }
        return null;
    }
}
