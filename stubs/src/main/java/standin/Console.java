/*
 * The start of the stand-in server: loads the stand-in LuckPerms, Essentials and PlaceholderAPI
 * plug-ins and the plug-in jars named on the command line, enables them, then runs one console
 * line per tick on the server thread (20 ticks a second) until "stop" or the end of input. The
 * lines are listed in the README; a line that is none of them is a console command.
 */
package standin;

import com.destroystokyo.paper.event.brigadier.AsyncPlayerSendSuggestionsEvent;
import com.destroystokyo.paper.event.player.PlayerPickupExperienceEvent;
import com.destroystokyo.paper.event.server.PaperServerListPingEvent;

import io.papermc.paper.event.entity.EntityCollideWithEntityEvent;
import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.ShulkerBox;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerAttemptPickupItemEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.world.GenericGameEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.LootTable;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class Console {
    private Console() {
    }

    /** Builds the server in a working folder and enables the stand-in plug-ins and the given plug-in jars or class folders. */
    public static Server start(Path workFolder, PrintStream out, List<Path> pluginSources) throws Exception {
        Server server = new Server(workFolder, out);
        for (String name : List.of("LuckPerms", "Essentials", "PlaceholderAPI")) {
            server.getPluginManager().loadPlugin(Console.class.getResource("/standin/" + name + ".yml"), Console.class.getClassLoader());
        }
        // Each plug-in's loader asks the loaders of the plug-ins named before it, so a plug-in sees its
        // dependencies' classes; resources such as config.yml come from its own jar first.
        ClassLoader parent = Console.class.getClassLoader();
        for (Path source : pluginSources) {
            URLClassLoader loader = new URLClassLoader(new URL[]{source.toUri().toURL()}, parent) {
                @Override
                public URL getResource(String name) {
                    URL own = findResource(name);
                    return own != null ? own : super.getResource(name);
                }
            };
            server.getPluginManager().loadPlugin(loader.findResource("plugin.yml"), loader);
            parent = loader;
        }
        server.getPluginManager().enablePlugins();
        server.loadCommandAliases();
        return server;
    }

    public static void main(String[] args) throws Exception {
        Server server = start(Path.of("").toAbsolutePath(), System.out, Arrays.stream(args).map(Path::of).toList());
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = input.readLine(); line != null; line = input.readLine()) lines.add(line);
            } catch (java.io.IOException ignored) {
                // The end of input stops the server like "stop".
            }
            lines.add("stop");
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            Thread.sleep(50);
            server.tick();
            // Takes at most one queued line per tick, while a dedicated Minecraft server runs
            // every pending console command on each tick.
            String line = lines.poll();
            if (line == null || line.isBlank() || line.strip().startsWith("#")) continue;
            if (line.strip().equals("stop")) break;
            server.print("> " + line.strip());
            // Trailing spaces stay: "tab Alex /vanish " asks for the next argument.
            run(server, line.stripLeading());
        }
        server.getPluginManager().disablePlugins();
    }

    /** Runs one console line on the server thread. */
    public static void run(Server server, String line) throws InterruptedException {
        String[] words = line.split("\\s+");
        String rest = words.length > 2 ? line.split("\\s+", 3)[2] : "";
        switch (words[0]) {
            case "join" -> {
                if (server.getPlayerExact(words[1]) == null) server.join(words[1]);
                else server.print(words[1] + " is already online");
            }
            case "tick" -> {
                for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) {
                    Thread.sleep(50);
                    server.tick();
                }
            }
            case "ping" -> {
                PaperServerListPingEvent ping = server.ping();
                server.print("[ping] " + (ping.isCancelled() ? "no answer" : ping.getNumPlayers() + " online: "
                        + String.join(", ", ping.getListedPlayers().stream().map(PaperServerListPingEvent.ListedPlayerInfo::name).toList())));
            }
            case "quit", "as", "tab", "commands", "sees", "do" -> {
                CommandSender sender = words[0].equals("tab") && words[1].equalsIgnoreCase("console") ? server.getConsoleSender() : server.getPlayerExact(words[1]);
                if (sender == null) { server.print("No player " + words[1] + " is online"); return; }
                switch (words[0]) {
                    case "quit" -> server.quit((Player) sender);
                    case "as" -> { if (rest.startsWith("/")) server.playerCommand((Player) sender, rest); else server.chat((Player) sender, rest); }
                    case "tab" -> server.print("[" + sender.getName() + " completions] " + server.tabComplete(sender, line.split("\\s", 3)[2]));
                    case "commands" -> server.print("[" + sender.getName() + " command list] " + ((Player) sender).getSentCommands());
                    case "sees" -> server.print("[" + sender.getName() + " sees] " + server.getOnlinePlayers().stream()
                            .filter(((Player) sender)::canSee).map(Player::getName).toList());
                    default -> act(server, (Player) sender, words.length > 2 ? words[2].toLowerCase(Locale.ROOT) : "", words.length > 3 ? words[3] : null);
                }
            }
            default -> server.consoleCommand(line);
        }
    }

    /** Fires an event and prints whether it went through. */
    private static boolean fire(Server server, Player player, String what, Event event) {
        server.getPluginManager().callEvent(event);
        boolean cancelled = event instanceof Cancellable cancellable && cancellable.isCancelled();
        server.print("[" + player.getName() + " " + what + "] " + (cancelled ? "cancelled" : "allowed"));
        return !cancelled;
    }

    /** The entity a player acts on: a player by name, else a new mob or entity of that name. */
    private static Entity entity(Server server, String name) {
        Player player = name == null ? null : server.getPlayerExact(name);
        return player != null ? player : new Mob(server, name == null ? "zombie" : name);
    }

    private static void act(Server server, Player player, String action, String argument) {
        switch (action) {
            case "break" -> fire(server, player, action, new BlockBreakEvent(player));
            case "place" -> fire(server, player, action, new BlockPlaceEvent(player));
            case "fill" -> fire(server, player, "bucket fill", new PlayerBucketFillEvent(player));
            case "empty" -> fire(server, player, "bucket empty", new PlayerBucketEmptyEvent(player));
            case "drop" -> fire(server, player, action, new PlayerDropItemEvent(player));
            case "pickup" -> {
                fire(server, player, "pickup attempt", new PlayerAttemptPickupItemEvent(player));
                fire(server, player, action, new EntityPickupItemEvent(player));
            }
            case "xp" -> fire(server, player, "experience pickup", new PlayerPickupExperienceEvent(player));
            case "hunger" -> {
                int level = argument == null ? player.getFoodLevel() - 1 : Integer.parseInt(argument);
                if (fire(server, player, "food level " + level, new FoodLevelChangeEvent(player, level))) player.setFoodLevel(level);
            }
            case "target" -> {
                Mob mob = new Mob(server, argument == null ? "zombie" : argument);
                if (fire(server, player, "targeted by " + mob.getName(), new EntityTargetLivingEntityEvent(mob, player))) {
                    server.getEntities().add(mob);
                    mob.setTarget(player);
                }
            }
            case "collide" -> fire(server, player, "collision", new EntityCollideWithEntityEvent(List.of(entity(server, argument), player)));
            case "damage" -> fire(server, player, "damage " + argument, new EntityDamageEvent(player, DamageCause.valueOf(argument.toUpperCase(Locale.ROOT))));
            case "ignite" -> fire(server, player, "catching fire", new EntityCombustEvent(player));
            case "attack" -> {
                Entity target = entity(server, argument);
                if (fire(server, player, "swing at " + target.getName(), new PrePlayerAttackEntityEvent(player, target))) {
                    fire(server, player, "damage to " + target.getName(), new EntityDamageByEntityEvent(target, DamageCause.ENTITY_ATTACK, player));
                }
            }
            case "shoot" -> {
                Entity target = entity(server, argument);
                Projectile arrow = new Projectile(server, "arrow", player);
                if (fire(server, player, "launch", new ProjectileLaunchEvent(arrow))
                        && fire(server, player, "arrow hitting " + target.getName(), new ProjectileHitEvent(arrow, target))) {
                    fire(server, player, "arrow damage to " + target.getName(), new EntityDamageByEntityEvent(target, DamageCause.PROJECTILE, arrow));
                }
            }
            case "rightclick" -> {
                Entity target = entity(server, argument);
                fire(server, player, "right-click on " + target.getName(), new PlayerInteractEntityEvent(player, target));
                fire(server, player, "right-click at " + target.getName(), new PlayerInteractAtEntityEvent(player, target));
            }
            case "armorstand" -> fire(server, player, action, new PlayerArmorStandManipulateEvent(player, new Entity(server, "armor_stand")));
            case "plate", "tripwire" -> fire(server, player, "stepping on a " + action, new PlayerInteractEvent(player, Action.PHYSICAL,
                    new Block(new BlockState(action.equals("plate") ? Material.STONE_PRESSURE_PLATE : Material.TRIPWIRE)), null));
            case "use" -> fire(server, player, "using a crafting table", new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK,
                    new Block(new BlockState(Material.CRAFTING_TABLE)), EquipmentSlot.HAND));
            case "bed" -> fire(server, player, "entering a bed", new PlayerBedEnterEvent(player));
            case "vibration" -> fire(server, player, action, new GenericGameEvent(player));
            case "death" -> {
                PlayerDeathEvent death = new PlayerDeathEvent(player, Component.text(player.getName() + " died"));
                server.getPluginManager().callEvent(death);
                announce(server, player, death.deathMessage(), "death");
            }
            case "advancement" -> {
                PlayerAdvancementDoneEvent done = new PlayerAdvancementDoneEvent(player, Component.text(player.getName() + " has made the advancement [Stone Age]"));
                server.getPluginManager().callEvent(done);
                announce(server, player, done.message(), "advancement");
            }
            case "open" -> open(server, player, argument == null ? "chest" : argument.toLowerCase(Locale.ROOT));
            case "click" -> fire(server, player, action, new InventoryClickEvent(player.getOpenInventory()));
            case "drag" -> fire(server, player, action, new InventoryDragEvent(player.getOpenInventory()));
            case "creative" -> fire(server, player, "creative action", new InventoryCreativeEvent(player.getOpenInventory()));
            case "close" -> player.closeInventory();
            case "world" -> server.getPluginManager().callEvent(new PlayerChangedWorldEvent(player));
            case "respawn" -> server.getPluginManager().callEvent(new PlayerRespawnEvent(player));
            case "gamemode" -> player.setGameMode(GameMode.valueOf(argument.toUpperCase(Locale.ROOT)));
            case "nightvision" -> {
                if ("off".equals(argument)) player.removePotionEffect(PotionEffectType.NIGHT_VISION);
                else player.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, 3600, 0, false, true, true));
            }
            default -> server.print("Unknown action " + action + "; see the README");
        }
    }

    private static void announce(Server server, Player player, Component message, String what) {
        if (message == null) server.print("[" + player.getName() + " " + what + "] message hidden");
        else for (Player online : server.getOnlinePlayers()) online.sendMessage(message);
    }

    /**
     * Right-clicks a container block ("chest", "trapped_chest", "barrel", "shulker_box",
     * "ender_chest", "double_chest", or any of them with "_loot" for an unrolled loot table) with
     * both hands; a block whose use is not denied opens for real.
     */
    private static void open(Server server, Player player, String kind) {
        LootTable loot = kind.endsWith("_loot") ? new LootTable("minecraft:chests/simple_dungeon") : null;
        String type = kind.replace("_loot", "");
        BlockState state = switch (type) {
            case "chest", "double_chest" -> new Chest(Material.CHEST, loot);
            case "trapped_chest" -> new Chest(Material.TRAPPED_CHEST, loot);
            case "barrel" -> new Container(Material.BARREL, loot);
            case "shulker_box" -> new ShulkerBox(Material.RED_SHULKER_BOX);
            default -> new BlockState(Material.ENDER_CHEST);
        };
        if (state instanceof Container container) container.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 3));
        if (state instanceof Chest chest && type.equals("double_chest")) {
            Chest other = new Chest(Material.CHEST, null);
            other.getBlockInventory().setItem(0, new ItemStack(Material.BREAD, 5));
            chest.pairWith(other);
        }
        Block block = new Block(state);
        PlayerInteractEvent main = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block, EquipmentSlot.HAND);
        boolean used = fire(server, player, "using the " + type, main);
        fire(server, player, "using the " + type + " with the off hand", new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block, EquipmentSlot.OFF_HAND));
        if (!used) return;
        Inventory real = state instanceof Container container ? container.getInventory() : player.getEnderChest();
        player.openInventory(real);
    }
}
