/*
 * Gives each player a client-side glowstone block under their feet while a configured item rule
 * matches, and restores the real block when the light moves, the player quits or the plugin shuts
 * down. Each move event goes through createLight or createPermissableLight, which walk down to a
 * target block, send the player the real block they last replaced, and then send glowstone at the
 * new target. What was replaced is kept in four static maps keyed by Player: location, type id,
 * data byte and, for signs, the saved Sign state. Settings come from
 * plugins/NightLight/config.yml, which loadFile creates from the jar resource if it is missing;
 * onEnable reads them and the command reads them again.
 */
package com.dravobex.nightlight;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts as both the plugin main class and its own event listener; onEnable registers this same
 * instance for the move and quit handlers.
 */
public class NightLight extends JavaPlugin implements Listener {

    /**
     * Raw lists from the config, tested with contains on boxed int ids, so an entry matches only
     * when YAML loads it as an Integer equal to the id.
     */
    private List<?> handid;
    private List<?> invid;
    private List<?> helmid;
    private List<?> nonSolid;
    
    /**
     * These four maps hold the real block behind each player's current fake light and are read
     * back to undo it; previousLoc having a key is the test for whether a light exists.
     */
    private static HashMap<Player, Location> previousLoc = new HashMap<Player, Location>();
    private static HashMap<Player, Integer> previousBlock = new HashMap<Player, Integer>();
    private static HashMap<Player, Byte> previousBlockData = new HashMap<Player, Byte>();
    /**
     * Sign state captured before glowstone covered a sign block, so its lines can be written back
     * when the light moves away.
     */
    private static HashMap<Player, Sign> signData = new HashMap<Player, Sign>();
    /**
     * Compared case-insensitively with "hand", "inventory" and "helmet"; any other value uses the
     * fixed item check in the last else branch of createLight.
     */
    private String mode;
    /**
     * When true, moves are routed through createPermissableLight, so only holders of
     * NightLight.use get lights.
     */
    private boolean usePerms;

