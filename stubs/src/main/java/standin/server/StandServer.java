// Stand-in of Paper/Bukkit for the console server: the one in-memory server (worlds, players, commands, ticks).
package standin.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

public final class StandServer implements Server {
    private static volatile StandServer current;
    private static volatile Consumer<String> sink = System.out::println;

    public static StandServer get() { return current; }
    public static void print(String line) { synchronized (StandServer.class) { sink.accept(line); } }
    public static void setSink(Consumer<String> out) { sink = out; }
    public static String plain(Component c) { return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c); }
    /** A coordinate for output: at most two decimals, no trailing zeros. */
    public static String num(double v) {
        String s = String.format(Locale.ROOT, "%.2f", v);
        s = s.contains(".") ? s.replaceAll("0+$", "").replaceAll("\\.$", "") : s;
        return s.equals("-0") ? "0" : s;
    }

    private record Cmd(Plugin owner, String name, ServerCommand command) {}
    private final Path folder;
    private final Map<String, StandWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, String> known = new LinkedHashMap<>();
    private final Map<String, Cmd> commands = new LinkedHashMap<>();
    private final StandPlugins plugins = new StandPlugins(this);
    private final StandScheduler scheduler = new StandScheduler();
    private final Logger logger = StandLogger.of("Server");
    private final ConsoleCommandSender console = new Console();
    private final Thread mainThread = Thread.currentThread();
    private int tick;

    public StandServer(Path folder) {
        this.folder = folder;
        current = this;
        Bukkit.setServer(this);
        try {
            Files.createDirectories(folder);
            Path file = folder.resolve("players.txt");
            if (Files.exists(file)) for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String[] p = line.trim().split(" ", 2);
                if (p.length == 2) known.put(UUID.fromString(p[0]), p[1]);
            }
        } catch (IOException | IllegalArgumentException e) { logger.log(Level.WARNING, "Cannot read players.txt", e); }
    }

    public Path folder() { return folder; }
    public StandPlugins plugins() { return plugins; }
    public static UUID playerId(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    public StandWorld createWorld(String name, World.Environment environment) {
        StandWorld w = worlds.get(name);
        if (w != null) return w;
        w = new StandWorld(this, name, environment);
        try { w.loadRules(); } catch (IOException | RuntimeException e) { logger.log(Level.WARNING, "Cannot read the game rules of " + name, e); }
        worlds.put(name, w);
        plugins.callEvent(new WorldLoadEvent(w));
        return w;
    }

    /** Unloads a world as a server does (not the first one, nor one with players): WorldUnloadEvent, then, unless cancelled, its game rules are saved. */
    public boolean unload(StandWorld w) {
        if (w == worlds.values().iterator().next() || !w.getPlayers().isEmpty()) throw new IllegalStateException(w.getName() + " cannot be unloaded: it is the first world or has players");
        WorldUnloadEvent event = new WorldUnloadEvent(w);
        plugins.callEvent(event);
        if (event.isCancelled()) return false;
        worlds.remove(w.getName());
        saveRules(w);
        return true;
    }
    private void saveRules(StandWorld w) {
        try { w.saveRules(); } catch (IOException e) { logger.log(Level.WARNING, "Cannot save the game rules of " + w.getName(), e); }
    }

    public StandPlayer join(String name, boolean op, Consumer<StandPlayer> beforeJoinEvent) {
        if (getPlayerExact(name) != null) throw new IllegalStateException(name + " is already online");
        UUID id = playerId(name);
        boolean before = known.containsKey(id);
        if (!before) {
            known.put(id, name);
            try {
                Files.writeString(folder.resolve("players.txt"), id + " " + name + "\n", StandardCharsets.UTF_8,
                        java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
            } catch (IOException e) { logger.log(Level.WARNING, "Cannot write players.txt", e); }
        }
        StandWorld w = worlds.values().iterator().next();
        StandPlayer p = new StandPlayer(name, id, before, w.getSpawnLocation());
        p.setOp(op);
        online.put(id, p);
        w.add(p);
        if (beforeJoinEvent != null) beforeJoinEvent.accept(p);
        plugins.callEvent(new PlayerJoinEvent(p));
        return p;
    }
    public void quit(StandPlayer p) {
        plugins.callEvent(new PlayerQuitEvent(p));
        p.closeInventory();
        p.leaveVehicle();
        online.remove(p.getUniqueId());
        p.world().remove(p);
        p.offline();
    }

    public String registerCommand(Plugin owner, String name, List<String> aliases, ServerCommand command) {
        String label = name.toLowerCase(Locale.ROOT);
        commands.put(owner.getName().toLowerCase(Locale.ROOT) + ":" + label, new Cmd(owner, label, command));
        Cmd taken = commands.get(label);
        String clash = null;
        if (taken != null && taken.owner != owner) clash = "/" + label + " is already taken by " + taken.owner.getName();
        else commands.put(label, new Cmd(owner, label, command));
        for (String alias : aliases) {
            String a = alias.toLowerCase(Locale.ROOT);
            Cmd t = commands.get(a);
            if (t == null || t.owner == owner) commands.put(a, new Cmd(owner, label, command));
            commands.put(owner.getName().toLowerCase(Locale.ROOT) + ":" + a, new Cmd(owner, label, command));
        }
        return clash;
    }
    public void unregisterCommands(Plugin owner) { commands.values().removeIf(c -> c.owner == owner); }
    public boolean dispatch(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] words = line.trim().split(" +");
        String label = words[0].toLowerCase(Locale.ROOT);
        Cmd c = commands.get(label);
        if (c == null || label.isEmpty()) {
            sender.sendMessage("Unknown or incomplete command: /" + line.trim());
            return false;
        }
        String[] args = java.util.Arrays.copyOfRange(words, 1, words.length);
        try { c.command.execute(sender, label, args); }
        catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing '/" + line.trim() + "' in " + c.owner.getDescription().getFullName(), t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }
    public List<String> complete(CommandSender sender, String partialLine) {
        String line = partialLine.startsWith("/") ? partialLine.substring(1) : partialLine;
        int space = line.indexOf(' ');
        if (space < 0) {
            TreeSet<String> labels = new TreeSet<>();
            for (String l : commands.keySet()) if (l.startsWith(line.toLowerCase(Locale.ROOT))) labels.add(l);
            return List.copyOf(labels);
        }
        String label = line.substring(0, space).toLowerCase(Locale.ROOT);
        Cmd c = commands.get(label);
        if (c == null) return List.of();
        try {
            List<String> out = c.command.complete(sender, label, line.substring(space + 1).split(" ", -1));
            return out == null ? List.of() : out;
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Exception when " + sender.getName() + " attempted to tab complete " + partialLine, t);
            return List.of();
        }
    }

    /** One server tick: scheduled tasks, then worlds (entities, fluids, portals). */
    public void tick() {
        tick++;
        scheduler.tick(tick);
        for (StandWorld w : new ArrayList<>(worlds.values())) w.tick(tick);
    }
    public void stop() {
        plugins.disableAll();
        for (StandWorld w : worlds.values()) saveRules(w);
        scheduler.shutdown();
    }

    public StandScheduler scheduler() { return scheduler; }

    @Override public String getName() { return "StandIn"; }
    @Override public String getVersion() { return "standin (MC: 1.21.11)"; }
    @Override public Logger getLogger() { return logger; }
    @Override public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    /**
     * Looks the name up exactly as given, so case matters; CraftBukkit keys its worlds by
     * lower-case name, so there a name in another case still finds the world.
     */
    @Override public World getWorld(String name) { return worlds.get(name); }
    @Override public World getWorld(UUID uid) {
        for (StandWorld w : worlds.values()) if (w.getUID().equals(uid)) return w;
        return null;
    }
    /**
     * Returns a copy taken now, which later joins and quits do not change; CraftBukkit returns an
     * unmodifiable view that follows the online list.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    @Override public Player getPlayer(UUID id) { return online.get(id); }
    @Override public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        // The first online player in join order whose name starts with the text wins; CraftBukkit
        // instead picks the prefix match whose name length is closest to the text's length.
        for (StandPlayer p : online.values()) if (p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) return p;
        return null;
    }
    @Override public Player getPlayerExact(String name) {
        for (StandPlayer p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }
    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = online.get(id);
        return p != null ? p : new Offline(id, known.get(id), known.containsKey(id));
    }
    @Override public OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer cached = getOfflinePlayerIfCached(name);
        return cached != null ? cached : new Offline(playerId(name), name, false);
    }
    @Override public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        for (var e : known.entrySet()) if (e.getValue().equalsIgnoreCase(name)) return new Offline(e.getKey(), e.getValue(), true);
        return null;
    }
    @Override public Entity getEntity(UUID id) {
        for (StandWorld w : worlds.values()) for (Entity e : w.getEntities()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }
    @Override public StandPlugins getPluginManager() { return plugins; }
    @Override public StandScheduler getScheduler() { return scheduler; }
    @Override public BlockData createBlockData(Material material) { return material.createBlockData(); }
    @Override public BlockData createBlockData(String data) { return StandData.parse(data); }
    @Override public Inventory createInventory(InventoryHolder holder, int size, String title) { return new StandInventory(holder, size, title); }
    @Override public Inventory createInventory(InventoryHolder holder, int size, Component title) { return new StandInventory(holder, size, plain(title)); }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) { return dispatch(sender, commandLine); }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    @Override public int getCurrentTick() { return tick; }

    private record Offline(UUID getUniqueId, String getName, boolean hasPlayedBefore) implements OfflinePlayer {
        @Override public Player getPlayer() { return current == null ? null : current.getPlayer(getUniqueId); }
        @Override public boolean isOnline() { return getPlayer() != null; }
    }

    private final class Console implements ConsoleCommandSender {
        @Override public String getName() { return "CONSOLE"; }
        @Override public Server getServer() { return StandServer.this; }
        @Override public void sendMessage(String message) { for (String l : message.split("\n", -1)) print("[console] " + l); }
        @Override public void sendMessage(Component message) { sendMessage(plain(message)); }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public boolean isOp() { return true; }
        /**
         * Ignores the call; CraftBukkit's console sender throws UnsupportedOperationException
         * here, because the console's operator status cannot change.
         */
        @Override public void setOp(boolean op) {}
    }
}
