/*
 * Runs the shared jobs under the alias nl and adds one check: after the command reads config.yml
 * again, an id listed in nonSolidIds is passed through like id 31.
 */
package com.dravobex.nightlight;

import static org.bukkit.ChatColor.GREEN;
import static org.bukkit.ChatColor.WHITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.Test;

public class NightLightTest extends NightLightJobsTest {
    @Override
    protected String alias() {
        return "nl";
    }

    @Test
    public void walkPassesNonSolidIdsThatTheCommandReadsAgain() throws Exception {
        column(0, 31, 2, 1);
        column(1, 31, 2, 1);
        server.loadPlugin();
        Player steve = join("Steve", Material.TORCH);
        moveTo(steve, 1.5);
        assertEquals("89:0", sent(steve, 0, 63));

        editConfig("nonSolidIds: []", "nonSolidIds: [2]");
        server.dispatchCommand(steve, "nl");
        assertTrue(steve.getMessages().contains(GREEN + "Custom non-solid blocks: " + WHITE + "2" + GREEN
                + " will be ignored when looking for a suitable lightsource location!"));
        // From x = 1.5 the light goes under x = 1, where id 2 at y = 63 is now passed, so it lands
        // on id 1 at y = 62.
        moveTo(steve, 1.8);
        assertEquals("89:0", sent(steve, 1, 62));
    }
}