    /**
     * loadFile runs first so the config exists on disk before the reads below. Each
     * getNightLightStorage call parses the file again, so these six reads parse it six times.
     */
    public void onEnable() {
        // Setup config
        this.loadFile("config.yml");

        getServer().getPluginManager().registerEvents(this, this);
        usePerms = this.getNightLightStorage().getBoolean("permissions");
        mode = this.getNightLightStorage().getString("mode");
        nonSolid = this.getNightLightStorage().getList("nonSolidIds");
        handid = this.getNightLightStorage().getList("applicableHandIds");
        invid = this.getNightLightStorage().getList("applicableInvIds");
        helmid = this.getNightLightStorage().getList("applicableHelmIds");

        Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "NightLight mode set to " + ChatColor.WHITE + mode.toString() + ChatColor.GREEN + ".");

    }

    /**
     * Sends every online player their stored real block, so no glowstone stays on clients after
     * the plugin stops. With usePerms on, only permission holders are restored. The maps are left
     * as they are.
     */
    public void onDisable() {
        for (Player p : Bukkit.getServer().getOnlinePlayers()) {
            if (usePerms) {
                if (p.hasPermission("NightLight.use")) {
                    if (previousLoc.containsKey(p)) {
                        p.sendBlockChange(previousLoc.get(p), previousBlock.get(p), previousBlockData.get(p));
                    }
                }
            } else {
                if (previousLoc.containsKey(p)) {
                    p.sendBlockChange(previousLoc.get(p), previousBlock.get(p), previousBlockData.get(p));
                }
            }
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Matches the label NightLight or nl only with no arguments; any other call returns false.
        // It re-reads all six settings, so edits to config.yml take effect for movement without a
        // restart.
        if ((label.equalsIgnoreCase("NightLight") || label.equalsIgnoreCase("nl")) && args.length == 0) {
            usePerms = this.getNightLightStorage().getBoolean("permissions");
            mode = this.getNightLightStorage().getString("mode");
            nonSolid = this.getNightLightStorage().getList("nonSolidIds");
            handid = this.getNightLightStorage().getList("applicableHandIds");
            invid = this.getNightLightStorage().getList("applicableInvIds");
            helmid = this.getNightLightStorage().getList("applicableHelmIds");
            String applicableString = "error";
            String nonSolidString = "error";

            // Joins the ids with commas and drops the trailing comma only when the list has
            // entries, e.g. [50, 89] gives "50,89", followed by the green mode text.
            if (mode.equalsIgnoreCase("hand")) {
                StringBuilder builder = new StringBuilder();
                for (Object aValue : handid) {
                    builder.append(aValue).append(",");
                }
                if (handid.size() > 0) {
                    builder.deleteCharAt(builder.length() - 1);
                }
                builder.append(ChatColor.GREEN + "in hand");
                applicableString = builder.toString();
            } else if (mode.equalsIgnoreCase("inventory")) {
                StringBuilder builder = new StringBuilder();
                for (Object aValue : invid) {
                    builder.append(aValue).append(",");
                }
                if (invid.size() > 0) {
                    builder.deleteCharAt(builder.length() - 1);
                }
                builder.append(ChatColor.GREEN + "in inventory");
                applicableString = builder.toString();
            } else if (mode.equalsIgnoreCase("helmet")) {
                StringBuilder builder = new StringBuilder();
                for (Object aValue : helmid) {
                    builder.append(aValue).append(",");
                }
                if (helmid.size() > 0) {
                    builder.deleteCharAt(builder.length() - 1);
                }
                builder.append(ChatColor.GREEN + "in helmet slot");
                applicableString = builder.toString();
            } else {
                // Fixed text for the fallback rule, since that rule uses no configured list.
                applicableString = " (50,89,91,138) " + ChatColor.GREEN + "in hand";
            }

            // Same comma join for the ignored ids; an empty list leaves only the trailing
            // sentence.
            StringBuilder builder = new StringBuilder();
            for (Object aValue : nonSolid) {
                builder.append(aValue).append(",");
            }
            if (nonSolid.size() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
            builder.append(ChatColor.GREEN + " will be ignored when looking for a suitable lightsource location!");
            nonSolidString = builder.toString();

            
            sender.sendMessage(ChatColor.GREEN + "<____________________< NightLight >____________________>");
            sender.sendMessage(" ");
            sender.sendMessage(ChatColor.GREEN + "NightLight mode set to " + ChatColor.WHITE + mode.toString() + ChatColor.GREEN + ".");
            sender.sendMessage(ChatColor.GREEN + "Custom non-solid blocks: " + ChatColor.WHITE + nonSolidString);
            sender.sendMessage(ChatColor.GREEN + "Applicable ids: " + ChatColor.WHITE + applicableString);
            sender.sendMessage(" ");

            // Returning true tells Bukkit the command was handled, so no usage text is shown.
            return true;
        }
        return false;
    }

    /**
     * Restores the fake block only for permission holders, but always clears all four map entries
     * so no data is kept for a player who has left.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent evt) {
        Player p = evt.getPlayer();
        if (p.hasPermission("NightLight.use")) {
            if (previousLoc.containsKey(p)) {
                p.sendBlockChange(previousLoc.get(p), previousBlock.get(p), previousBlockData.get(p));
            }
        }
        previousLoc.remove(p);
        previousBlock.remove(p);
        previousBlockData.remove(p);
        signData.remove(p);
    }

    /**
     * ignoreCancelled skips moves that another plugin has already cancelled.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent evt) {
        Player p = evt.getPlayer();
        Location loc = evt.getPlayer().getLocation();
        World w = loc.getWorld();
        // Starts the search at the block one below the player's location; createLight lowers it
        // further.
        loc.setY(loc.getY() - 1.0);

        // Without permissions every player gets a light; otherwise the permission check happens in
        // createPermissableLight.
        if (!usePerms) {
            createLight(p, loc, w);
        } else {
            createPermissableLight(p, loc, w);
        }
    }

    /**
     * Finds the first block at or below loc that is not in the built-in list or in nonSolid, or
     * the one below y 0, restores this player's previous fake block, and then sends glowstone
     * there if the mode's item rule matches. loc is changed in place.
     */
    private void createLight(Player p, Location loc, World w) {
        // Move down past non-solid blocks
        int targetid = w.getBlockAt(loc).getTypeId();
        // Descends one block per pass while the id is in the built-in list or in nonSolid,
        // stopping at the first other id or once Y drops below 0. Example: player at y 64, listed
        // id at 63, unlisted at 62: one pass, target y 62.
        while (loc.getY() >= 0 && (targetid == 0 || targetid == 51 || targetid == 101
                || targetid == 6 || targetid == 54 || targetid == 102
                || targetid == 8 || targetid == 55 || targetid == 104
                || targetid == 9 || targetid == 58 || targetid == 105
                || targetid == 10 || targetid == 61 || targetid == 106
                || targetid == 11 || targetid == 62 || targetid == 107
                || targetid == 23 || targetid == 63 || targetid == 111
                || targetid == 26 || targetid == 64 || targetid == 113
                || targetid == 27 || targetid == 64 || targetid == 115
                || targetid == 28 || targetid == 65 || targetid == 116
                || targetid == 30 || targetid == 66 || targetid == 117
                || targetid == 30 || targetid == 69 || targetid == 118
                || targetid == 31 || targetid == 70 || targetid == 119
                || targetid == 32 || targetid == 71 || targetid == 120
                || targetid == 32 || targetid == 72 || targetid == 122
                || targetid == 34 || targetid == 75 || targetid == 126
                || targetid == 36 || targetid == 76 || targetid == 127
                || targetid == 37 || targetid == 77 || targetid == 130
                || targetid == 38 || targetid == 78 || targetid == 131
                || targetid == 39 || targetid == 83 || targetid == 132
                || targetid == 39 || targetid == 85 || targetid == 137
                || targetid == 40 || targetid == 90 || targetid == 138
                || targetid == 44 || targetid == 92 || targetid == 139
                || targetid == 44 || targetid == 93 || targetid == 140
                || targetid == 46 || targetid == 94 || targetid == 141
                || targetid == 50 || targetid == 96 || targetid == 142
                || targetid == 143 || targetid == 68 || nonSolid.contains(targetid))) {
            loc.setY(loc.getY() - 1);
            targetid = w.getBlockAt(loc).getTypeId();
        }

        // Reset old lightsource if it exists
        try {
            // The old light is undone on every move, before the new target is checked, so the
            // light disappears as soon as the item rule stops matching. For a saved sign, the
            // block at the old location is cast to Sign; if it is no longer a sign the cast
            // throws, and the catch skips both the restore and the removal of the entry.
            if (previousLoc.containsKey(p)) {
                if(signData.containsKey(p)){
                    Sign s = signData.get(p);
                    Sign s2 = (Sign)w.getBlockAt(previousLoc.get(p)).getState();
                    p.sendBlockChange(previousLoc.get(p), previousBlock.get(p), previousBlockData.get(p));                                                        
                    for(int i=0;i<=3;i++) {
                        s2.setLine(i, s.getLine(i));
                        s2.update();
                    }
                    signData.remove(p);
                }else{
                    p.sendBlockChange(previousLoc.get(p), previousBlock.get(p), previousBlockData.get(p));                                            
                }
            }
        } catch (ClassCastException e) {
        }

        // An AIR or WATER target gets no new light; the old one has already been restored, so the
        // player sees none.
        if (w.getBlockAt(loc).getType() == Material.AIR || w.getBlockAt(loc).getType() == Material.WATER) {
        } else {
            // A sign-like target has its state saved here, before any glowstone is sent, so its
            // text can be put back later.
            if (w.getBlockAt(loc).getTypeId() == 323 || w.getBlockAt(loc).getTypeId() == 68 || w.getBlockAt(loc).getType() == Material.SIGN || w.getBlockAt(loc).getType() == Material.SIGN_POST) {
                Sign s = (Sign)w.getBlockAt(loc).getState();
                signData.put(p, s);
            }
            // A null anywhere in this block, such as a config list that is absent or an empty
            // slot, is caught and ends the method with no new light.
            try {
                if (mode.equalsIgnoreCase("hand")) {
                    int hand = p.getInventory().getItemInHand().getTypeId();
                    if (handid.contains(hand)) {
                        // The real type and data are stored before glowstone is sent, so the next
                        // restore shows the block as it was.
                        previousBlock.put(p, w.getBlockAt(loc).getTypeId());
                        previousBlockData.put(p, w.getBlockAt(loc).getData());
                        previousLoc.put(p, loc);
                        p.sendBlockChange(loc, Material.GLOWSTONE, (byte) 0);
                    }
                } else if (mode.equalsIgnoreCase("inventory")) {
                    PlayerInventory inv = p.getInventory();
                    // Each configured id found in the inventory repeats the same puts and send;
                    // the result is the same as for one match.
                    for (Object id : invid) {
                        Material m = Material.getMaterial((Integer) id);
                        if (inv.contains(m)) {
                            previousBlock.put(p, w.getBlockAt(loc).getTypeId());
                            previousBlockData.put(p, w.getBlockAt(loc).getData());
                            previousLoc.put(p, loc);
                            p.sendBlockChange(loc, Material.GLOWSTONE, (byte) 0);
                        }
                    }
                } else if (mode.equalsIgnoreCase("helmet")) {
                    int helm = p.getInventory().getHelmet().getTypeId();
                    if (helmid.contains(helm)) {
                        previousBlock.put(p, w.getBlockAt(loc).getTypeId());
                        previousBlockData.put(p, w.getBlockAt(loc).getData());
                        previousLoc.put(p, loc);
                        p.sendBlockChange(loc, Material.GLOWSTONE, (byte) 0);
                    }
                } else {
                    // Fallback rule: torch, glowstone, jack-o-lantern or id 138 in hand.
                    int hand = p.getInventory().getItemInHand().getTypeId();
                    if (hand == Material.TORCH.getId() || hand == Material.GLOWSTONE.getId() || hand == Material.JACK_O_LANTERN.getId() || hand == 138) { // 138 is the beacon id
                        previousBlock.put(p, w.getBlockAt(loc).getTypeId());
                        previousBlockData.put(p, w.getBlockAt(loc).getData());
                        previousLoc.put(p, loc);
                        p.sendBlockChange(loc, Material.GLOWSTONE, (byte) 0);
                    }
                }
            } catch (NullPointerException e) {
            }
        }
    }

    /**
     * Same steps as createLight, run only for NightLight.use holders; for other players nothing is
     * done, including restoring an earlier light.
     */
    private void createPermissableLight(Player p, Location loc, World w) {
        if (p.hasPermission("NightLight.use")) {
            // Move down past non-solid blocks
            int targetid = w.getBlockAt(loc).getTypeId();
            // Same downward search as in createLight, with the same built-in ids and the
            // configured nonSolid list.
            while (loc.getY() >= 0 && (targetid == 0 || targetid == 51 || targetid == 101
                    || targetid == 6 || targetid == 54 || targetid == 102
                    || targetid == 8 || targetid == 55 || targetid == 104
                    || targetid == 9 || targetid == 58 || targetid == 105
                    || targetid == 10 || targetid == 61 || targetid == 106
                    || targetid == 11 || targetid == 62 || targetid == 107
                    || targetid == 23 || targetid == 63 || targetid == 111
                    || targetid == 26 || targetid == 64 || targetid == 113
                    || targetid == 27 || targetid == 64 || targetid == 115
                    || targetid == 28 || targetid == 65 || targetid == 116
                    || targetid == 30 || targetid == 66 || targetid == 117
                    || targetid == 30 || targetid == 69 || targetid == 118
                    || targetid == 31 || targetid == 70 || targetid == 119
                    || targetid == 32 || targetid == 71 || targetid == 120
                    || targetid == 32 || targetid == 72 || targetid == 122
                    || targetid == 34 || targetid == 75 || targetid == 126
                    || targetid == 36 || targetid == 76 || targetid == 127
                    || targetid == 37 || targetid == 77 || targetid == 130
                    || targetid == 38 || targetid == 78 || targetid == 131
                    || targetid == 39 || targetid == 83 || targetid == 132
                    || targetid == 39 || targetid == 85 || targetid == 137
                    || targetid == 40 || targetid == 90 || targetid == 138
                    || targetid == 44 || targetid == 92 || targetid == 139
                    || targetid == 44 || targetid == 93 || targetid == 140
                    || targetid == 46 || targetid == 94 || targetid == 141
                    || targetid == 50 || targetid == 96 || targetid == 142
                    || targetid == 143 || targetid == 68 || nonSolid.contains(targetid))) {
                loc.setY(loc.getY() - 1);
                targetid = w.getBlockAt(loc).getTypeId();
            }

            // Reset old lightsource if it exists
            try {
                // Same restore of the old light, with the same sign handling and
                // ClassCastException catch.
                if (previousLoc.containsKey(p)) {
                    if(signData.containsKey(p)){
                        Sign s = signData.get(p);
                        Sign s2 = (Sign)w.getBlockAt(previousLoc.get(p)).getState();
                        p.sendBlockChange(previousLoc.get(p), previousBlock.get(p), previousBlockData.get(p));                                                        
                        for(int i=0;i<=3;i++) {
                            s2.setLine(i, s.getLine(i));
                            s2.update();
                        }
                        signData.remove(p);
                    }else{
                        p.sendBlockChange(previousLoc.get(p), previousBlock.get(p), previousBlockData.get(p));                                            
                    }
                }
            } catch (ClassCastException e) {
            }

            if (w.getBlockAt(loc).getType() == Material.AIR || w.getBlockAt(loc).getType() == Material.WATER) {
            } else {
                if (w.getBlockAt(loc).getTypeId() == 323 || w.getBlockAt(loc).getTypeId() == 68 || w.getBlockAt(loc).getType() == Material.SIGN || w.getBlockAt(loc).getType() == Material.SIGN_POST) {
                    Sign s = (Sign)w.getBlockAt(loc).getState();
                    signData.put(p, s);
                }
                // Same per-mode item rules as in createLight; a NullPointerException again means
                // no new light.
                try {
                    if (mode.equalsIgnoreCase("hand")) {
                        int hand = p.getInventory().getItemInHand().getTypeId();
                        if (handid.contains(hand)) {
                            previousBlock.put(p, w.getBlockAt(loc).getTypeId());
                            previousBlockData.put(p, w.getBlockAt(loc).getData());
                            previousLoc.put(p, loc);
                            p.sendBlockChange(loc, Material.GLOWSTONE, (byte) 0);
                        }
                    } else if (mode.equalsIgnoreCase("inventory")) {
                        PlayerInventory inv = p.getInventory();
                        for (Object id : invid) {
                            Material m = Material.getMaterial((Integer) id);
                            if (inv.contains(m)) {
                                previousBlock.put(p, w.getBlockAt(loc).getTypeId());
                                previousBlockData.put(p, w.getBlockAt(loc).getData());
                                previousLoc.put(p, loc);
                                p.sendBlockChange(loc, Material.GLOWSTONE, (byte) 0);
                            }
                        }
                    } else if (mode.equalsIgnoreCase("helmet")) {
                        int helm = p.getInventory().getHelmet().getTypeId();
                        if (helmid.contains(helm)) {
                            previousBlock.put(p, w.getBlockAt(loc).getTypeId());
                            previousBlockData.put(p, w.getBlockAt(loc).getData());
                            previousLoc.put(p, loc);
                            p.sendBlockChange(loc, Material.GLOWSTONE, (byte) 0);
                        }
                    } else {
                        int hand = p.getInventory().getItemInHand().getTypeId();
                        if (hand == Material.TORCH.getId() || hand == Material.GLOWSTONE.getId() || hand == Material.JACK_O_LANTERN.getId() || hand == 138) { // 138 is the beacon id
                            previousBlock.put(p, w.getBlockAt(loc).getTypeId());
                            previousBlockData.put(p, w.getBlockAt(loc).getData());
                            previousLoc.put(p, loc);
                            p.sendBlockChange(loc, Material.GLOWSTONE, (byte) 0);
                        }
                    }
                } catch (NullPointerException e) {
                }
            }
        }
    }

    /**
     * Loads configuration of plugin at <code>plugins/NightLight/config.yml</code>
     * as Bukkit <code>YamlConfiguration</code> object
     * @return <code>YamlConfiguration</code> representation of config file
     */
    private FileConfiguration getNightLightStorage() {
        // Does no caching: each call runs loadFile and parses the file from disk, so callers
        // always see its current contents.
        return YamlConfiguration.loadConfiguration(loadFile("config.yml"));
    }

    /**
     * Load file from config folder and generate a file from jar if it doesn't
     * exist in the config directory
     *
     * @param   fileName        file name
     * @return                  loaded file as <code>File</code>
     */
    private File loadFile(String fileName) {
        // Make configuration directory for the plugin if needed
        File NightLightDirectory = new File("plugins/NightLight/");
        // The path is relative to the process working directory, and mkdir creates only the last
        // folder, so it succeeds only if plugins already exists there.
        if (!NightLightDirectory.exists()) {
            NightLightDirectory.mkdir();
        }

        // Setup config file
        File config = new File("plugins/NightLight/" + fileName);
        if (!config.exists()) {
            // Copies the default from the plugin jar when no file exists on disk.
            // The file is opened before the resource is read. If the resource is missing, the
            // failure is caught after an empty file has been created.
            try (InputStream defaultFile = this.getClass().getClassLoader().getResourceAsStream(fileName);
                    BufferedWriter out = new BufferedWriter(new FileWriter("plugins/NightLight/" + fileName))) {
                // Copies one byte at a time while available() reports more data; each byte read as
                // 0 to 255 is written as that character through the writer.
                while (defaultFile.available() > 0) {
                    out.write(defaultFile.read());
                }
            } catch (Exception e) {
                // On failure the message goes to standard output and the File is still returned,
                // so callers read whatever the file holds, possibly nothing.
                System.out.println("Something went wrong while generating required files for NightLight: " + e.getMessage());
            }
            // A new File object for the same path is returned, now pointing at the file just
            // written.
            config = new File("plugins/NightLight/" + fileName);
        }
        return config;
    }
}
