/*
 * Stand-in for the Paper server: one server thread that ticks the scheduler, the plug-in manager,
 * services and command map, the online players, a few vanilla commands (list, msg, tp, op, deop)
 * and the aliases of commands.yml. It fires the events a real server fires for joins, quits,
 * commands, chat, tab completion and server-list pings, and prints what players and the console
 * would see.
 */
package org.bukkit;

import com.destroystokyo.paper.event.brigadier.AsyncPlayerSendSuggestionsEvent;
import com.destroystokyo.paper.event.server.AsyncTabCompleteEvent;
import com.destroystokyo.paper.event.server.PaperServerListPingEvent;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.FormattedCommandAlias;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final Path workFolder;
    private final PrintStream out;
    private final Thread primaryThread = Thread.currentThread();
    private final Logger logger;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final CommandMap commandMap = new CommandMap();
    private final Map<String, String[]> commandAliases = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Set<UUID> operators = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Map<String, Boolean>> permissions = new ConcurrentHashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public Server getServer() { return Server.this; }
        @Override public boolean isOp() { return true; }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public void sendMessage(Component message) { print("[console] " + plain(message)); }
    };

    public Server(Path workFolder, PrintStream out) {
        this.workFolder = workFolder;
        this.out = out;
        this.logger = createLogger("Server");
        // Operators outlast a restart in ops.txt, as in the server's own ops list.
        try {
            // Operators are kept as one UUID per line in ops.txt, unlike the real server, which
            // keeps them in ops.json.
            Path ops = workFolder.resolve("ops.txt");
            if (Files.exists(ops)) Files.readAllLines(ops).stream().filter(line -> !line.isBlank()).map(UUID::fromString).forEach(operators::add);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        vanilla("list", null, List.of(), (sender, args) -> sender.sendMessage(Component.text("There are " + players.size()
                + " players online: " + String.join(", ", getOnlinePlayers().stream().map(Player::getName).sorted().toList()))));
        vanilla("msg", null, List.of("tell", "w"), (sender, args) -> {
            Player target = args.length < 2 ? null : getPlayerExact(args[0]);
            if (target == null) { sender.sendMessage(Component.text("No player was found")); return; }
            String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            target.sendMessage(Component.text(sender.getName() + " whispers to you: " + text));
            sender.sendMessage(Component.text("You whisper to " + target.getName() + ": " + text));
        });
        // This stub's tp only reports a teleport to the sender and moves no one, unlike vanilla,
        // which moves the player.
        vanilla("tp", "minecraft.command.teleport", List.of("teleport"), (sender, args) -> {
            Player target = args.length < 1 ? null : getPlayerExact(args[args.length - 1]);
            if (target == null) sender.sendMessage(Component.text("No player was found"));
            else sender.sendMessage(Component.text("Teleported " + (args.length > 1 ? args[0] : sender.getName()) + " to " + target.getName()));
        });
        vanilla("op", "minecraft.command.op", List.of(), (sender, args) -> setOperator(sender, args, true));
        vanilla("deop", "minecraft.command.deop", List.of(), (sender, args) -> setOperator(sender, args, false));
    }

    private interface VanillaBody { void run(CommandSender sender, String[] args); }

    private void vanilla(String name, String permission, List<String> aliases, VanillaBody body) {
        commandMap.register("minecraft", new Command(name, aliases, permission) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                if (testPermissionSilent(sender)) body.run(sender, args);
                else sender.sendMessage(Component.text("Unknown or incomplete command"));
                return true;
            }

            /** Vanilla suggests every online name; hiding them is left to plug-ins. */
            @Override
            public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
                String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
                return getOnlinePlayers().stream().map(Player::getName).filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
            }
        });
    }

    private void setOperator(CommandSender sender, String[] args, boolean op) {
        if (args.length != 1) { sender.sendMessage(Component.text("Usage: /" + (op ? "op" : "deop") + " <player>")); return; }
        UUID id = offlineUuid(args[0]);
        if (op) operators.add(id);
        else operators.remove(id);
        try {
            Files.write(workFolder.resolve("ops.txt"), operators.stream().map(UUID::toString).toList());
        } catch (IOException failure) {
            logger.warning("Could not save ops.txt: " + failure);
        }
        sender.sendMessage(Component.text(op ? "Made " + args[0] + " a server operator" : "Made " + args[0] + " no longer a server operator"));
        Player online = getPlayer(id);
        if (online != null) online.updateCommands();
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static String plain(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }

    public void print(String line) {
        synchronized (out) { out.println(line); }
    }

    public Logger createLogger(String name) {
        Logger created = Logger.getAnonymousLogger();
        created.setUseParentHandlers(false);
        created.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                print("[" + name + "] " + record.getLevel() + ": " + record.getMessage() + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return created;
    }

    public Logger getLogger() { return logger; }
    public Path getWorkFolder() { return workFolder; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public CommandMap getCommandMap() { return commandMap; }
    public Map<String, String[]> getCommandAliases() { return commandAliases; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public boolean isPrimaryThread() { return Thread.currentThread() == primaryThread; }
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    public Player getPlayer(UUID id) { return players.get(id); }
    public List<Entity> getEntities() { return entities; }
    public boolean isOperator(UUID id) { return operators.contains(id); }
    public Map<String, Boolean> getPermissionsOf(UUID id) { return permissions.computeIfAbsent(id, key -> new ConcurrentHashMap<>()); }
    public Inventory createInventory(InventoryHolder holder, int size, Component title) { return new Inventory(holder, size, title); }

    public Player getPlayerExact(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** Registers the aliases: section of commands.yml in the working folder, as the server does after enabling plug-ins. */
    @SuppressWarnings("unchecked")
    public void loadCommandAliases() throws IOException {
        Path file = workFolder.resolve("commands.yml");
        if (!Files.exists(file)) return;
        Map<String, Object> yaml = new Yaml().load(Files.readString(file));
        Object section = yaml == null ? null : yaml.get("aliases");
        if (!(section instanceof Map<?, ?> aliases)) return;
        ((Map<String, Object>) aliases).forEach((alias, lines) -> {
            String[] targets = lines instanceof List<?> list ? list.stream().map(String::valueOf).toArray(String[]::new) : new String[]{String.valueOf(lines)};
            commandAliases.put(alias.toLowerCase(Locale.ROOT), targets);
            commandMap.register("bukkit", new FormattedCommandAlias(alias.toLowerCase(Locale.ROOT), targets));
        });
    }

    public void tick() { scheduler.tick(); }

    /** The labels a player's client is sent: those whose command they may use, filtered by PlayerCommandSendEvent. */
    public List<String> sendCommands(Player player) {
        List<String> labels = new ArrayList<>();
        commandMap.getKnownCommands().forEach((label, command) -> { if (command.testPermissionSilent(player)) labels.add(label); });
        PlayerCommandSendEvent event = new PlayerCommandSendEvent(player, labels);
        pluginManager.callEvent(event);
        return event.getCommands().stream().sorted().toList();
    }

    private void broadcast(Component message) {
        for (Player player : getOnlinePlayers()) player.sendMessage(message);
        console.sendMessage(message);
    }

    public Player join(String name) {
        Player player = new Player(this, name);
        players.put(player.getUniqueId(), player);
        player.updateCommands();
        PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(name + " joined the game"));
        pluginManager.callEvent(event);
        if (event.joinMessage() != null) broadcast(event.joinMessage());
        return player;
    }

    public void quit(Player player) {
        PlayerQuitEvent event = new PlayerQuitEvent(player, Component.text(player.getName() + " left the game"));
        pluginManager.callEvent(event);
        players.remove(player.getUniqueId());
        if (event.quitMessage() != null) broadcast(event.quitMessage());
    }

    /** A player typing a line that starts with a slash: the preprocess event first, then the message as it stands. */
    public void playerCommand(Player player, String message) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        if (!dispatchCommand(player, event.getMessage().substring(1))) {
            player.sendMessage(Component.text("Unknown or incomplete command: " + event.getMessage()));
        }
    }

    public void chat(Player player, String message) {
        // Paper fires AsyncChatEvent off the main thread, while this stub calls it on whichever
        // thread calls chat.
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(message));
        pluginManager.callEvent(event);
        // The broadcast line is built from the original text, so a listener's change to the
        // event's message or renderer has no effect here, unlike Paper.
        if (!event.isCancelled()) broadcast(Component.text("<" + player.getName() + "> " + message));
    }

    public void consoleCommand(String line) {
        ServerCommandEvent event = new ServerCommandEvent(console, line);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && !dispatchCommand(console, event.getCommand())) {
            console.sendMessage(Component.text("Unknown command: " + event.getCommand()));
        }
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return commandMap.dispatch(sender, commandLine);
    }

    /** What a client is offered for a buffer: the async event, the sync one unless handled, then the final suggestions. */
    public List<String> tabComplete(CommandSender sender, String buffer) {
        // Paper fires AsyncTabCompleteEvent off the main thread, while this stub calls it
        // synchronously on the caller's thread.
        AsyncTabCompleteEvent async = new AsyncTabCompleteEvent(sender, buffer, true);
        pluginManager.callEvent(async);
        if (async.isCancelled()) return List.of();
        List<String> completions;
        if (async.isHandled()) {
            completions = async.completions().stream().map(AsyncTabCompleteEvent.Completion::suggestion).toList();
        } else {
            TabCompleteEvent sync = new TabCompleteEvent(sender, buffer, new ArrayList<>(complete(sender, buffer)));
            pluginManager.callEvent(sync);
            completions = sync.isCancelled() ? List.of() : sync.getCompletions();
        }
        if (!(sender instanceof Player player)) return completions;
        StringRange range = new StringRange(buffer.lastIndexOf(' ') + 1, buffer.length());
        AsyncPlayerSendSuggestionsEvent send = new AsyncPlayerSendSuggestionsEvent(player,
                new Suggestions(range, completions.stream().map(text -> new Suggestion(range, text, null)).toList()), buffer);
        pluginManager.callEvent(send);
        return send.isCancelled() ? List.of() : send.getSuggestions().getList().stream().map(Suggestion::getText).toList();
    }

    private List<String> complete(CommandSender sender, String buffer) {
        String line = buffer.startsWith("/") ? buffer.substring(1) : buffer;
        int space = line.indexOf(' ');
        if (space < 0) {
            Collection<String> labels = sender instanceof Player player ? player.getSentCommands() : commandMap.getKnownCommands().keySet();
            return labels.stream().filter(label -> label.startsWith(line.toLowerCase(Locale.ROOT))).sorted().map(label -> "/" + label).toList();
        }
        Command command = commandMap.getCommand(line.substring(0, space));
        if (command == null) return List.of();
        return command.tabComplete(sender, line.substring(0, space), line.substring(space + 1).split(" ", -1));
    }

    /** A server-list ping: the count and sample after PaperServerListPingEvent. */
    public PaperServerListPingEvent ping() {
        List<PaperServerListPingEvent.ListedPlayerInfo> listed = new ArrayList<>();
        for (Player player : getOnlinePlayers()) listed.add(new PaperServerListPingEvent.ListedPlayerInfo(player.getName(), player.getUniqueId()));
        PaperServerListPingEvent event = new PaperServerListPingEvent(players.size(), listed);
        pluginManager.callEvent(event);
        return event;
    }
}
