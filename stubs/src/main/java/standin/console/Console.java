// Console server of the stand-in: starts the in-memory Paper stand-in in a folder, loads plugins/*.jar, runs one action per line.
package standin.console;

import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core.CoreConsole;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import standin.server.StandActions;
import standin.server.StandData;
import standin.server.StandEntities;
import standin.server.StandEntity;
import standin.server.StandInventory;
import standin.server.StandPlayer;
import standin.server.StandServer;
import standin.server.StandWorld;

public final class Console {
    private final Path folder;
    private final List<String> lines = new ArrayList<>();
    private final Consumer<String> echo;
    private StandServer server;
    private boolean stopped;

    public Console(Path folder) { this(folder, null); }
    private Console(Path folder, Consumer<String> echo) { this.folder = folder; this.echo = echo; }

    public static void main(String[] args) throws IOException {
        Console console = new Console(Paths.get(args.length > 0 ? args[0] : "run"), System.out::println);
        console.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !console.stopped && (line = in.readLine()) != null; ) console.run(line);
        if (!console.stopped) console.stop();
    }

    private List<String> take() {
        synchronized (StandServer.class) { List<String> out = List.copyOf(lines); lines.clear(); return out; }
    }
    private void settle() { if (server != null) server.scheduler().awaitAsync(10_000); }

    /** Starts the server: world "world", then every plugins/*.jar (VystormCore, copied from the stubs jar when missing, first). */
    public List<String> start() {
        StandServer.setSink(line -> { if (echo != null) echo.accept(line); else lines.add(line); });
        try {
            Path plugins = Files.createDirectories(folder.resolve("plugins"));
            Path core = plugins.resolve("VystormCore.jar");
            if (!Files.exists(core)) copyCore(core);
            CoreConsole.reset();
            server = new StandServer(folder);
            server.createWorld("world", World.Environment.NORMAL);
            server.plugins().loadAll(plugins.toFile(), "VystormCore");
        } catch (IOException | RuntimeException e) { StandServer.print("[error] start failed: " + e); }
        settle();
        return take();
    }
    private static void copyCore(Path target) throws IOException {
        Path source;
        try { source = Paths.get(CoreApi.class.getProtectionDomain().getCodeSource().getLocation().toURI()); }
        catch (Exception e) { throw new IOException("Cannot find the stubs jar", e); }
        if (Files.isRegularFile(source)) { Files.copy(source, target); return; }
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(target)); Stream<Path> files = Files.walk(source)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                jar.putNextEntry(new JarEntry(source.relativize(f).toString().replace('\\', '/')));
                Files.copy(f, (OutputStream) jar);
                jar.closeEntry();
            }
        }
    }

    public List<String> stop() {
        if (!stopped && server != null) {
            stopped = true;
            try { server.stop(); } catch (RuntimeException e) { StandServer.print("[error] stop failed: " + e); }
        }
        return take();
    }

    /** Runs one console line and returns what was printed meanwhile. */
    public List<String> run(String line) {
        String text = line.stripLeading();
        if (!text.isBlank() && !text.startsWith("#")) {
            int slash = text.indexOf(" /");
            if (slash < 0 || text.indexOf('#') >= 0 && text.indexOf('#') < slash) text = text.replaceFirst("\\s+#.*$", "");
            try { act(text); }
            catch (IllegalArgumentException | IllegalStateException | IndexOutOfBoundsException e) { StandServer.print("[error] " + e.getMessage()); }
            catch (RuntimeException e) { StandServer.print("[error] " + e); }
            settle();
        }
        return take();
    }

    private StandPlayer player(String name) {
        StandPlayer p = (StandPlayer) server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " online");
        return p;
    }
    private static <T> void setRule(StandWorld w, org.bukkit.GameRule<T> rule, String value) {
        w.setGameRule(rule, rule.getType().cast(rule.getType() == Integer.class ? (Object) Integer.valueOf(value) : Boolean.valueOf(value)));
    }
    /** Every entity of this type: world, position, yaw, pitch and, when moving, its velocity. */
    private void whereEntities(String type) {
        for (World w : server.getWorlds()) for (org.bukkit.entity.Entity e : w.getEntities()) {
            if (!e.getType().name().equalsIgnoreCase(type)) continue;
            Location l = e.getLocation();
            org.bukkit.util.Vector v = e.getVelocity();
            StandServer.print("[" + type + " at] " + w.getName() + " " + StandServer.num(l.getX()) + " " + StandServer.num(l.getY()) + " " + StandServer.num(l.getZ())
                    + " " + StandServer.num(l.getYaw()) + " " + StandServer.num(l.getPitch())
                    + (v.lengthSquared() == 0 ? "" : " moving " + StandServer.num(v.getX()) + " " + StandServer.num(v.getY()) + " " + StandServer.num(v.getZ())));
        }
    }
    private StandWorld world(String name) {
        StandWorld w = (StandWorld) server.getWorld(name);
        if (w == null) throw new IllegalArgumentException("no world " + name);
        return w;
    }
    private org.bukkit.entity.Entity entity(String id) {
        org.bukkit.entity.Entity e = server.getEntity(java.util.UUID.fromString(id));
        if (e == null) throw new IllegalArgumentException("no entity " + id);
        return e;
    }
    private static int i(String s) { return Integer.parseInt(s); }
    private static double d(String s) { return Double.parseDouble(s); }
    private static String rest(String[] a, int from) { return a.length > from ? String.join(" ", Arrays.copyOfRange(a, from, a.length)) : null; }
    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("unknown material " + name);
        return m;
    }

    private void act(String text) {
        int slash = text.indexOf(" /");
        String[] a = text.strip().split("\\s+");
        String cmd = a[0].toLowerCase(Locale.ROOT);
        if (slash > 0 && (a.length >= 2 && a[1].startsWith("/")) && !cmd.equals("tab")) {
            String commandLine = text.substring(slash + 2);
            CommandSender sender = cmd.equals("console") ? server.getConsoleSender() : player(a[0]);
            if (sender instanceof StandPlayer p) p.performCommand(commandLine); else server.dispatch(sender, commandLine);
            return;
        }
        switch (cmd) {
            case "world" -> server.createWorld(a[1], a.length > 2 ? World.Environment.valueOf(a[2].toUpperCase(Locale.ROOT)) : World.Environment.NORMAL);
            case "unload" -> {
                StandWorld w = world(a[1]);
                String before = w.pluginTickets();
                StandServer.print("[unload] " + a[1] + (server.unload(w) ? " unloaded; plug-in chunk tickets before the event: " + before
                        + ", left after it: " + w.pluginTickets() : " stays loaded: the unload was cancelled"));
            }
            case "join" -> {
                List<String> flags = Arrays.asList(a).subList(2, a.length);
                server.join(a[1], flags.contains("op"), p -> { if (flags.contains("chest")) CoreConsole.chestClient(p, true); });
            }
            case "quit" -> server.quit(player(a[1]));
            case "perm" -> player(a[1]).setPermission(a[2], a[3].equalsIgnoreCase("on"));
            case "tab" -> {
                CommandSender sender = a[1].equalsIgnoreCase("console") ? server.getConsoleSender() : player(a[1]);
                String partial = text.substring(text.indexOf('/') + 1);
                StandServer.print("[" + (sender instanceof StandPlayer p ? p.getName() : "console") + " tab] " + String.join(", ", server.complete(sender, partial)));
            }
            case "tp" -> {
                Location to = new Location(world(a[2]), d(a[3]), d(a[4]), d(a[5]), a.length > 7 ? (float) d(a[6]) : 0, a.length > 7 ? (float) d(a[7]) : 0);
                if (a.length <= 7) { Location now = player(a[1]).getLocation(); to.setYaw(now.getYaw()); to.setPitch(now.getPitch()); }
                if (!player(a[1]).teleport(to, PlayerTeleportEvent.TeleportCause.COMMAND)) StandServer.print("[error] teleport of " + a[1] + " refused");
            }
            case "walk" -> StandActions.walk(player(a[1]), d(a[2]), d(a[3]), d(a[4]));
            case "look" -> StandActions.look(player(a[1]), (float) d(a[2]), (float) d(a[3]));
            case "where" -> {
                if (server.getPlayerExact(a[1]) == null && java.util.Arrays.stream(org.bukkit.entity.EntityType.values()).anyMatch(t -> t.name().equalsIgnoreCase(a[1]))) {
                    whereEntities(a[1]);
                    return;
                }
                Location l = (a[1].length() == 36 ? entity(a[1]) : player(a[1])).getLocation();
                StandServer.print("[" + a[1] + " at] " + l.getWorld().getName() + " " + StandServer.num(l.getX()) + " " + StandServer.num(l.getY()) + " "
                        + StandServer.num(l.getZ()) + " " + StandServer.num(l.getYaw()) + " " + StandServer.num(l.getPitch()));
            }
            case "hold" -> player(a[1]).getInventory().setItemInMainHand(new ItemStack(material(a[2])));
            case "xp" -> player(a[1]).setLevel(i(a[2]));
            case "ride" -> { if (!entity(a[2]).addPassenger(player(a[1]))) throw new IllegalStateException(a[1] + " cannot ride " + a[2]); }
            case "leash" -> ((org.bukkit.entity.LivingEntity) entity(a[2])).setLeashHolder(player(a[1]));
            case "mode" -> player(a[1]).setGameMode(org.bukkit.GameMode.valueOf(a[2].toUpperCase(Locale.ROOT)));
            case "sneak" -> player(a[1]).setSneaking(a.length < 3 || a[2].equalsIgnoreCase("on"));
            case "use" -> {
                StandPlayer p = player(a[1]);
                StandActions.use(p, p.getWorld().getBlockAt(i(a[2]), i(a[3]), i(a[4])), BlockFace.valueOf(a[5].toUpperCase(Locale.ROOT)));
            }
            case "place" -> { StandPlayer p = player(a[1]); StandActions.place(p, p.getWorld().getBlockAt(i(a[2]), i(a[3]), i(a[4])), material(a[5])); }
            case "break" -> { StandPlayer p = player(a[1]); StandActions.breakBlock(p, p.getWorld().getBlockAt(i(a[2]), i(a[3]), i(a[4]))); }
            case "set" -> {
                world(a[1]).set(i(a[2]), i(a[3]), i(a[4]), StandData.parse(a[5]), false);
                // An end gateway may be given its exit in the same world: set <world> <x> <y> <z> END_GATEWAY <ex> <ey> <ez>
                if (a.length > 8 && world(a[1]).getBlockAt(i(a[2]), i(a[3]), i(a[4])).getState() instanceof org.bukkit.block.EndGateway gateway) {
                    gateway.setExitLocation(new Location(world(a[1]), d(a[6]), d(a[7]), d(a[8])));
                    gateway.update(true, false);
                }
            }
            case "fill" -> {
                StandWorld w = world(a[1]);
                var data = StandData.parse(a[8]);
                for (int x = Math.min(i(a[2]), i(a[5])); x <= Math.max(i(a[2]), i(a[5])); x++)
                    for (int y = Math.min(i(a[3]), i(a[6])); y <= Math.max(i(a[3]), i(a[6])); y++)
                        for (int z = Math.min(i(a[4]), i(a[7])); z <= Math.max(i(a[4]), i(a[7])); z++) w.set(x, y, z, data, false);
            }
            case "gamerule" -> {
                StandWorld w = world(a[1]);
                org.bukkit.GameRule<?> rule = org.bukkit.GameRule.getByName(a[2]);
                if (rule == null) throw new IllegalArgumentException("no game rule " + a[2]);
                if (a.length > 3) setRule(w, rule, a[3]);
                StandServer.print("[gamerule] " + w.getName() + " " + rule.getName() + " " + w.getGameRuleValue(rule));
            }
            case "block" -> StandServer.print("[block] " + a[1] + " " + a[2] + " " + a[3] + " " + a[4] + " "
                    + world(a[1]).getBlockAt(i(a[2]), i(a[3]), i(a[4])).getBlockData().getAsString());
            case "spawn" -> {
                StandWorld w = world(a[2]);
                Class<?> type = StandEntities.create(a[1]).getClass();
                StandEntity e = (StandEntity) w.spawn(new Location(w, d(a[3]), d(a[4]), d(a[5])), type.asSubclass(org.bukkit.entity.Entity.class));
                if (a.length > 8) e.setVelocity(new org.bukkit.util.Vector(d(a[6]), d(a[7]), d(a[8])));
                StandServer.print("[spawn] " + e.getType().name().toLowerCase(Locale.ROOT) + " " + e.getUniqueId());
            }
            case "inspect" -> CoreConsole.inspect(player(a[1]), player(a[2]));
            case "tick" -> { int n = a.length > 1 ? i(a[1]) : 1; for (int t = 0; t < n; t++) server.tick(); }
            case "gui" -> { StandPlayer p = player(a[1]); if (!CoreConsole.gui(p)) printChest(p); }
            case "click" -> {
                StandPlayer p = player(a[1]);
                if (p.getOpenChest() == null) throw new IllegalStateException(a[1] + " has no chest open");
                ClickType type = a.length < 4 ? ClickType.LEFT : switch (a[3].toLowerCase(Locale.ROOT)) {
                    case "right" -> ClickType.RIGHT; case "shift" -> ClickType.SHIFT_LEFT; case "shift-right" -> ClickType.SHIFT_RIGHT; default -> ClickType.LEFT;
                };
                server.getPluginManager().callEvent(new InventoryClickEvent(p.getOpenInventory(), i(a[2]), type));
            }
            case "press" -> CoreConsole.press(player(a[1]), a[2], rest(a, 3));
            case "answer" -> CoreConsole.answer(player(a[1]), rest(a, 2) == null ? "" : rest(a, 2));
            case "view" -> CoreConsole.view(player(a[1]));
            case "fx" -> {
                List<String> fx = player(a[1]).takeFx();
                if (fx.isEmpty()) StandServer.print("[" + a[1] + " fx] (none)");
                for (String l : fx) StandServer.print("[" + a[1] + " fx] " + l);
            }
            case "placeholder" -> CoreConsole.placeholder(player(a[1]), a[2], rest(a, 3));
            case "ranking" -> CoreConsole.ranking(a[1]);
            case "flag" -> CoreConsole.flag(a[1], a[2].equalsIgnoreCase("deny"), world(a[3]), i(a[4]), i(a[5]), i(a[6]), i(a[7]));
            case "reload" -> CoreConsole.reload();
            case "stop" -> stop();
            default -> throw new IllegalArgumentException("unknown console command: " + a[0]);
        }
    }

    private void printChest(StandPlayer p) {
        Inventory chest = p.getOpenChest();
        String tag = "[" + p.getName() + " chest] ";
        if (chest == null) { StandServer.print("[" + p.getName() + " gui] nothing open"); return; }
        StandServer.print(tag + (chest instanceof StandInventory s ? s.getTitle() : "") + " (" + chest.getSize() + " slots)");
        for (int slot = 0; slot < chest.getSize(); slot++) {
            ItemStack item = chest.getItem(slot);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            StringBuilder s = new StringBuilder(tag + slot + ": ");
            s.append(meta.hasDisplayName() ? StandServer.plain(meta.displayName()) : item.getType().getKey().getKey());
            if (item.getAmount() > 1) s.append(" x").append(item.getAmount());
            if (meta.hasLore()) for (Component l : meta.lore()) s.append(" | ").append(StandServer.plain(l));
            StandServer.print(s.toString());
        }
    }
}
