// Stand-in for the Bukkit server API, not the real server: only what the NightLight plug-ins call.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/** Runs in the working folder: loads the plug-in that plugin.yml names, and hands it events and commands. */
public class Server {
    private final CommandSender console = new CommandSender("console");
    private final PluginManager pluginManager = new PluginManager();
    private final List<Player> players = new ArrayList<Player>();
    private final Map<String, Command> commands = new HashMap<String, Command>();
    private JavaPlugin plugin;

    public Server() {
        new File("plugins").mkdirs();
        Bukkit.setServer(this);
    }

    /** Creates the class that plugin.yml on the classpath names as main, registers its commands and enables it. */
    @SuppressWarnings("unchecked")
    public void loadPlugin() throws Exception {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
        for (Map.Entry<String, Map<String, Object>> entry : declared.entrySet()) {
            Command command = new Command((String) entry.getValue().get("usage"));
            commands.put(entry.getKey().toLowerCase(), command);
            for (Object alias : (List<Object>) entry.getValue().getOrDefault("aliases", List.of())) {
                commands.put(alias.toString().toLowerCase(), command);
            }
        }
        plugin.onEnable();
    }

    public void shutdown() {
        plugin.onDisable();
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public List<Player> getOnlinePlayers() {
        return players;
    }

    public Player addPlayer(String name, Location at) {
        Player player = new Player(name, at);
        players.add(player);
        return player;
    }

    /** The move event comes while the player still stands where he was. */
    public void movePlayer(Player player, Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(player);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            player.teleport(to);
        }
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player);
    }

    /** Runs a command line without its slash; when the plug-in returns false, the sender gets the usage. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.split(" ");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            return false;
        }
        if (!plugin.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(command.getUsage().replace("<command>", words[0]));
        }
        return true;
    }
}
