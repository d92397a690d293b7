/*
 * Each test starts a new stub server with no config.yml on disk, in a world where x = 0 and x = 1
 * hold id 31 at y = 64 over id 1 at y = 63. It then loads the plug-in, joins players and moves
 * them. A move is handled while the player still stands at his old spot, so a light shows under
 * where he was. Lights are read from what each client was sent, not from the world. Each config
 * edit is made before the loadPlugin or command that must read it.
 */
package com.dravobex.nightlight;

import static org.bukkit.ChatColor.GREEN;
import static org.bukkit.ChatColor.WHITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs that both plug-ins offer, run through the stand-in server as it loads the plug-in from
 * its plugin.yml.
 */
public abstract class NightLightJobsTest {
    /**
     * Relative to the working folder; the first test checks that the plug-in writes this same path
     * on enable.
     */
    protected final File config = new File("plugins/NightLight/config.yml");
    protected final World world = new World();
    protected Server server;

    /** The command's alias in this plug-in. */
    protected abstract String alias();

    @Before
    public void startServer() {
        // Deleted before each test so that the next enable writes the default again.
        config.delete();
        server = new Server();
        // A light expected at y = 63 shows that id 31 at y = 64 is passed through and id 1 is not.
        column(0, 31, 1);
        column(1, 31, 1);
    }

    /** Sets the blocks at x from y = 64, under a player's feet, downwards. */
    protected void column(int x, int... ids) {
        // Index i counts down from y = 64, so column(0, 0, 50, 68, 31, 2, 1) fills y = 64 to 59
        // and puts id 2 at y = 60.
        for (int i = 0; i < ids.length; i++) {
            world.getBlockAt(x, 64 - i, 0).setTypeId(ids[i]);
        }
    }

