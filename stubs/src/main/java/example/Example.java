// The host's part for one short run of a plug-in in the stand-in Bukkit server; not a test.
// Run it in a working folder with the plug-in's jar and the stubs on the classpath.
package example;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Example {
    public static void main(String[] args) throws Exception {
        Server server = new Server();
        server.loadPlugin();
        World world = new World();
        for (int x = 0; x < 2; x++) {
            world.getBlockAt(x, 63, 0).setTypeId(1);
            world.getBlockAt(x, 64, 0).setTypeId(31);
        }
        Player steve = server.addPlayer("Steve", new Location(world, 0.5, 65, 0.5));
        steve.addPermission("NightLight.use");
        steve.getInventory().setItemInHand(new ItemStack(Material.TORCH));
        server.movePlayer(steve, new Location(world, 1.5, 65, 0.5));
        server.movePlayer(steve, new Location(world, 1.5, 65, 0.8));
        server.dispatchCommand(steve, "nightlight");
        server.dispatchCommand(steve, "nightlight reload");
        server.quit(steve);
        server.shutdown();
    }
}
