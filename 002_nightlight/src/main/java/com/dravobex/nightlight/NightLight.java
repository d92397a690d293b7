/*
 * Shows each player a fake glowstone block at the first block beneath him that the downward search
 * stops on, while he carries a configured light item. It puts the real block back on his client
 * when the light moves, when he quits or when the plugin is disabled. onPlayerMove hands each move
 * to createLight or createPermissableLight, depending on the permissions setting. Both walk down
 * to the target block, restore the last fake block and then place a new one if the mode's item
 * test passes. The static maps hold, per player, where his fake block is and what really stands
 * there, and every restore reads from them.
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

public class NightLight extends JavaPlugin implements Listener
{
	/**
	 * Item ids from applicableHandIds; in hand mode the held item's numeric id is looked up in
	 * this list, so entries need to be integers to match.
	 */
	private List<?> handid;
	/**
	 * Ids from applicableInvIds; inventory mode casts each entry to Integer, so a non-integer
	 * entry throws ClassCastException out of the move handler.
	 */
	private List<?> invid;
	/**
	 * Ids from applicableHelmIds, tested against the helmet's numeric id in helmet mode.
	 */
	private List<?> helmid;
	/**
	 * These maps are static and keyed by Player. A player's entries are removed when he quits.
	 */
	private static HashMap<Player, Location> previousLoc = new HashMap<Player, Location>();
	/**
	 * Real block id at the player's previousLoc, sent back to his client when his fake block is
	 * replaced or cleared.
	 */
	private static HashMap<Player, Integer> previousBlock = new HashMap<Player, Integer>();
	/**
	 * Real data byte at previousLoc, sent together with previousBlock in every restore.
	 */
	private static HashMap<Player, Byte> previousBlockData = new HashMap<Player, Byte>();
	/**
	 * Sign state saved when the fake block is placed over a sign, so its four lines can be written
	 * back after the block is restored.
	 */
	private static HashMap<Player, Sign> signData = new HashMap<Player, Sign>();
	/**
	 * Chooses the item test that decides whether a light is shown: "hand", "inventory" or
	 * "helmet", matched ignoring case; any other value uses the fixed torch, glowstone,
	 * jack-o-lantern or 138 in hand test.
	 */
	private String mode;
	/**
	 * When true, only players with NightLight.use get lights and only they are restored on
	 * disable.
	 */
	private boolean usePerms;

	@Override
	public void onEnable ()
    {
		// Called first so config.yml exists on disk before the settings below are read from it.
		loadFile("config.yml");
		// This class is its own listener, so onPlayerMove and onPlayerQuit are registered here.
		this.getServer().getPluginManager().registerEvents(this, this);
		usePerms = getNightLightStorage().getBoolean("permissions");
		mode = getNightLightStorage().getString("mode");
		handid = getNightLightStorage().getList("applicableHandIds");
		invid = getNightLightStorage().getList("applicableInvIds");
		helmid = getNightLightStorage().getList("applicableHelmIds");
        Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN+"NightLight mode set to " + ChatColor.WHITE + mode.toString() + ChatColor.GREEN + ".");
    }

    @Override
    public void onDisable()
    {
        // Each player's client is sent back the real block where his last light was.
        for (Player p : Bukkit.getServer().getOnlinePlayers())
        {
            // Matches createPermissableLight, which gives lights only to holders of NightLight.use
            // when permissions are on.
            if(usePerms)
            {
                if (p.hasPermission("NightLight.use"))
                {
                    if (previousLoc.containsKey(p)) p.sendBlockChange(previousLoc.get(p), previousBlock.get(p), previousBlockData.get(p));
                }
            }
            else
            {
                if (previousLoc.containsKey(p)) p.sendBlockChange(previousLoc.get(p), previousBlock.get(p), previousBlockData.get(p));
            }
        }
    }

    @Override
	public boolean onCommand(CommandSender sender, Command c, String label, String[] args)
    {
		// Both labels are accepted; with any arguments the method returns false, which lets Bukkit
		// show the command's usage.
		if ((label.equalsIgnoreCase("NightLight") || label.equalsIgnoreCase("nv")) && args.length == 0)
        {
			// Re-reads every setting from disk, so edits to config.yml made while the server runs
			// take effect for later moves once this command is run.
			usePerms = getNightLightStorage().getBoolean("permissions");
			mode = getNightLightStorage().getString("mode");
			handid = getNightLightStorage().getList("applicableHandIds");
			invid = getNightLightStorage().getList("applicableInvIds");
			helmid = getNightLightStorage().getList("applicableHelmIds");
			String applicableString = "error";
			if (mode.equalsIgnoreCase("hand"))
			{
				// Builds "(id,id," and then cuts the trailing comma: for handid [50, 89] the text
				// becomes "(50,89" and then "(50,89) in hand", while an empty list gives "() in
				// hand".
				StringBuilder builder = new StringBuilder("(");
				for (Object aValue: handid)
				{
					builder.append(aValue).append(",");
				}
				// The size check keeps an empty list from deleting the opening parenthesis instead
				// of a comma.
				if (handid.size()>0) builder.deleteCharAt(builder.length() -1);
				builder.append(")"+" "+ChatColor.GREEN+"in hand");
				applicableString = builder.toString();
			}
			else if (mode.equalsIgnoreCase("inventory"))
			{
				StringBuilder builder = new StringBuilder("(");
				for (Object aValue: invid)
				{
					builder.append(aValue).append(",");
				}
				if (invid.size()>0) builder.deleteCharAt(builder.length() -1);
				builder.append(")"+" "+ChatColor.GREEN+"in inventory");
				applicableString = builder.toString();
			}
			else if (mode.equalsIgnoreCase("helmet"))
			{
				StringBuilder builder = new StringBuilder("(");
				for (Object aValue: helmid)
				{
					builder.append(aValue).append(",");
				}
				if (helmid.size()>0) builder.deleteCharAt(builder.length() -1);
				builder.append(")"+" "+ChatColor.GREEN+"in helmet slot");
				applicableString = builder.toString();
			}
			else
			{
				// Lists the same ids as the fallback test in createLight, which lights for torch,
				// glowstone, jack-o-lantern or 138 in hand.
				applicableString= " (50,89,91,138) "+ChatColor.GREEN+"in hand";
			}
			sender.sendMessage(ChatColor.GREEN+"<____________________< NightLight >____________________>");
			sender.sendMessage(" ");
			sender.sendMessage(ChatColor.GREEN+"NightLight mode set to " + ChatColor.WHITE + mode.toString() + ChatColor.GREEN + ".");
			sender.sendMessage(ChatColor.GREEN+"Applicable ids "+ChatColor.WHITE+applicableString);
			sender.sendMessage(" ");
		}
		else
        {
			return false;
		}
		return true;
	}

	/**
	 * Sends a quitting player who has NightLight.use the real block where his last light was,
	 * whatever usePerms says, and removes every quitting player's entries.
	 */
	@SuppressWarnings("unchecked")
	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent evt)
    {
			Player p = evt.getPlayer();
            if (p.hasPermission("NightLight.use"))
            {
                if (previousLoc.containsKey(p)) p.sendBlockChange(previousLoc.get(p), previousBlock.get(p), previousBlockData.get(p));
            }
            previousLoc.remove(p);
            previousBlock.remove(p);
            previousBlockData.remove(p);
            signData.remove(p);
	}

	@SuppressWarnings("unchecked")
	@EventHandler(priority=EventPriority.NORMAL, ignoreCancelled=true)
	public void onPlayerMove(PlayerMoveEvent evt)
    {
			Player p = evt.getPlayer();
			Location loc = evt.getPlayer().getLocation();
			World w = loc.getWorld();
			// Moves the location one block down so the search starts under the feet: a player
			// standing at y 64.0 starts the search at y 63.0.
			loc.setY(loc.getY()-1);
			if(!usePerms)
			{
				createLight(p, loc, w);
			}
			else
			{
				createPermissableLight(p, loc, w);
			}
		}

    /**
     * Walks down to the target block, sends the player the real block at his last light, then
     * records and fakes the new block if the mode's item test passes.
     */
    @SuppressWarnings("unchecked")
    private void createLight(Player p, Location loc, World w)
    {
        int targetid = w.getBlockAt(loc).getTypeId();
        // Walks down from the block under the feet while the id is in this list, so the light
        // lands on the first block whose id is not listed. Each listed id is skipped, down to y 0.
        while (loc.getY() >= 0 && (targetid == 0 || targetid == 51|| targetid == 101|| targetid == 6|| targetid == 54|| targetid == 102|| targetid == 8|| targetid == 55|| targetid == 104|| targetid == 9|| targetid == 58|| targetid == 105|| targetid == 10|| targetid == 61|| targetid == 106|| targetid == 11|| targetid == 62|| targetid == 107|| targetid == 23|| targetid == 63|| targetid == 111|| targetid == 26|| targetid == 64|| targetid == 113|| targetid == 27|| targetid == 64|| targetid == 115|| targetid == 28|| targetid == 65|| targetid == 116|| targetid == 30|| targetid == 66|| targetid == 117|| targetid == 30|| targetid == 69|| targetid == 118|| targetid == 31|| targetid == 70|| targetid == 119|| targetid == 32|| targetid == 71|| targetid == 120|| targetid == 32|| targetid == 72|| targetid == 122|| targetid == 34|| targetid == 75|| targetid == 126|| targetid == 36|| targetid == 76|| targetid == 127|| targetid == 37|| targetid == 77|| targetid == 130|| targetid == 38|| targetid == 78|| targetid == 131|| targetid == 39|| targetid == 83|| targetid == 132|| targetid == 39|| targetid == 85|| targetid == 137|| targetid == 40|| targetid == 90|| targetid == 138|| targetid == 44|| targetid == 92|| targetid == 139|| targetid == 44|| targetid == 93|| targetid == 140|| targetid == 46|| targetid == 94|| targetid == 141|| targetid == 50|| targetid == 96|| targetid == 142|| targetid == 143|| targetid == 68))
        {
            // The loc passed in is the object lowered here, and that same object is stored in
            // previousLoc below.
            loc.setY(loc.getY()-1);
            targetid = w.getBlockAt(loc).getTypeId();
        }
        try
        {
            // The old fake block is restored on every call, before the new target is checked, so
            // the light vanishes when the player stops carrying the item or the new target is
            // refused.
            if (previousLoc.containsKey(p))
            {
                if (signData.containsKey(p))
                {
                    Sign oldSign = signData.get(p);
                    // The sign is read from the world at the old location; if that block is not a
                    // sign the cast throws ClassCastException, which is caught and ignored below.
                    Sign newSign = (Sign) w.getBlockAt(previousLoc.get(p)).getState();
                    p.sendBlockChange(previousLoc.get(p), previousBlock.get(p), previousBlockData.get(p));
                    for (int i = 0; i <= 3; i++)
                    {
                        newSign.setLine(i, oldSign.getLine(i));
                        newSign.update();
                    }
                    // Cleared so the next restore takes the plain branch unless a new sign is
                    // saved in between.
                    signData.remove(p);
                }
                else
                {
                    p.sendBlockChange(previousLoc.get(p), previousBlock.get(p), previousBlockData.get(p));
                }
            }
        }
        catch (ClassCastException x)
        {
            // Ignored
        }
        // Air is on the walk-down list, so the walk only ends on air after y falls below 0; this
        // test places no light then, nor on water.
        if (w.getBlockAt(loc).getType() != Material.AIR && w.getBlockAt(loc).getType() != Material.WATER)
        {
            // Sign targets, matched by the ids 323 and 68 or by the two sign materials, have their
            // state saved before the fake block covers them.
            if (w.getBlockAt(loc).getTypeId() == 323 || w.getBlockAt(loc).getTypeId() == 68 || w.getBlockAt(loc).getType() == Material.SIGN || w.getBlockAt(loc).getType() == Material.SIGN_POST)
            {
                signData.put(p, (Sign) w.getBlockAt(loc).getState());
            }
            // A NullPointerException from the lookups below, such as an empty helmet slot
            // returning null, is caught and no light is placed on this move.
            try
            {
                // Each mode stores the real id, data and location before sending glowstone, so the
                // next restore has all three values it needs.
                if (mode.equalsIgnoreCase("hand"))
                {
                    int hand = p.getInventory().getItemInHand().getTypeId();
                    if(handid.contains(hand))
                    {
                        previousBlock.put(p, w.getBlockAt(loc).getTypeId());
                        previousBlockData.put(p, w.getBlockAt(loc).getData());
                        previousLoc.put(p, loc);
                        p.sendBlockChange(loc, Material.GLOWSTONE, (byte) 0);
                    }
                }
                else if (mode.equalsIgnoreCase("inventory"))
                {
                    PlayerInventory inv = p.getInventory();
                    // Each listed id found in the inventory repeats the same puts and block change
                    // for the same loc, so one match or several end in the same state.
                    for (Object id : invid)
                    {
                        Material m = Material.getMaterial((Integer) id);
                        if(inv.contains(m))
                        {
                            previousBlock.put(p, w.getBlockAt(loc).getTypeId());
                            previousBlockData.put(p, w.getBlockAt(loc).getData());
                            previousLoc.put(p, loc);
                            p.sendBlockChange(loc, Material.GLOWSTONE, (byte) 0);
                        }
                    }
                }
                else if (mode.equalsIgnoreCase("helmet"))
                {
                    int helm = p.getInventory().getHelmet().getTypeId();
                    if(helmid.contains(helm))
                    {
                        previousBlock.put(p, w.getBlockAt(loc).getTypeId());
                        previousBlockData.put(p, w.getBlockAt(loc).getData());
                        previousLoc.put(p, loc);
                        p.sendBlockChange(loc, Material.GLOWSTONE, (byte) 0);
                    }
                }
                else
                {
                    // Fallback test for any mode value that is not one of the three above.
                    int hand = p.getInventory().getItemInHand().getTypeId();
                    if(hand == Material.TORCH.getId() || hand == Material.GLOWSTONE.getId() || hand == Material.JACK_O_LANTERN.getId() || hand == 138)
                    {
                        previousBlock.put(p, w.getBlockAt(loc).getTypeId());
                        previousBlockData.put(p, w.getBlockAt(loc).getData());
                        previousLoc.put(p, loc);
                        p.sendBlockChange(loc, Material.GLOWSTONE, (byte) 0);
                    }
                }
            }
            catch (NullPointerException nop)
            {

            }
        }
    }

	/**
	 * Runs the same steps as createLight, but only for players with NightLight.use; players
	 * without it get no light and no entries in the maps.
	 */
	@SuppressWarnings("unchecked")
	private void createPermissableLight(Player p, Location loc, World w)
	{
		if (p.hasPermission("NightLight.use"))
		{
			int targetid = w.getBlockAt(loc).getTypeId();
			// Same walk-down list as createLight: each listed id is passed over until a block not
			// on it is found or y drops below 0.
			while (loc.getY() >= 0 && (targetid == 0 || targetid == 51|| targetid == 101|| targetid == 6|| targetid == 54|| targetid == 102|| targetid == 8|| targetid == 55|| targetid == 104|| targetid == 9|| targetid == 58|| targetid == 105|| targetid == 10|| targetid == 61|| targetid == 106|| targetid == 11|| targetid == 62|| targetid == 107|| targetid == 23|| targetid == 63|| targetid == 111|| targetid == 26|| targetid == 64|| targetid == 113|| targetid == 27|| targetid == 64|| targetid == 115|| targetid == 28|| targetid == 65|| targetid == 116|| targetid == 30|| targetid == 66|| targetid == 117|| targetid == 30|| targetid == 69|| targetid == 118|| targetid == 31|| targetid == 70|| targetid == 119|| targetid == 32|| targetid == 71|| targetid == 120|| targetid == 32|| targetid == 72|| targetid == 122|| targetid == 34|| targetid == 75|| targetid == 126|| targetid == 36|| targetid == 76|| targetid == 127|| targetid == 37|| targetid == 77|| targetid == 130|| targetid == 38|| targetid == 78|| targetid == 131|| targetid == 39|| targetid == 83|| targetid == 132|| targetid == 39|| targetid == 85|| targetid == 137|| targetid == 40|| targetid == 90|| targetid == 138|| targetid == 44|| targetid == 92|| targetid == 139|| targetid == 44|| targetid == 93|| targetid == 140|| targetid == 46|| targetid == 94|| targetid == 141|| targetid == 50|| targetid == 96|| targetid == 142|| targetid == 143|| targetid == 68))
			{
				loc.setY(loc.getY()-1);
				targetid = w.getBlockAt(loc).getTypeId();
			}
			try
			{
				// Restore, sign handling and re-lighting proceed exactly as in createLight.
				if (previousLoc.containsKey(p))
				{
					if(signData.containsKey(p))
					{
						Sign oldSign = signData.get(p);
						Sign newSign = (Sign) w.getBlockAt(previousLoc.get(p)).getState();
						p.sendBlockChange(previousLoc.get(p), previousBlock.get(p), previousBlockData.get(p));
						for (int i = 0; i <= 3; i++)
						{
							newSign.setLine(i, oldSign.getLine(i));
							newSign.update();
						}
						signData.remove(p);
					}
					else
					{
						p.sendBlockChange(previousLoc.get(p), previousBlock.get(p), previousBlockData.get(p));
					}

				}
			} catch (ClassCastException x)
			{
				// Ignored
			}
			if (w.getBlockAt(loc).getType() != Material.AIR && w.getBlockAt(loc).getType() != Material.WATER)
			{
				if (w.getBlockAt(loc).getTypeId() == 323 || w.getBlockAt(loc).getTypeId() == 68 || w.getBlockAt(loc).getType() == Material.SIGN || w.getBlockAt(loc).getType() == Material.SIGN_POST)
				{
					signData.put(p, (Sign) w.getBlockAt(loc).getState());
				}

				try
				{
					if (mode.equalsIgnoreCase("hand"))
					{
						int hand = p.getInventory().getItemInHand().getTypeId();
						if(handid.contains(hand))
						{
							previousBlock.put(p, w.getBlockAt(loc).getTypeId());
							previousBlockData.put(p, w.getBlockAt(loc).getData());
							previousLoc.put(p, loc);
							p.sendBlockChange(loc, Material.GLOWSTONE, (byte) 0);
						}
					}
					else if (mode.equalsIgnoreCase("inventory"))
					{
						PlayerInventory inv = p.getInventory();
						for (Object id : invid)
						{
							Material m = Material.getMaterial((Integer) id);
							if(inv.contains(m))
							{
								previousBlock.put(p, w.getBlockAt(loc).getTypeId());
								previousBlockData.put(p, w.getBlockAt(loc).getData());
								previousLoc.put(p, loc);
								p.sendBlockChange(loc, Material.GLOWSTONE, (byte) 0);
							}
						}
					}
					else if (mode.equalsIgnoreCase("helmet"))
					{
						int helm = p.getInventory().getHelmet().getTypeId();
						if(helmid.contains(helm))
						{
							previousBlock.put(p, w.getBlockAt(loc).getTypeId());
							previousBlockData.put(p, w.getBlockAt(loc).getData());
							previousLoc.put(p, loc);
							p.sendBlockChange(loc, Material.GLOWSTONE, (byte) 0);
						}
					}
					else
					{
						int hand = p.getInventory().getItemInHand().getTypeId();
						if(hand == Material.TORCH.getId() || hand == Material.GLOWSTONE.getId() || hand == Material.JACK_O_LANTERN.getId() || hand == 138)
						{
							previousBlock.put(p, w.getBlockAt(loc).getTypeId());
							previousBlockData.put(p, w.getBlockAt(loc).getData());
							previousLoc.put(p, loc);
							p.sendBlockChange(loc, Material.GLOWSTONE, (byte) 0);
						}
					}
				}
				catch (NullPointerException nop)
				{

				}
			}
		}
	}


	/**
	 * Parses config.yml anew on each call, so every setting read in onEnable and onCommand goes to
	 * disk again.
	 */
	private FileConfiguration getNightLightStorage()
	{
		return YamlConfiguration.loadConfiguration(loadFile("config.yml"));
	}

	/**
	 * Returns plugins/NightLight/fileName, relative to the server's working directory, first
	 * creating the folder and copying the same-named bundled resource if the file is missing.
	 */
	private File loadFile(String fileName)
	{
		File NightLightDirectory = new File("plugins/NightLight/");
		if (!NightLightDirectory.exists()) NightLightDirectory.mkdir();
		File config = new File("plugins/NightLight/" + fileName);
		if (!config.exists())
		{
			try (InputStream defaultFile = this.getClass().getClassLoader().getResourceAsStream(fileName);
					BufferedWriter out = new BufferedWriter(new FileWriter("plugins/NightLight/" + fileName)))
            {
                // Copies one byte at a time while available() reports bytes left; each byte is
                // written as a char through FileWriter's charset.
                while (defaultFile.available() > 0)
                {
                    out.write(defaultFile.read());
                }
            } catch (Exception e)
			{
				// Any failure is printed to standard output and not rethrown; the File is returned
				// either way.
				System.out.println("Something went wrong while generating required files for NightLight: " + e.getMessage());

			}
			config = new File("plugins/NightLight/" + fileName);
		}
		return config;
	}
}