    protected String defaultConfig() throws IOException {
        return new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Replaces one line of config.yml on disk, or of the default when there is none yet. */
    protected void editConfig(String line, String replacement) throws IOException {
        // Starting from the default when no file exists means an edit made before the first enable
        // still writes a complete config.
        String text = config.exists() ? Files.readString(config.toPath()) : defaultConfig();
        config.getParentFile().mkdirs();
        // String.replace changes every match and leaves the text as it is when the line is absent,
        // so a mistyped line edits nothing.
        Files.writeString(config.toPath(), text.replace(line, replacement));
    }

    protected void enable(String line, String replacement) throws Exception {
        // The edit comes first so that onEnable reads it.
        editConfig(line, replacement);
        server.loadPlugin();
    }

    /** A player at x = 0.5, who has NightLight.use. */
    protected Player join(String name, Material inHand) {
        Player player = server.addPlayer(name, new Location(world, 0.5, 65, 0.5));
        player.addPermission("NightLight.use");
        player.getInventory().setItemInHand(new ItemStack(inHand));
        return player;
    }

    protected void moveTo(Player player, double x) {
        // The stub fires the move event before teleporting, so moving from 0.5 to 1.5 lights under
        // x = 0.
        server.movePlayer(player, new Location(world, x, 65, 0.5));
    }

    protected String sent(Player player, int x, int y) {
        // Gives null when nothing was ever sent to that client for the block.
        return player.getSentBlock(new Location(world, x, y, 0));
    }

    protected static String modeLine(String mode) {
        return GREEN + "NightLight mode set to " + WHITE + mode + GREEN + ".";
    }

    private void assertOnlyFirstLit(Player lit, Player unlit) {
        moveTo(lit, 1.5);
        moveTo(unlit, 1.5);
        assertEquals("89:0", sent(lit, 0, 63));
        assertNull(sent(unlit, 0, 63));
    }

    /** A player lit at x = 0 who then stands on world glowstone at x = 1, after one who never had a light. */
    private Player litPlayerOnGlowstone() {
        // Alex joins first, so he is getOnlinePlayers().get(0), and his sign never gives him a
        // light.
        moveTo(join("Alex", Material.SIGN), 1.5);
        Player steve = join("Steve", Material.TORCH);
        moveTo(steve, 1.5);
        // Only the world changes here; Steve's client still shows his light at (0, 63).
        world.getBlockAt(1, 64, 0).setTypeId(89);
        return steve;
    }

    @Test
    public void enableWritesTheDefaultConfigOnlyWhenMissing() throws Exception {
        server.loadPlugin();
        assertEquals(defaultConfig(), Files.readString(config.toPath()));
        assertEquals(List.of(modeLine("hand")), server.getConsoleSender().getMessages());

        editConfig("mode: hand", "mode: helmet");
        // The file is already on disk now, so a new Server checks that enable reads it instead of
        // writing the default over it.
        Server restarted = new Server();
        restarted.loadPlugin();
        assertEquals(List.of(modeLine("helmet")), restarted.getConsoleSender().getMessages());
    }

    @Test
    public void handLightIsSentToThatClientAloneAndTheOldBlockSentBackFirst() throws Exception {
        server.loadPlugin();
        // Data 3 shows whether sending the block back restores its data byte as well as its id.
        world.getBlockAt(0, 63, 0).setData((byte) 3);
        Player steve = join("Steve", Material.TORCH);
        assertOnlyFirstLit(steve, join("Alex", Material.SIGN));
        assertEquals(1, world.getBlockAt(0, 63, 0).getTypeId());

        // Going from 1.5 to 1.8 leaves x = 0 for x = 1: (0, 63) is sent back as 1:3 and the light
        // moves to (1, 63).
        moveTo(steve, 1.8);
        assertEquals("1:3", sent(steve, 0, 63));
        assertEquals("89:0", sent(steve, 1, 63));
        moveTo(steve, 1.9);
        assertEquals("89:0", sent(steve, 1, 63));
    }

    @Test
    public void lightLandsOnTheFirstBlockThatIsNotPassedThrough() throws Exception {
        column(0, 0, 50, 68, 31, 2, 1);
        server.loadPlugin();
        Player steve = join("Steve", Material.TORCH);
        moveTo(steve, 1.5);
        assertEquals("89:0", sent(steve, 0, 60));
    }

    /**
     * The timeout fails the test if looking down through the empty column at x = 2 never stops.
     */
    @Test(timeout = 10000)
    public void moveOverTheVoidEndsWithNoLight() throws Exception {
        server.loadPlugin();
        Player steve = join("Steve", Material.TORCH);
        moveTo(steve, 2.5);
        // This move starts at x = 2, where every block is air: the light at (0, 63) is sent back
        // and no new one is sent.
        moveTo(steve, 2.5);
        assertEquals("1:0", sent(steve, 0, 63));
        assertNull(sent(steve, 2, -1));

        editConfig("permissions: false", "permissions: true");
        server.dispatchCommand(steve, alias());
        moveTo(steve, 2.5);
    }

    @Test
    public void inventoryModeLightsForAListedItemAnywhereInTheInventory() throws Exception {
        enable("mode: hand", "mode: inventory");
        Player steve = join("Steve", Material.SIGN);
        // Beacon, id 138, is in the default applicableInvIds [50, 89, 91, 138].
        steve.getInventory().addItem(new ItemStack(Material.BEACON));
        assertOnlyFirstLit(steve, join("Alex", Material.SIGN));
    }

    @Test
    public void helmetModeLightsForAListedHelmetAndNotForAnEmptySlot() throws Exception {
        enable("mode: hand", "mode: helmet");
        Player steve = join("Steve", Material.SIGN);
        steve.getInventory().setHelmet(new ItemStack(Material.JACK_O_LANTERN));
        // Alex's torch in hand does not count in helmet mode, and his helmet slot stays null.
        assertOnlyFirstLit(steve, join("Alex", Material.TORCH));
    }

    @Test
    public void anyOtherModeLightsForTheBuiltInItemsInHand() throws Exception {
        // An unknown mode such as lamp falls back to the item in hand, where glowstone, id 89,
        // gives a light.
        enable("mode: hand", "mode: lamp");
        assertOnlyFirstLit(join("Steve", Material.GLOWSTONE), join("Alex", Material.SIGN));
    }

    @Test
    public void withPermissionsOnlyPlayersWhoHaveNightLightUseAreLitAndSentBack() throws Exception {
        server.loadPlugin();
        Player alex = server.addPlayer("Alex", new Location(world, 1.5, 65, 0.5));
        alex.getInventory().setItemInHand(new ItemStack(Material.TORCH));
        // Alex lacks NightLight.use, but with permissions still off this move lights him at (1,
        // 63).
        moveTo(alex, 0.5);
        editConfig("permissions: false", "permissions: true");
        server.dispatchCommand(alex, alias());
        Player steve = join("Steve", Material.TORCH);
        assertOnlyFirstLit(steve, alex);

        server.shutdown();
        // Shutdown sends back only Steve's light; Alex's client still shows the light he got
        // before permissions were on.
        assertEquals("1:0", sent(steve, 0, 63));
        assertEquals("89:0", sent(alex, 1, 63));
    }

    @Test
    public void cancelledMoveGivesNoLight() throws Exception {
        server.loadPlugin();
        PlayerMoveEvent move = new PlayerMoveEvent(join("Steve", Material.TORCH));
        // The stub hands a cancelled event to a handler unless its ignoreCancelled is set, so the
        // plug-in must skip it itself.
        move.setCancelled(true);
        server.getPluginManager().callEvent(move);
        assertNull(sent(move.getPlayer(), 0, 63));
    }

    @Test
    public void commandByNameAndAliasReadsTheConfigAgainAndShowsIt() throws Exception {
        server.loadPlugin();
        Player steve = join("Steve", Material.SIGN);
        steve.getInventory().addItem(new ItemStack(Material.JACK_O_LANTERN));
        server.dispatchCommand(steve, "NightLight");
        assertTrue(steve.getMessages().contains(modeLine("hand")));

        editConfig("mode: hand", "mode: inventory");
        // Steve holds only a sign, so after the command reads the file again, his light comes from
        // the jack o'lantern, id 91, in his contents.
        editConfig("applicableInvIds: [50, 89, 91, 138]", "applicableInvIds: [91]");
        server.dispatchCommand(steve, alias());
        assertTrue(steve.getMessages().contains(modeLine("inventory")));
        assertTrue(steve.getMessages().stream().anyMatch(m -> m.contains("91") && !m.contains("50") && m.endsWith("in inventory")));
        moveTo(steve, 1.5);
        assertEquals("89:0", sent(steve, 0, 63));
    }

    @Test
    public void commandWithAnArgumentShowsTheUsage() throws Exception {
        server.loadPlugin();
        Player steve = join("Steve", Material.TORCH);
        // Any word after the command makes the plug-in return false, and the usage, with the alias
        // in it, must be the only message.
        server.dispatchCommand(steve, alias() + " reload");
        assertEquals(List.of("/" + alias()), steve.getMessages());
    }

    @Test
    public void quitSendsTheLightBackAndLeavesWorldGlowstone() throws Exception {
        server.loadPlugin();
        Player steve = litPlayerOnGlowstone();
        server.quit(server.getOnlinePlayers().get(0));
        server.quit(steve);
        // Quitting restores Steve's client but leaves glowstone that is really in the world.
        assertEquals(89, world.getBlockAt(1, 64, 0).getTypeId());
        assertEquals("1:0", sent(steve, 0, 63));
    }

    @Test
    public void disableSendsLightsBackAndLeavesWorldGlowstone() throws Exception {
        server.loadPlugin();
        Player steve = litPlayerOnGlowstone();
        server.shutdown();
        assertEquals(89, world.getBlockAt(1, 64, 0).getTypeId());
        assertEquals("1:0", sent(steve, 0, 63));
    }
}
