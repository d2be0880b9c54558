package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.screen.HudCard;
import Vystorm.vystorm_core.visual.BlockPosition;
import Vystorm.vystorm_core.visual.Point3;
import Vystorm.vystorm_core.visual.ViewFrame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.TileState;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Door;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.Vector;

/**
 * Travel gates: short-lived portals that take a player to a saved home, a
 * warp or the spawn.
 *
 * While a gate stands:
 * - the destination chunks are touched every tick so they stay loaded;
 * - entering one end teleports to the other;
 * - players who may use it see particles and a preview of the other side;
 * - energy is charged when the gate opens and refunded if nobody crosses;
 * - upgrades from upgrades.yml change build time, open time and size.
 */
final class TravelGates {

    enum Kind { HOME, WARP, SPAWN }

    record Settings(boolean enabled, int lifetimeTicks, int maxHomes, boolean shareWarps, int cooldownTicks) {
        /**
         * Values are clamped and seconds become ticks. Lifetime is 3–60 s (60–1200 ticks), homes
         * 0–100, cooldown 0–3600 s (0–72000 ticks). The default lifetime of 10 s is 200 ticks.
         */
        static Settings read(ConfigurationSection c) {
            return new Settings(
                    c.getBoolean("travel-gates.enabled", true),
                    Math.clamp(c.getInt("travel-gates.lifetime-seconds", 10), 3, 60) * 20,
                    Math.clamp(c.getInt("travel-gates.homes.max", 3), 0, 100),
                    c.getBoolean("travel-gates.warps.take-others-along", true),
                    Math.clamp(c.getInt("travel-gates.cooldown-seconds", 3), 0, 3600) * 20);
        }
    }

    /** Range within which a gate end can be previewed. */
    static final double VIEW_RANGE = 12.0;
    /** Range within which hunting mobs are taken along. */
    static final double HUNT_RANGE = 24.0;
    /** Minimum wait, in ticks, before a hunter is pulled through. */
    private static final int LEAD_GRACE = 20;

    /**
     * Distance in blocks from the eye to the gate centre within which a door-look gate is shown
     * open.
     */
    static final double DOOR_OPENS = 3.5;

    /** Distance at which a hunting mob is pulled through the gate. */
    static final double FOLLOW_NEAR = 12.0;

    private final PortalsPlugin plugin;
    private final DestinationChunks chunks;
    private Settings settings;
    private final TravelPoints points;
    private final PortalEnergy energy;
    private final SpawnPoints spawns;
    private final GateUpgrades upgrades;
    private final LongSupplier clock;

    /**
     * One end of a gate: where it stands and where arrivals appear.
     * {@code shape} is null while that end has not been placed.
     * {@code views} holds one preview per player.
     */
    static final class End {
        /**
         * Not final: the far end's shape is filled in by placeFar.
         */
        TravelGate shape;
        final TravelPoints.Point arrival;
        final Map<UUID, PortalView.Window> views = new HashMap<>();

        End(TravelGate shape, TravelPoints.Point arrival) {
            this.shape = shape;
            this.arrival = arrival;
        }
    }

    /** One end of a gate, seen from someone standing at it. */
    record Side(Gate gate, int end) {
        /**
         * end is 0 or 1; other() is always the opposite index.
         */
        End here() { return gate.ends[end]; }
        End other() { return gate.ends[1 - end]; }
    }

    /**
     * A mob following a player through a gate: the player, the end it should
     * cross at, since when, and whether it was targeting the player.
     */
    record Hunt(UUID player, int end, long since, boolean hunts) {}

    static final class Gate {
        final TravelGate shape;
        final UUID opener;
        final Kind kind;
        final String name;
        final TravelPoints.Point target;
        final ViewFrame exit;
        /** Tick at which the gate is fully built. */
        final long ready;
        long expires;
        final double cost;
        boolean used;
        /**
         * Index 0 is the near end at the opener, index 1 the far end at the target.
         */
        final End[] ends = new End[2];
        /** Size used for the far end of a floor gate. */
        final TravelGate.Size size;
        /**
         * Once farTried is set, placeFar never tries again.
         */
        boolean farTried, announced;
        /** The forming time, in ticks. */
        int build;

        final Map<UUID, Hunt> hunters = new HashMap<>();
        /** Per-player tick until which entry is refused. */
        final Map<UUID, Long> deniedUntil = new HashMap<>();
        /** Everything that crossed from the near end; they may use the far end. */
        final Set<UUID> travellers = new HashSet<>();
        /** Shown once per player: the far end has no frame to walk into. */
        final Set<UUID> oneWayWarnings = new HashSet<>();

        Gate(TravelGate shape, UUID opener, Kind kind, String name, TravelPoints.Point target,
                long ready, long expires, double cost, TravelGate.Size size) {
            this.shape = shape;
            this.opener = opener;
            this.kind = kind;
            this.name = name;
            this.target = target;
            this.ready = ready;
            this.expires = expires;
            this.cost = cost;
            this.size = size;
            this.exit = TravelGate.exit(target.world(), target.x(), target.y(), target.z(),
                    Float.isNaN(target.yaw()) ? 0 : target.yaw());
            Point3 front = shape.front();
            // The near end's arrival is in front of the frame, facing away from it. Pitch is NaN
            // so arrivals keep their own pitch.
            this.ends[0] = new End(shape, new TravelPoints.Point(shape.world(),
                    front.x(), front.y(), front.z(), shape.frontYaw(), Float.NaN));
            this.ends[1] = new End(null, target);
        }

        Gate(TravelGate shape, UUID opener, Kind kind, String name, TravelPoints.Point target,
                long expires, double cost) {
            // A ready tick of 0 means the gate is usable at once, with door size.
            this(shape, opener, kind, name, target, 0, expires, cost, TravelGate.Size.DOOR);
        }

        /**
         * The exit frame seen through the given end: the other end's arrival,
         * sized like this end's frame when it is upright.
         */
        ViewFrame exitFrame(int end) {
            TravelPoints.Point a = ends[1 - end].arrival;
            TravelGate s = ends[end].shape;
            // An upright frame gives its half-width and height. Anything else gives 0.5 and 2, a
            // one-by-two frame. For example, width 3 gives 1.5.
            boolean upright = s != null && !s.floor();
            return TravelGate.exit(a.world(), a.x(), a.y(), a.z(),
                    Float.isNaN(a.yaw()) ? 0 : a.yaw(),
                    upright ? s.width() / 2.0 : 0.5,
                    upright ? s.height() : TravelGate.HEIGHT);
        }
    }

    /**
     * Keyed by opener, so each player has at most one gate. Iteration follows insertion order.
     */
    private final Map<UUID, Gate> gates = new LinkedHashMap<>();
    /** Per-player cooldown, so portals cannot be spammed. */
    private final Map<UUID, Long> cooldown = new HashMap<>();
    /** Players who failed to travel, blocked until this tick. */
    private final Map<UUID, Long> blocked = new HashMap<>();
    /** Which end each player or entity is currently standing inside. */
    private final Map<UUID, End> inside = new HashMap<>();
    /**
     * The last tick passed to tick(); cooldowns, blocks and entry denials are compared against it.
     */
    private long tick;

    TravelGates(PortalsPlugin plugin, DestinationChunks chunks, LongSupplier clock) {
        this.plugin = plugin;
        this.chunks = chunks;
        this.clock = clock;
        this.settings = Settings.read(plugin.getConfig());
        this.upgrades = new GateUpgrades(plugin.getDataFolder().toPath().resolve("upgrades.yml"),
                GateUpgrades.Rules.read(plugin.getConfig()), plugin.core().data().files());
        this.points = new TravelPoints(plugin.getDataFolder().toPath().resolve("travel.yml"),
                plugin.core().data().files());
        this.energy = new PortalEnergy(plugin.getDataFolder().toPath().resolve("energy.yml"),
                PortalEnergy.Rules.read(plugin.getConfig()), plugin.core().data().files());
        this.spawns = new SpawnPoints(plugin.getDataFolder().toPath().resolve("spawn.yml"),
                plugin.core().data().files());
    }

    boolean enabled() { return settings.enabled(); }

    void reload() {
        settings = Settings.read(plugin.getConfig());
        energy.rules(PortalEnergy.Rules.read(plugin.getConfig()));
        upgrades.rules(GateUpgrades.Rules.read(plugin.getConfig()));
        // Copied because breakDown removes gates from the map.
        for (Gate gate : List.copyOf(gates.values())) {
            if (switchedOff(gate)) breakDown(gate, plugin.getServer().getWorld(gate.shape.world()));
        }
    }

    GateUpgrades upgrades() { return upgrades; }

    Msg upgradeRefusal(Player player) {
        if (!upgrades.rules().enabled()) return new Msg(false, "feature-off");
        // Upgrades stay available with travel gates off as long as spawn is on.
        if (!settings.enabled() && !PortalSwitches.spawn(plugin.getConfig())) {
            return new Msg(false, "feature-off");
        }
        if (!player.hasPermission("vystormportals.upgrades")) return new Msg(false, "denied");
        return null;
    }

    /** Buys the next level of a track; creative players pay nothing. */
    Msg upgradeMsg(Player player, GateUpgrades.Track track) {
        Msg refused = upgradeRefusal(player);
        if (refused != null) return refused;
        // Door gates have one shape, so a size level would buy nothing.
        if (track == GateUpgrades.Track.SIZE && doorLook()) return new Msg(false, "feature-off");
        GateUpgrades.Rules rules = upgrades.rules();
        int before = upgrades.level(player.getUniqueId(), track);
        boolean free = player.getGameMode() == GameMode.CREATIVE;
        // Creative players report unlimited levels so the level check passes, and the payment
        // callback takes nothing from them.
        GateUpgrades.Outcome outcome = upgrades.buy(player.getUniqueId(), track,
                free ? Integer.MAX_VALUE : player.getLevel(),
                cost -> { if (!free) player.giveExpLevels(-cost); });
        String label = plugin.plain(player, "upgrade.track-" + track.key);
        return switch (outcome) {
            case BOUGHT -> {
                player.playSound(player.getLocation(), "minecraft:entity.player.levelup", 0.6f, 1.4f);
                // before + 1 is the level just bought. Creative players are shown a cost of 0.
                yield new Msg(true, "upgrade.bought", label,
                        rules.value(track, before + 1),
                        free ? 0 : rules.cost(track, before + 1));
            }
            case MAXED -> new Msg(false, "upgrade.maxed", label);
            case TOO_FEW_LEVELS -> new Msg(false, "upgrade.too-few", label,
                    rules.cost(track, before + 1), player.getLevel());
            case OFF -> new Msg(false, "feature-off");
            case FAILED -> new Msg(false, "failed");
        };
    }

    void upgrade(Player player, GateUpgrades.Track track) {
        say(player, upgradeMsg(player, track));
    }

    TravelPoints points() { return points; }

    PortalEnergy.Rules energyRules() { return energy.rules(); }

    double energyNow(UUID player) { return energy.current(player, clock.getAsLong()); }

    /** Read-only live view of the open gates. */
    Collection<Gate> gates() { return Collections.unmodifiableCollection(gates.values()); }

    int maxHomes(Player player) {
        int best = settings.maxHomes();
        // The highest granted node above the configured maximum wins. For example, with a config
        // of 3, homes.5 gives 5, while homes.2 still gives 3.
        for (int n = 100; n > best; n--) {
            if (player.hasPermission("vystormportals.homes." + n)) return n;
        }
        return best;
    }

    /**
     * An explicit name wins; otherwise the home named by a
     * {@code vportal.home.} scoreboard tag, then "home" by name, then a
     * sole home. Several homes and no preference: show the list instead of
     * guessing.
     */
    void home(Player player, String name) {
        if (!check(player, "vystormportals.home")) return;
        if (!mayStart(player)) return;
        SortedMap<String, TravelPoints.Point> mine = points.homes(player.getUniqueId());
        if (mine.isEmpty()) { plugin.say(player, "gate.no-homes"); return; }
        if (name == null) {
            for (String tag : player.getScoreboardTags()) {
                // The first matching tag wins. The tag's name must already exist as a home key.
                if (tag.startsWith("vportal.home.")
                        && mine.containsKey(tag.substring("vportal.home.".length()))) {
                    name = tag.substring("vportal.home.".length());
                    break;
                }
            }
        }
        // Several homes with no "home" among them fall back to the list. Otherwise "home" is used,
        // or the sole home.
        if (name == null && mine.size() > 1 && !mine.containsKey("home")) {
            homes(player);
            return;
        }
        String key = name == null ? (mine.containsKey("home") ? "home" : mine.firstKey())
                : name.toLowerCase(Locale.ROOT);
        TravelPoints.Point point = mine.get(key);
        if (point == null) {
            plugin.say(player, "gate.unknown-home", key);
            return;
        }
        open(player, Kind.HOME, key, point);
    }

    /** A feedback message that can be sent now or shown inside a confirmation. */
    record Msg(boolean ok, String key, Object... args) {}

    private void say(Player player, Msg msg) {
        plugin.say(player, msg.key(), msg.args());
    }

    void setHome(Player player, String name) {
        requestSet(player, Kind.HOME, name, () -> {});
    }

    Msg setHomeMsg(Player player, String name) {
        return setHomeMsg(player, name, null);
    }

    /** {@code proposed} pins the position previewed in the confirmation. */
    private Msg setHomeMsg(Player player, String name, TravelPoints.Point proposed) {
        Msg refused = refusal(player, "vystormportals.home");
        if (refused != null) return refused;
        String key = name == null ? "home" : name.toLowerCase(Locale.ROOT);
        if (!TravelPoints.validName(key)) return new Msg(false, "gate.invalid-name");
        SortedMap<String, TravelPoints.Point> mine = points.homes(player.getUniqueId());
        int max = maxHomes(player);
        // Overwriting an existing name is allowed at the limit; only a new name is refused. With a
        // limit of 0 no home can be set.
        if (!mine.containsKey(key) && mine.size() >= max) return new Msg(false, "gate.home-limit", max);
        TravelPoints.Point destination = proposed == null ? here(player) : proposed;
        // Refuse points without room to stand.
        Msg unsafe = plugin.standingRoom(destination, player.getHeight());
        if (unsafe != null) return unsafe;
        try {
            points.setHome(player.getUniqueId(), key, destination);
            return new Msg(true, "gate.home-set", key);
        } catch (IOException exception) {
            plugin.getLogger().warning("Cannot save travel.yml: " + exception.getMessage());
            return new Msg(false, "failed");
        }
    }

    void deleteHome(Player player, String name) {
        say(player, deleteHomeMsg(player, name));
    }

    Msg deleteHomeMsg(Player player, String name) {
        Msg refused = refusal(player, "vystormportals.home");
        if (refused != null) return refused;
        try {
            if (points.deleteHome(player.getUniqueId(), name.toLowerCase(Locale.ROOT))) {
                return new Msg(true, "gate.home-deleted", name);
            }
            return new Msg(false, "gate.unknown-home", name);
        } catch (IOException exception) {
            return new Msg(false, "failed");
        }
    }

    void homes(Player player) {
        if (!check(player, "vystormportals.home")) return;
        Set<String> mine = points.homes(player.getUniqueId()).keySet();
        if (mine.isEmpty()) plugin.say(player, "gate.no-homes");
        else plugin.say(player, "gate.homes", String.join(", ", mine), mine.size(), maxHomes(player));
    }

    void warp(Player player, String name) {
        if (!check(player, "vystormportals.warp")) return;
        if (!mayStart(player)) return;
        String key = name.toLowerCase(Locale.ROOT);
        TravelPoints.Point point = points.warps().get(key);
        if (point == null || !mayUseWarp(player, key)) {
            plugin.say(player, "gate.unknown-warp", key);
            return;
        }
        open(player, Kind.WARP, key, point);
    }

    /**
     * Whether a warp is visible to, and openable by, this player: the base
     * permission plus either {@code vystormportals.warp.*}, the per-warp
     * node, or permission-per-warp switched off.
     */
    boolean mayUseWarp(Player player, String name) {
        return player.hasPermission("vystormportals.warp")
                && (player.hasPermission("vystormportals.warp.*")
                    || player.hasPermission("vystormportals.warp." + name)
                    || !permissionPerWarp());
    }

    /** Off by default. */
    private boolean permissionPerWarp() {
        return plugin.getConfig().getBoolean("travel-gates.warps.permission-per-warp", false);
    }

    /** Same proposal-and-confirm flow as setting a home. */
    void setWarp(Player player, String name) {
        requestSet(player, Kind.WARP, name, () -> {});
    }

    Msg setWarpMsg(Player player, String name) {
        return setWarpMsg(player, name, null);
    }

    /** {@code proposed} is the position the confirmation previewed. */
    private Msg setWarpMsg(Player player, String name, TravelPoints.Point proposed) {
        Msg refused = refusal(player, "vystormportals.warp.manage");
        if (refused != null) return refused;
        String key = name.toLowerCase(Locale.ROOT);
        if (!TravelPoints.validName(key)) return new Msg(false, "gate.invalid-name");
        TravelPoints.Point destination = proposed == null ? here(player) : proposed;
        Msg unsafe = plugin.standingRoom(destination, player.getHeight()); // see setHomeMsg
        if (unsafe != null) return unsafe;
        try {
            points.setWarp(key, destination);
            return new Msg(true, "gate.warp-set", key);
        } catch (IOException exception) {
            return new Msg(false, "failed");
        }
    }

    void deleteWarp(Player player, String name) {
        say(player, deleteWarpMsg(player, name));
    }

    Msg deleteWarpMsg(Player player, String name) {
        Msg refused = refusal(player, "vystormportals.warp.manage");
        if (refused != null) return refused;
        try {
            if (points.deleteWarp(name.toLowerCase(Locale.ROOT))) {
                return new Msg(true, "gate.warp-deleted", name);
            }
            return new Msg(false, "gate.unknown-warp", name);
        } catch (IOException exception) {
            return new Msg(false, "failed");
        }
    }

    void warps(Player player) {
        if (!check(player, "vystormportals.warp")) return;
        List<String> list = points.warps().keySet().stream()
                .filter(w -> mayUseWarp(player, w)).toList();
        if (list.isEmpty()) plugin.say(player, "gate.no-warps");
        else plugin.say(player, "gate.warps", String.join(", ", list));
    }

    void energy(Player player) {
        PortalEnergy.Rules rules = energy.rules();
        if (!rules.enabled()) {
            plugin.say(player, "feature-off");
            return;
        }
        // Energy is only meaningful while travel gates are on.
        if (!settings.enabled()) {
            plugin.needs(player, "travel-gates.enabled");
            return;
        }
        double value = energy.current(player.getUniqueId(), clock.getAsLong());
        long full = rules.secondsUntil(value, rules.max());
        plugin.say(player, "gate.energy", (long) Math.floor(value), (long) rules.max(), time(full));
    }

    List<String> homeNames(Player player) {
        return List.copyOf(points.homes(player.getUniqueId()).keySet());
    }

    List<String> warpNames(Player player) {
        return points.warps().keySet().stream().filter(w -> mayUseWarp(player, w)).toList();
    }

    private boolean check(Player player, String permission) {
        Msg refused = refusal(player, permission);
        if (refused != null) say(player, refused);
        return refused == null;
    }

    private Msg refusal(Player player, String permission) {
        // Any node under vystormportals.home uses the homes switch. All others, warp.manage
        // included, use the warps switch.
        String path = permission.startsWith("vystormportals.home")
                        ? "travel-gates.homes.enabled" : "travel-gates.warps.enabled";
        if (!PortalSwitches.on(plugin.getConfig(), path)) return new Msg(false, "feature-off");
        if (!settings.enabled()) {
            return new Msg(false, "feature-needs",
                    plugin.plain(player, PortalSwitches.labelKey("travel-gates.enabled")),
                    "travel-gates.enabled");
        }
        if (!player.hasPermission(permission)) return new Msg(false, "denied");
        return null;
    }

    /** Where a confirmation says a point is. */
    String describe(TravelPoints.Point point) {
        World world = plugin.getServer().getWorld(point.world());
        return String.format(Locale.ROOT, "%s (%.2f, %.2f, %.2f)",
                world == null ? point.world() : world.getName(), point.x(), point.y(), point.z());
    }

    private TravelPoints.Point saved(Player player, Kind kind, String key) {
        return kind == Kind.HOME ? points.homes(player.getUniqueId()).get(key)
                : points.warps().get(key);
    }

    /**
     * Sets a home or warp at the player's position. Overwriting an existing
     * point asks for confirmation first and shows the old and new position;
     * a name's first use saves at once.
     *
     * {@code done} runs after the choice, whether performed or abandoned.
     */
    void requestSet(Player player, Kind kind, String name, Runnable done) {
        String key = name == null ? "home" : name.toLowerCase(Locale.ROOT);
        Msg denied = refusal(player, kind == Kind.HOME
                ? "vystormportals.home" : "vystormportals.warp.manage");
        if (denied != null) { say(player, denied); done.run(); return; }
        TravelPoints.Point old = saved(player, kind, key);
        // Captured now, so confirming later saves where the command was given, not where the
        // player stands at that moment.
        TravelPoints.Point proposed = here(player);
        Runnable save = () -> {
            // The point may have changed while the confirmation was open.
            if (Objects.equals(old, saved(player, kind, key))) {
                say(player, kind == Kind.HOME ? setHomeMsg(player, key, proposed)
                        : setWarpMsg(player, key, proposed));
            } else {
                plugin.say(player, "qol.changed");
            }
            done.run();
        };
        // done also serves as the confirmation's cancel action, so it runs exactly once either
        // way.
        if (old == null) save.run();
        else plugin.confirm(player, kind == Kind.HOME ? "travel.set-home" : "travel.set-warp",
                key + "\n" + describe(old) + " → " + describe(proposed), save, done);
    }

    static TravelPoints.Point here(Player player) {
        Location l = player.getLocation();
        return new TravelPoints.Point(player.getWorld().getUID(), l.getX(), l.getY(), l.getZ(),
                l.getYaw(), l.getPitch());
    }

    /**
     * For example, 125 gives "2m 5s", 59 gives "59s" and a negative value gives "-".
     */
    static String time(long seconds) {
        if (seconds < 0) return "-";
        return seconds >= 60 ? (seconds / 60) + "m " + (seconds % 60) + "s" : seconds + "s";
    }

    void open(Player player, Kind kind, String name, TravelPoints.Point target) {
        open(player, kind, name, target, true, true);
    }

    /**
     * Opens a gate to the target, or teleports directly.
     *
     * @param gateWanted false for instant transport with no gate
     * @param charge false to travel without spending energy
     */
    void open(Player player, Kind kind, String name, TravelPoints.Point target,
            boolean gateWanted, boolean charge) {
        World destination = plugin.getServer().getWorld(target.world());
        if (destination == null) {
            plugin.say(player, "unavailable");
            return;
        }
        if (player.isInsideVehicle()) {
            plugin.say(player, "gate.vehicle");
            return;
        }
        // A player with no cooldown entry gets 0 - tick, which is never positive.
        long wait = cooldown.getOrDefault(player.getUniqueId(), 0L) - tick;
        // The energy bypass also skips the cooldown.
        if (wait > 0 && !player.hasPermission("vystormportals.energy.bypass")) {
            // Rounds ticks up to seconds: 21 ticks shows 2.
            plugin.say(player, "gate.cooldown", (wait + 19) / 20);
            return;
        }
        // Instant teleport: no build, no frame, no chunk held open.
        if (!gateWanted) { direct(player, target, charge); return; }

        // Find room before anything is spent.
        TravelGate shape = place(player);
        if (shape == null) {
            plugin.say(player, "gate.no-room");
            return;
        }
        // An unused previous gate is credited back against the new one.
        Gate previous = gates.get(player.getUniqueId());
        // Only an unused previous gate gives credit; a crossed one is worth 0.
        double credit = previous == null || previous.used ? 0 : previous.cost;

        double cost = 0;
        PortalEnergy.Rules rules = energy.rules();
        if (charge && rules.enabled() && !player.hasPermission("vystormportals.energy.bypass")) {
            // Measured from the new gate's centre. -1 marks a cross-world trip for rules.cost.
            double distance = destination.equals(player.getWorld())
                    ? Math.sqrt(shape.centre().distanceSquared(new Point3(
                            target.x(), target.y(), target.z())))
                    : -1;
            cost = rules.cost(distance);
        }
        long now = clock.getAsLong();
        // Refund and charge in one step.
        if (!energy.replace(player.getUniqueId(), credit, cost, now)) {
            // What the player could spend after the credit, capped at the maximum. For example,
            // current 40, credit 30 and max 60 give 60.
            double available = Math.min(rules.max(),
                    energy.current(player.getUniqueId(), now) + credit);
            // With no recharge, a different message is sent because waiting will not help.
            plugin.say(player, rules.perMinute() == 0
                    ? "gate.no-recharge" : "gate.no-energy",
                    (long) cost, (long) available,
                    time(rules.secondsUntil(available, cost)));
            return;
        }
        // Replace any previous gate quietly.
        close(player.getUniqueId(), false);
        if (cost > 0) showEnergy(player, cost);
        // The gate forms over the build time, then stays open.
        int build = upgrades.buildTicks(player.getUniqueId());
        int open = upgrades.openTicks(player.getUniqueId());
        // Open time runs from the end of forming. For example, at tick 1000 with build 40 and open
        // 200, the gate is ready at 1040 and expires at 1240.
        Gate gate = new Gate(shape, player.getUniqueId(), kind, name, target,
                tick + build, tick + build + open, cost,
                doorLook() ? TravelGate.Size.DOOR : upgrades.size(player.getUniqueId()));
        gate.build = build;
        gates.put(player.getUniqueId(), gate);
        // The cooldown starts when the gate is ordered, not when it finishes forming.
        cooldown.put(player.getUniqueId(), tick + settings.cooldownTicks());

        // Keep the destination chunks loaded.
        chunks.touch(gate.exit, tick);

        // A zero build time announces at once; tick() then sees announced and skips it.
        if (build <= 0) { ready(gate, player.getWorld()); return; }

        Point3 c = shape.centre();
        if (PortalsPlugin.effect(player, "sound")) {
            player.playSound(new Location(player.getWorld(), c.x(), c.y(), c.z()),
                    "minecraft:block.respawn_anchor.charge", 0.6f, 1.2f);
        }
        // Seconds rounded up: 41 ticks shows 3.
        plugin.actionBar(player, "gate.forming-bar", (build + 19) / 20);
    }

    /** Announces a gate that has finished forming. */
    private void ready(Gate gate, World world) {
        // Set first; ready() can be reached from open() or from tick().
        gate.announced = true;
                // Everyone nearby who may use the gate sees and hears it open.
                Point3 c = gate.shape.centre();
                Location spot = new Location(world, c.x(), c.y(), c.z());
                for (Player viewer : world.getPlayers()) {
                    if (!mayEnter(viewer, gate)) continue;
                    // 48 blocks
                    if (viewer.getLocation().distanceSquared(spot) > 2304.0) continue;
                    if (PortalsPlugin.effect(viewer, "sound")) {
                        viewer.playSound(spot, "minecraft:block.beacon.activate", 0.6f, 1.6f);
                    }
                    if (PortalsPlugin.effect(viewer, "particles")) {
                        viewer.spawnParticle(Particle.REVERSE_PORTAL, spot,
                                60, 0.6, 0.6, 0.6, 0.05);
                    }
                }
        if (plugin.getServer().getPlayer(gate.opener) instanceof Player opener) {
            plugin.actionBar(opener, gate.kind == Kind.HOME ? "gate.opened-home"
                    : gate.kind == Kind.SPAWN ? "gate.opened-spawn"
                    : settings.shareWarps() ? "gate.opened-warp" : "gate.opened-private",
                    gate.name, (gate.expires - gate.ready) / 20);
        }
    }

    /**
     * Places the far end once its chunk is loaded. Tried only once; without
     * room there the gate is one-way.
     */
    private void placeFar(Gate gate) {
        // While the target chunk is unloaded this returns without setting farTried, so the far end
        // is tried again on every call until the chunk loads. An unloaded world or a disabled
        // return marks it tried for good.
        if (gate.farTried) return;
        World world = plugin.getServer().getWorld(gate.target.world());
        if (world == null) { gate.farTried = true; return; }
        TravelPoints.Point t = gate.target;
        // Math.floor before the shift keeps negative coordinates in the right chunk. x = -0.5
        // floors to -1 and lands in chunk -1, where a plain int cast would give 0.
        if (!world.isChunkLoaded((int) Math.floor(t.x()) >> 4, (int) Math.floor(t.z()) >> 4)) return;
        gate.farTried = true;
        // farTried is already set, so with returns switched off the gate stays one-way and this
        // path sends no warning.
        if (!plugin.getConfig().getBoolean("travel-gates.return", true)) return;
        // Floor gates use the bought size; upright ones copy this end's frame.
        TravelGate.Size size = gate.shape.floor() ? gate.size
                : new TravelGate.Size(gate.shape.width(), gate.shape.height());
        gate.ends[1].shape = TravelGate.placeBehind(t.world(), t.x(), t.y(), t.z(),
                Float.isNaN(t.yaw()) ? 0 : t.yaw(), size, probe(world));
        // No return gate: tell the opener the trip is one-way.
        if (gate.ends[1].shape == null && plugin.getServer().getPlayer(gate.opener) instanceof Player p) {
            warnOneWay(p, gate);
        }
    }

    /** Once per player per gate. */
    private void warnOneWay(Player player, Gate gate) {
        if (gate.oneWayWarnings.add(player.getUniqueId())) plugin.say(player, "gate.one-way");
    }

    /** Instant transport: no gate, energy only when charged. */
    private void direct(Player player, TravelPoints.Point target, boolean charge) {
        // The world is not null here because open() checked it first. Energy is taken before the
        // teleport and refunded if the arrival fails.
        World world = plugin.getServer().getWorld(target.world());
        Location location = exact(player, target);
        double cost = 0;
        PortalEnergy.Rules rules = energy.rules();
        long now = clock.getAsLong();
        if (charge && rules.enabled() && !player.hasPermission("vystormportals.energy.bypass")) {
            // Distance from where the player stands.
            double distance = world.equals(player.getWorld())
                    ? player.getLocation().distance(location) : -1;
            cost = rules.cost(distance);
            try {
                if (!energy.take(player.getUniqueId(), cost, now)) {
                    double have = energy.current(player.getUniqueId(), now);
                    plugin.say(player, rules.perMinute() == 0
                            ? "gate.no-recharge" : "gate.no-energy",
                            (long) cost, (long) Math.floor(have),
                            time(rules.secondsUntil(have, cost)));
                    return;
                }
            } catch (IOException failure) {
                plugin.say(player, "failed");
                return;
            }
        }
        // A failed arrival refunds what was taken.
        if (!arrive(player, location)) {
            if (cost > 0) {
                try { energy.refund(player.getUniqueId(), cost, clock.getAsLong()); }
                        catch (IOException ignored) {}
            }
            return;
        }
        if (cost > 0) showEnergy(player, cost);
        // The cooldown is set only after a successful arrival.
        cooldown.put(player.getUniqueId(), tick + settings.cooldownTicks());
    }

    /** Settles the landing and teleports; false if unsafe or cancelled. */
    private boolean arrive(Player player, Location location) {
        Location exact = location;
        location = plugin.settle(location, player.getHeight());
        if (location == null) { plugin.say(player, "unsafe"); return false; }
        if (location.getY() != exact.getY()) {
            // Tell the player the landing was moved.
            plugin.say(player, "gate.moved", (int) Math.round(location.getY() - exact.getY()));
        }
        // Close the player's previews before leaving.
        release(player.getUniqueId());
        if (!player.teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN)) {
            plugin.say(player, "cancelled");
            return false;
        }
        plugin.travelled(player);
        player.setFallDistance(0);
        if (PortalsPlugin.effect(player, "particles")) {
            player.spawnParticle(Particle.REVERSE_PORTAL,
                    location.clone().add(0, 1, 0), 40, 0.4, 0.7, 0.4, 0.05);
        }
        if (PortalsPlugin.effect(player, "sound")) {
            player.playSound(location, "minecraft:entity.enderman.teleport", 0.5f, 1.3f);
        }
        return true;
    }

    // ---------------------------------------------------------------
    // Spawn
    // ---------------------------------------------------------------

    SpawnPoints spawns() { return spawns; }

    /** Spawn has its own switch. */
    Msg spawnRefusal(Player player, String permission) {
        if (!PortalSwitches.spawn(plugin.getConfig())) return new Msg(false, "feature-off");
        if (!player.hasPermission(permission)) return new Msg(false, "denied");
        return null;
    }

    /** The command; shares the gate guards and cooldown. */
    void spawn(Player player) {
        Msg refused = spawnRefusal(player, "vystormportals.spawn");
        if (refused != null) { say(player, refused); return; }
        if (!mayStart(player)) return;
        TravelPoints.Point point = spawnPoint(player.getWorld());
        if (point == null) { plugin.say(player, "unavailable"); return; }
        FileConfiguration c = plugin.getConfig();
        open(player, Kind.SPAWN, "spawn", point,
                c.getBoolean("spawn.use-gate", true), c.getBoolean("spawn.energy", true));
    }

    private boolean mayStart(Player player) {
        return plugin.flags.allowed(PortalFlags.Key.COMMANDS, player, player.getLocation(), true);
    }

    /** Admin: {@code /spawn set}. */
    void setSpawn(Player player) { say(player, setSpawnMsg(player)); }

    /** Sets the regular spawn. */
    Msg setSpawnMsg(Player player) { return setSpawnMsg(player, SpawnPoints.Kind.SPAWN); }

    /** Admin: sets the regular or first-join spawn at the player's position. */
    Msg setSpawnMsg(Player player, SpawnPoints.Kind kind) {
        Msg refused = spawnRefusal(player, "vystormportals.spawn.set");
        if (refused != null) return refused;
        SpawnPoints.Scope scope = SpawnPoints.Scope.read(plugin.getConfig());
        try {
            spawns.set(kind, scope, here(player));
            String key = (kind == SpawnPoints.Kind.FIRST ? "gate.first-spawn-set" : "gate.spawn-set")
                    + (scope == SpawnPoints.Scope.WORLD ? "-world" : "");
            return new Msg(true, key, player.getWorld().getName());
        } catch (IOException e) {
            plugin.getLogger().warning("Cannot save spawn.yml: " + e.getMessage());
            return new Msg(false, "failed");
        }
    }

    /** Admin: remove the first-spawn point; the server spawn is untouched. */
    Msg clearFirstSpawnMsg(Player player) {
        Msg refused = spawnRefusal(player, "vystormportals.spawn.set");
        if (refused != null) return refused;
        try {
            return spawns.clear(SpawnPoints.Kind.FIRST, SpawnPoints.Scope.read(plugin.getConfig()),
                    player.getWorld().getUID())
                    ? new Msg(true, "gate.first-spawn-cleared")
                    : new Msg(false, "gate.first-spawn-none");
        } catch (IOException e) {
            plugin.getLogger().warning("Cannot save spawn.yml: " + e.getMessage());
            return new Msg(false, "failed");
        }
    }

    boolean firstSpawnSet(World world) {
        return spawns.resolve(SpawnPoints.Kind.FIRST,
                SpawnPoints.Scope.read(plugin.getConfig()), world.getUID()).isPresent();
    }

    /**
     * The set spawn point, or else the spawn of the current world (world
     * scope) or of the first world. Null when there is no world.
     */
    TravelPoints.Point spawnPoint(World current) {
        SpawnPoints.Scope scope = SpawnPoints.Scope.read(plugin.getConfig());
        // Falls back to the world spawn when no point is set or its world is not loaded.
        Optional<TravelPoints.Point> set = spawns.resolve(scope, current.getUID());
        if (set.isPresent() && plugin.getServer().getWorld(set.get().world()) != null) {
            return set.get();
        }
        // Server scope falls back to the first world in the server's list; none gives null.
        World world = scope == SpawnPoints.Scope.WORLD ? current
                : (plugin.getServer().getWorlds().isEmpty() ? null
                        : plugin.getServer().getWorlds().getFirst());
        if (world == null) return null;
        Location l = world.getSpawnLocation();
        // Centre of the spawn block.
        return new TravelPoints.Point(world.getUID(), l.getBlockX() + 0.5, l.getY(),
                l.getBlockZ() + 0.5, l.getYaw(), 0);
    }

    /** The dedicated first-spawn point, or empty. No server fallback. */
    Optional<TravelPoints.Point> firstSpawnPoint(World current) {
        return spawns.resolve(SpawnPoints.Kind.FIRST,
                SpawnPoints.Scope.read(plugin.getConfig()), current.getUID())
                .filter(p -> plugin.getServer().getWorld(p.world()) != null);
    }

    /**
     * Where a joining player goes, or null for the server's default: the
     * first-spawn point (falling back to spawn) on a first join when that is
     * enabled, otherwise spawn when on-join is enabled.
     */
    static TravelPoints.Point joinTarget(boolean spawnOn, boolean onFirstJoin, boolean onJoin,
            boolean firstJoin, Optional<TravelPoints.Point> first,
            Supplier<TravelPoints.Point> spawn) {
        if (!spawnOn) return null;
        // On a first join with first-join spawning on, the first-spawn point is used, or spawn if
        // none, even when on-join is off. The supplier is only called when spawn is needed.
        return firstJoin && onFirstJoin ? first.orElseGet(spawn)
                : onJoin ? spawn.get() : null;
    }

    Location joinSpawn(Player player, boolean firstJoin) {
        FileConfiguration c = plugin.getConfig();
        if (!PortalSwitches.spawn(c)) return null;
        boolean onFirst = PortalSwitches.onOff(c, "spawn.on-first-join");
        boolean onJoin = PortalSwitches.onOff(c, "spawn.on-join");
        // Same null cases as joinTarget, checked early so no spawn point is resolved when it would
        // be ignored.
        if (!onJoin && (!firstJoin || !onFirst)) return null;
        World world = player.getWorld();
        return location(joinTarget(true, onFirst, onJoin, firstJoin,
                firstJoin && onFirst ? firstSpawnPoint(world) : Optional.empty(), () -> spawnPoint(world)));
    }

    /** Where a respawning player goes, or null to keep the server's choice (bed or anchor included). */
    Location respawnSpawn(World respawnWorld, boolean bedOrAnchor) {
        FileConfiguration c = plugin.getConfig();
        // A bed or anchor respawn always keeps the server's choice.
        if (bedOrAnchor || !PortalSwitches.spawn(c)
                || !PortalSwitches.onOff(c, "spawn.on-respawn") || respawnWorld == null) return null;
        return location(spawnPoint(respawnWorld));
    }

    private Location location(TravelPoints.Point p) {
        World world = p == null ? null : plugin.getServer().getWorld(p.world());
        // A missing point or unloaded world gives null, and the caller keeps the server default.
        return world == null ? null
                : new Location(world, p.x(), p.y(), p.z(), p.yaw(), p.pitch());
    }

    /** The point's location; a missing yaw or pitch keeps the player's own. */
    Location exact(Player player, TravelPoints.Point p) {
        World world = plugin.getServer().getWorld(p.world());
        Location now = player.getLocation();
        // NaN yaw or pitch means none was stored. The world may be null here, so callers check it
        // first.
        return new Location(world, p.x(), p.y(), p.z(),
                Float.isNaN(p.yaw()) ? now.getYaw() : p.yaw(),
                Float.isNaN(p.pitch()) ? now.getPitch() : p.pitch());
    }

    /**
     * Finds room for a gate at the player: a floor gate when looking steeply
     * down (if allowed and possible), otherwise an upright gate facing them.
     */
    TravelGate place(Player player) {
        Location l = player.getLocation();
        World world = player.getWorld();
        // Slightly sunk feet round up to their block: 63.995 gives 64. Standing on a slab at 64.5
        // gives 65.
        int y = (int) Math.ceil(l.getY() - 0.01);
        int facing = TravelGate.facing(l.getYaw());
        TravelGate.Size size = doorLook() ? TravelGate.Size.DOOR : upgrades.size(player.getUniqueId());

        // Pitch 55 or more is looking steeply down. Without room for a floor gate this falls
        // through to an upright one.
        if (!doorLook() && l.getPitch() >= TravelGate.FLOOR_PITCH && plugin.getConfig().getBoolean("travel-gates.floor-gates", true)) {
            TravelGate flat = TravelGate.placeFloor(world.getUID(),
                    l.getBlockX(), y, l.getBlockZ(), facing, size.width(), probe(world));
            if (flat != null) return flat;
        }
        return TravelGate.place(world.getUID(), l.getBlockX(), y, l.getBlockZ(),
                facing, size, probe(world));
    }

    /** Reads blocks for placement; never loads a chunk. */
    static TravelGate.Probe probe(World world) {
        return new TravelGate.Probe() {
            private Block at(int x, int y, int z) {
                // Outside the build height or in an unloaded chunk the block is unknown, and wall,
                // free and floor all answer false.
                if (y < world.getMinHeight() || y >= world.getMaxHeight()
                        || !world.isChunkLoaded(x >> 4, z >> 4)) return null;
                return world.getBlockAt(x, y, z);
            }
            public boolean wall(int x, int y, int z) {
                Block b = at(x, y, z);
                // Blocks with a tile state never count as a wall.
                return b != null && b.getType().isOccluding() && !(b.getState() instanceof TileState);
            }
            public boolean free(int x, int y, int z) {
                Block b = at(x, y, z);
                // Liquids and powder snow never count as free space.
                return b != null && b.isPassable() && !b.isLiquid()
                        && b.getType() != Material.POWDER_SNOW;
            }
            public boolean floor(int x, int y, int z) {
                Block b = at(x, y, z);
                return b != null && b.getType().isSolid();
            }
        };
    }

    private void showEnergy(Player player, double cost) {
        PortalEnergy.Rules rules = energy.rules();
        double value = energy.current(player.getUniqueId(), clock.getAsLong());
        // Falls back to chat when the HUD cannot be shown.
        try {
            plugin.core().gui().huds().of(plugin.owner).show(player, HudCard
                            .of(Material.ENDER_PEARL, plugin.plain(player, "gate.energy-title"),
                                    (long) Math.floor(value) + "/" + (long) rules.max(),
                                    value / rules.max(), "-" + (long) cost)
                            .withAccent(HudCard.Accent.PURPLE), 60);
        } catch (RuntimeException noHud) {
            plugin.say(player, "gate.energy-used", (long) cost, (long) Math.floor(value), (long) rules.max());
        }
    }

    /**
     * Advances every gate by one tick.
     */
    void tick(long now) {
        // Gates are copied because breakDown removes them from the map. Expiry and switch-off are
        // checked before the chunks are touched again.
        tick = now;
        for (Gate gate : List.copyOf(gates.values())) {
            World world = plugin.getServer().getWorld(gate.shape.world());
            if (world == null || now >= gate.expires || switchedOff(gate)) {
                breakDown(gate, world);
                continue;
            }
            // Keep the destination chunks loaded.
            chunks.touch(gate.exit, now);

            if (now < gate.ready) { forming(gate, world, now); continue; }
            if (!gate.announced) ready(gate, world);

            placeFar(gate);

            if (gate.ends[1].shape != null) {
                // The far end's frame chunks are held too, so the return end stays usable.
                chunks.touch(gate.exitFrame(1), now);
            }

            long left = gate.expires - now;
            // With 60 or more ticks left this draws every 5 ticks. Under 3 seconds it also draws
            // on every even tick: ticks 0, 2, 4, 5, 6, 8, 10, ….
            if (now % 5 == 0 || (left < 60 && now % 2 == 0)) {
                // Every five ticks, every two while closing; smoke while closing.
                Particle particle = left < 60
                        ? Particle.SMOKE : Particle.PORTAL;
                for (End end : gate.ends) {
                    outline(gate, end, particle, end.shape == null
                            ? List.<Point3>of() : end.shape.edges(5));
                }
            }
            // The countdown lands on whole seconds, 60, 40 and 20 ticks left, shown as 3, 2, 1.
            // Zero is never shown because the gate breaks down at expiry.
            if (left % 20 == 0) {
                if (plugin.getServer().getPlayer(gate.opener) instanceof Player opener) {
                    if (left <= 60) plugin.actionBar(opener, "gate.closing", left / 20);
                }
                // Travellers get the countdown too.
                if (left <= 60) {
                    for (UUID id : gate.travellers) {
                        if (id.equals(gate.opener)) continue;
                        if (plugin.getServer().getPlayer(id) instanceof Player visitor) {
                            plugin.actionBar(visitor, "gate.closing", left / 20);
                        }
                    }
                }
            }
        }
        // Failures here are reported and retried later instead of breaking the tick.
        if (!gates.isEmpty() && plugin.getConfig().getBoolean("travel-gates.entities", true)) {
            if (plugin.retry("Gate entity travel", now)) {
                try {
                    entities(now);
                    plugin.recovered("Gate entity travel");
                } catch (RuntimeException failure) {
                    plugin.failed("Gate entity travel", now, failure);
                }
            }
        }
        // Every 200 ticks, 10 seconds, expired cooldowns and blocks are pruned.
        if (now % 200 == 0) {
            cooldown.entrySet().removeIf(e -> e.getValue() <= now);
            blocked.entrySet().removeIf(e -> e.getValue() <= now);
            // With no gate there is nothing to be inside.
            if (gates.isEmpty()) inside.clear();
        }
        // Energy is saved at most every 100 ticks, and only when it changed.
        if (now % 100 == 0 && energy.dirty()) {
            try {
                energy.flush(clock.getAsLong());
            } catch (IOException failure) {
                plugin.getLogger().warning("Cannot save energy.yml: " + failure.getMessage());
            }
        }
    }

    /** Whether the gate's feature has been switched off, e.g. by a reload. */
    private boolean switchedOff(Gate gate) {
        if (gate.kind == Kind.SPAWN) return !PortalSwitches.spawn(plugin.getConfig());
        return !settings.enabled() || !PortalSwitches.on(plugin.getConfig(),
                gate.kind == Kind.HOME ? "travel-gates.homes.enabled" : "travel-gates.warps.enabled");
    }

    /** While forming, the outline is drawn up to the built part and the opener sees a countdown. */
    private void forming(Gate gate, World world, long now) {
        // Fraction built: with build 40 and 10 ticks left it is 0.75. Math.max guards a zero build
        // time.
        double part = 1 - (double) (gate.ready - now) / Math.max(1, gate.build);
        if (now % 3 == 0) outline(gate, gate.ends[0], Particle.PORTAL,
                gate.shape.edges(6, part));
        // The countdown is updated only on whole-second boundaries.
        if ((gate.ready - now) % 20 != 0) return;
        if (plugin.getServer().getPlayer(gate.opener) instanceof Player opener) {
            plugin.actionBar(opener, "gate.forming-bar", (gate.ready - now) / 20);
        }
    }

    private void outline(Gate gate, End end, Particle particle, List<Point3> points) {
        TravelGate shape = end.shape;
        if (shape == null || points.isEmpty()) return; // end not placed
        World world = plugin.getServer().getWorld(shape.world());
        if (world == null) return;
        Vector centre = toVector(shape.centre());
        // Skip unloaded chunks.
        if (!world.isChunkLoaded(centre.getBlockX() >> 4, centre.getBlockZ() >> 4)) return;
        for (Player viewer : world.getPlayers()) {
            if (!PortalsPlugin.effect(viewer, "particles")) continue;
            // The end's index is found by identity.
            if (!mayEnter(viewer, gate, end == gate.ends[0] ? 0 : 1)) continue;
            if (viewer.getLocation().toVector().distanceSquared(centre) > 2304.0) continue;
            plugin.core().particle().visuals().particles(viewer, particle, points, null);
        }
    }

    private static Vector toVector(Point3 p) {
        return new Vector(p.x(), p.y(), p.z());
    }

    private void closeViews(Gate gate) {
        for (End end : gate.ends) {
            end.views.values().forEach(PortalView.Window::close);
            end.views.clear();
        }
        // Drops latches on this gate's ends, so no entity stays latched to an End that no longer
        // exists.
        inside.values().removeIf(other -> other == gate.ends[0] || other == gate.ends[1]);
    }

    private void breakDown(Gate gate, World world) {
        // Removes the entry only while it still maps to this gate. A newer gate for the same
        // opener therefore stays registered when an older one is broken down.
        gates.remove(gate.opener, gate);
        // Reset the preview failure state for this gate.
        plugin.recovered("Gate preview " + gate.opener);
        closeViews(gate);
        // Closing effects at each placed end.
        for (End end : gate.ends) {
            if (end.shape == null) continue;
            World shapeWorld = plugin.getServer().getWorld(end.shape.world());
            Point3 c = end.shape.centre();
            // Only in loaded chunks.
            if (shapeWorld == null || !shapeWorld.isChunkLoaded(
                    (int) Math.floor(c.x()) >> 4, (int) Math.floor(c.z()) >> 4)) continue;
            Location where = new Location(shapeWorld, c.x(), c.y(), c.z());

            for (Player viewer : shapeWorld.getPlayers()) {
                if (!mayEnter(viewer, gate, end == gate.ends[0] ? 0 : 1)) continue;
                if (viewer.getLocation().distanceSquared(where) > 2304.0) continue;
                if (PortalsPlugin.effect(viewer, "particles")) {
                    viewer.spawnParticle(Particle.SMOKE, where, 40, 0.6, 0.6, 0.6, 0.02);
                    viewer.spawnParticle(Particle.REVERSE_PORTAL, where, 40, 0.5, 0.5, 0.5, 0.2);
                }
                if (PortalsPlugin.effect(viewer, "sound")) {
                    viewer.playSound(where, "minecraft:block.respawn_anchor.deplete", 0.7f, 1.2f);
                }
            }
        }
        // A gate that closed without ever being crossed costs no energy.
        if (!gate.used && gate.cost > 0) {
            try {
                energy.refund(gate.opener, gate.cost, clock.getAsLong());
            } catch (IOException failure) {
                plugin.getLogger().warning("Cannot save energy.yml: " + failure.getMessage());
            }
            if (plugin.getServer().getPlayer(gate.opener) instanceof Player opener) {
                plugin.say(opener, "gate.refunded", (long) gate.cost);
            }
        }
    }

    /**
     * Closes a player's gate: with effects it breaks down (and refunds an
     * unused gate), without them it is removed silently.
     */
    void close(UUID opener, boolean effects) {
        Gate gate = gates.get(opener);
        if (gate == null) return;
        // The world may be null; breakDown then skips closing effects in unloaded worlds.
        if (effects) breakDown(gate, plugin.getServer().getWorld(gate.shape.world()));
        else {
            // No refund and no effects; open() relies on this after crediting the old cost.
            gates.remove(opener);
            closeViews(gate);
        }
    }

    /** The far end is only for the opener and those who crossed. */
    boolean mayEnter(Player player, Gate gate, int end) {
        if (end == 1) {
            return player.getUniqueId().equals(gate.opener)
                    || gate.travellers.contains(player.getUniqueId());
        }
        return mayEnter(player, gate);
    }

    boolean mayEnter(Player player, Gate gate) {
        if (player.getUniqueId().equals(gate.opener)) return true;
        if (gate.kind == Kind.SPAWN) {
            return plugin.getConfig().getBoolean("spawn.take-others-along", true)
                    && spawnRefusal(player, "vystormportals.spawn") == null;
        }
        return gate.kind == Kind.WARP && settings.shareWarps()
                && mayUseWarp(player, gate.name);
    }

    /** The closest gate end in view range that the player sees and may use. */
    Side nearest(Player player, Point3 eye) {
        Side best = null;
        // Starts at the squared view range, 144, so only ends closer than 12 blocks qualify.
        // Forming gates are skipped.
        double bestDistance = VIEW_RANGE * VIEW_RANGE;
        UUID world = player.getWorld().getUID();
        for (Gate gate : gates.values()) {
            // Forming gates cannot be previewed.
            if (tick < gate.ready) continue;
            for (int e = 0; e < 2; e++) {
                TravelGate shape = gate.ends[e].shape;
                if (shape == null || !shape.world().equals(world) || !shape.seenFrom(eye)) continue;
                if (!mayEnter(player, gate, e)) continue;
                double d = eye.distanceSquared(shape.centre());
                if (d < bestDistance) { bestDistance = d; best = new Side(gate, e); }
            }
        }
        return best;
    }

    /** Shows one end to a player as a live view into where it leads. */
    void show(Player player, Side side, Point3 eye, long now) {
        End end = side.here();
        // Only one preview per player.
        for (Gate other : gates.values()) {
            // Every other preview of this player is closed first, so a player has at most one open
            // preview.
            for (End e : other.ends) if (e != end) release(e, player.getUniqueId());
        }
        String operation = "Gate preview " + side.gate().opener;
        // While the retry policy is holding this operation back, the player's preview here is
        // closed too.
        if (!plugin.retry(operation, now)) {
            release(end, player.getUniqueId());
            return;
        }
        TravelGate shape = end.shape;
        boolean door = door(shape);
        PortalView.Window preview = end.views.get(player.getUniqueId());
        if (preview == null || preview.isClosed()) {
            try {
                // The door look passes no frame material; other looks use crying obsidian.
                preview = plugin.views().window(player, door ? null : Material.CRYING_OBSIDIAN);
                end.views.put(player.getUniqueId(), preview);
            }
            // No preview window available right now.
            catch (IllegalStateException busy) { return; }
        }
        try {
            TravelPoints.Point a = side.other().arrival;
            if (shape.floor()) {
                preview.horizontal(shape.horizontal(),
                        TravelGate.exitBelow(a.world(), a.x(), a.y(), a.z(), shape.width() / 2.0),
                        eye, Set.copyOf(shape.blocks()), now);
            } else if (door) {
                preview.gate(shape.entry(), side.gate().exitFrame(side.end()), eye,
                        door(shape, eye), now);
            } else {
                preview.upright(shape.entry(), side.gate().exitFrame(side.end()), eye,
                        shape.inWall() ? Set.copyOf(shape.blocks()) : Set.of(), now);
            }
        }
        // Report the failure to the retry policy.
        catch (RuntimeException failure) {
            release(end, player.getUniqueId());
            plugin.failed(operation, now, failure);
            return;
        }
        plugin.recovered(operation);
    }

    // ---------------------------------------------------------------
    // Door look
    // ---------------------------------------------------------------

    /** Whether gates look like doors ({@code travel-gates.look: door}). */
    boolean doorLook() {
        return "door".equalsIgnoreCase(
                plugin.getConfig().getString("travel-gates.look", "portal"));
    }

    private boolean door(TravelGate shape) {
        // Only 1×2 upright gates are drawn as doors. Other shapes under the door look use the
        // upright preview.
        return doorLook() && !shape.floor()
                && shape.width() == 1 && shape.height() == 2;
    }

    /** The door blocks for a door-look gate, open while the eye is near. */
    Map<BlockPosition, BlockData> door(TravelGate shape, Point3 eye) {
        Material material = Material.matchMaterial(plugin.getConfig()
                .getString("travel-gates.door-block", "dark_oak_door"));
        // A configured name that is not a door falls back to dark oak, so the Door cast below
        // always holds.
        if (material == null || !Tag.DOORS.isTagged(material)) {
            material = Material.DARK_OAK_DOOR;
        }
        // Compared squared: the door shows open within 3.5 blocks, 12.25 squared, of the centre.
        boolean open = eye.distanceSquared(shape.centre()) <= DOOR_OPENS * DOOR_OPENS;
        // Adding 2 picks the opposite entry of this four-way table. floorMod keeps a negative sum
        // in 0..3; for example, facing -3 gives -1, which becomes 3 and so EAST.
        BlockFace facing = switch (Math.floorMod(shape.facing() + 2, 4)) {
            case 0 -> BlockFace.SOUTH;
            case 1 -> BlockFace.WEST;
            case 2 -> BlockFace.NORTH;
            default -> BlockFace.EAST;
        };
        Map<BlockPosition, BlockData> out = new LinkedHashMap<>();
        List<BlockPosition> cells = shape.blocks();
        for (int i = 0; i < cells.size(); i++) {
            Door data =
                    (Door) material.createBlockData();
            data.setFacing(facing);
            // Cell 0 gets the bottom half and every later cell the top half, so the order of
            // blocks() decides which is which.
            data.setHalf(i == 0 ? Bisected.Half.BOTTOM
                    : Bisected.Half.TOP);
            data.setOpen(open);
            out.put(cells.get(i), data);
        }
        return out;
    }

    private static void release(End end, UUID viewer) {
        PortalView.Window preview = end.views.remove(viewer);
        if (preview != null) preview.close();
    }

    void release(UUID viewer) {
        for (Gate gate : gates.values()) {
            for (End end : gate.ends) release(end, viewer);
        }
    }

    /** Whether one of the viewer's previews covers this block. */
    boolean covers(UUID viewer, BlockPosition position) {
        for (Gate gate : gates.values()) {
            for (End end : gate.ends) {
                PortalView.Window preview = end.views.get(viewer);
                if (preview != null && preview.covers(position)) return true;
            }
        }
        return false;
    }

    /** The gate end containing the position, if the player may use it. */
    private Side at(Player player, double x, double y, double z) {
        UUID world = player.getWorld().getUID();
        for (Gate gate : gates.values()) {
            if (tick < gate.ready) continue;
            for (int e = 0; e < 2; e++) {
                TravelGate shape = gate.ends[e].shape;
                // Gates are checked in insertion order, and the first usable end containing the
                // point wins.
                if (shape == null || !shape.world().equals(world) || !shape.contains(x, y, z)) continue;
                if (mayEnter(player, gate, e)) return new Side(gate, e);
            }
        }
        return null;
    }

    /** Sends a player through a gate end they step into; true if they travelled. */
    boolean enter(Player player, Location to) {
        if (gates.isEmpty()) return false; // the common case: no open gates
        UUID id = player.getUniqueId();
        Side side = at(player, to.getX(), to.getY(), to.getZ());
        if (side == null) { inside.remove(id); return false; }
        // Identity check on the End: a player still standing inside the end they arrived at, or
        // were refused at, is not sent again until they step out.
        if (inside.get(id) == side.here()) return false;
        inside.remove(id);
        // The latch was cleared above, so while blocked every move re-checks. After the 40-tick
        // block runs out, travel is retried without the player having to leave the gate.
        if (blocked.getOrDefault(id, 0L) > tick) return false;
        if (side.gate().deniedUntil.getOrDefault(id, 0L) > tick) return false;
        // Area flags are checked at the base block of the end being entered.
        BlockPosition base = side.here().shape.base();
        Location spot = new Location(player.getWorld(), base.x(), base.y(), base.z());
        if (!plugin.flags.allowed(PortalFlags.Key.GATES, player, spot, false)) {
            plugin.actionBar(player, "area-blocked", "travel-gates");
            // Latch so one denial is one message.
            inside.put(id, side.here());
            return false;
        }
        if (travel(player, side)) return true;
        // A failed travel blocks further attempts for 40 ticks, so a player standing in the gate
        // does not trigger a retry and a message on every move.
        blocked.put(id, tick + 40); // two seconds
        return false;
    }

    private boolean travel(Player player, Side side) {
        Gate gate = side.gate();
        TravelPoints.Point target = side.other().arrival;
        World world = plugin.getServer().getWorld(target.world());
        if (world == null) {
            plugin.say(player, "unavailable");
            return false;
        }
        // A non-null world was checked above. The landing message compares against the stored
        // target height.
        Location location = plugin.settle(exact(player, target), player.getHeight());
        if (location == null) {
            plugin.say(player, "unsafe");
            return false;
        }
        if (location.getY() != target.y()) {
            plugin.say(player, "gate.moved", (int) Math.round(location.getY() - target.y()));
        }

        // Collect hunting and leashed mobs before the player leaves.
        boolean along = plugin.getConfig().getBoolean("travel-gates.entities", true)
                && plugin.getConfig().getBoolean("entity-travel.enabled", true)
                && plugin.getConfig().getBoolean("entity-travel.mobs", true);
        // Reads as along && ((shared warp) || private-hunters): hunters come along only through
        // shared warps, unless the private-hunters switch is on.
        List<Mob> hunters = along && (gate.kind == Kind.WARP && settings.shareWarps()
                || PortalSwitches.on(plugin.getConfig(), "entity-travel.private-hunters"))
                ? GateCompany.following(player, HUNT_RANGE) : List.of();
        List<LivingEntity> leashed = along ? GateCompany.leashed(player, VIEW_RANGE) : List.of();

        // The first call decides whether the one-way warning below applies. The second call, after
        // the teleport, can succeed once the arrival has loaded the target chunk.
        placeFar(gate);
        if (side.end() == 0 && gate.ends[1].shape == null) warnOneWay(player, gate);

        release(player.getUniqueId());
        if (!player.teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN)) {
            plugin.say(player, "cancelled");
            return false;
        }
        // Set only after a successful teleport. From here on the gate's cost is never refunded.
        gate.used = true;
        // Keep a two-way gate open a little longer for the return.
        if (side.end() == 0 && gate.travellers.add(player.getUniqueId())
                && gate.ends[1].shape != null) {
            gate.expires = Math.max(gate.expires, tick + 60L);
            // Rounds up to whole seconds: 60 ticks left shows 3.
            plugin.actionBar(player, "gate.closing", (gate.expires - tick + 19) / 20);
        }
        plugin.travelled(player);
        // Arriving is not a fall.
        player.setFallDistance(0);
        if (PortalsPlugin.effect(player, "particles")) {
            player.spawnParticle(Particle.REVERSE_PORTAL, location.clone().add(0, 1, 0),
                    40, 0.4, 0.7, 0.4, 0.05);
        }
        if (PortalsPlugin.effect(player, "sound")) {
            player.playSound(location, "minecraft:entity.enderman.teleport", 0.5f, 1.3f);
        }
        placeFar(gate);
        // The arrival end is latched at once so the player is not carried straight back through
        // the other end.
        inside.put(player.getUniqueId(), side.other());
        // since is the crossing tick that lead() measures followTicks against. hunts records
        // whether the mob was targeting this player.
        for (Mob mob : hunters) gate.hunters.put(mob.getUniqueId(),
                new Hunt(player.getUniqueId(), side.end(), tick, player.equals(mob.getTarget())));
        // Leashed entities that arrive are latched and counted as travellers just like the player.
        for (UUID id : GateCompany.bring(leashed, player, location)) {
            inside.put(id, side.other());
            if (side.end() == 0 && gate.travellers.add(id) && side.other().shape != null)
                gate.expires = Math.max(gate.expires, tick + 60L);
        }
        return true;
    }

    /** Carries entities standing inside open gate ends through to the other end. */
    private void entities(long now) {
        // seen holds every entity found inside any end this tick. Latches of entities no longer
        // inside are dropped at the end, while online players keep theirs because enter() manages
        // them.
        Set<UUID> seen = new HashSet<>();
        int moved = 0;
        EntityTravel.Options options = EntityTravel.Options.read(plugin.getConfig());
        if (!options.enabled()) return;
        for (Gate gate : gates.values()) {
            if (now < gate.ready) continue; // not open yet
            for (int e = 0; e < 2; e++) {
                Side side = new Side(gate, e);
                TravelGate shape = side.here().shape;
                World world = shape == null ? null
                        : plugin.getServer().getWorld(shape.world());
                Point3 c = shape == null ? null : shape.centre();
                // Never scan unloaded chunks.
                if (world == null || !world.isChunkLoaded(
                        (int) Math.floor(c.x()) >> 4, (int) Math.floor(c.z()) >> 4)) continue;
                // Hunters are led every 10 ticks, per end.
                if (options.mobs() && now % 10 == 0) lead(gate, e, world, shape);
                // Half-size of the search box. For example, width 3 and height 4 give 2 + 1.3 +
                // 1.0 = 4.3 blocks.
                double reach = Math.max(shape.width(), shape.height()) / 2.0 + TravelGate.REACH + 1.0;
                for (Entity entity : world.getNearbyEntities(
                        new Location(world, c.x(), c.y(), c.z()), reach, reach, reach)) {
                    if (!gateMayCarry(entity, options)) continue;
                    if (entity.isDead()) continue;
                    // Riders and mounts are left alone.
                    if (entity.isInsideVehicle() || !entity.getPassengers().isEmpty()) continue;
                    if (GateCompany.leashed(entity)) continue;
                    Location l = entity.getLocation();
                    if (!shape.contains(l.getX(), l.getY(), l.getZ())) continue;
                    UUID id = entity.getUniqueId();
                    // Marked as seen before the latch and cap checks, so entities skipped below
                    // keep their latch.
                    seen.add(id);
                    if (inside.get(id) == side.here()) continue; // just arrived here
                    // At most min(16, perTick) entities cross per tick, counted across all gates.
                    // A later one is skipped but stays inside and is tried on a later tick.
                    if (moved >= Math.min(16, options.perTick())) continue;
                    // The far end only carries back what crossed or hunts,
                    // unless homes may bring anything back.
                    if (e == 1 && !(gate.kind == Kind.HOME
                                && PortalSwitches.on(plugin.getConfig(), "travel-gates.bring-from-home"))
                            && !gate.travellers.contains(id) && !gate.hunters.containsKey(id)) continue;
                    // Do not drag an entity out of a fight.
                    if (GateCompany.fightsHere(entity,
                            new Location(world, c.x(), c.y(), c.z()), 8.0)) continue;
                    if (send(entity, side)) moved++;
                }
            }
        }
        // Offline players' latches are dropped too.
        inside.keySet().removeIf(id -> !seen.contains(id)
                && plugin.getServer().getPlayer(id) == null);
    }

    /** How long to wait before pulling a hunter through: five ticks a block, minimum twenty. */
    static long followTicks(double distance) {
        return Math.max(LEAD_GRACE, Math.round(distance * 5.0));
    }

    /**
     * Walks hunting mobs towards this end and pulls those that are near
     * enough and have waited long enough through the gate.
     */
    private void lead(Gate gate, int end, World world, TravelGate shape) {
        if (gate.hunters.isEmpty()) return;
        // A floor gate's goal is its centre, one block above the base. An upright gate's goal is
        // 0.6 along the entry frame's local z axis, at base height.
        Point3 f = shape.floor() ? shape.centre() : shape.entry().global(new Point3(0, 0, 0.6));
        Location goal = new Location(world, f.x(),
                shape.floor() ? shape.base().y() + 1 : shape.base().y(), f.z());
        // Two passes: the map must not change while it is being walked.
        List<Mob> follow = new ArrayList<>();
        Iterator<Map.Entry<UUID, Hunt>> it = gate.hunters.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Hunt> hunt = it.next();
            if (hunt.getValue().end() != end) continue;
            if (!(plugin.getServer().getEntity(hunt.getKey()) instanceof Mob mob)
                    || mob.isDead()) { it.remove(); continue; }
            // Ignore mobs in another world or more than 32 blocks away.
            if (!mob.getWorld().equals(world)
                    || mob.getLocation().distanceSquared(goal) > 32 * 32) continue;
            double away = mob.getLocation().distance(goal);
            // A mob stays put this round if GateCompany.walk returns true, if it is farther than
            // FOLLOW_NEAR, or if it has not waited followTicks since the crossing.
            if (GateCompany.walk(mob, goal) || away > FOLLOW_NEAR
                    || tick - hunt.getValue().since() < followTicks(away)) continue;
            follow.add(mob);
        }
        // Sending happens after the loop because send removes the mob's entry from gate.hunters,
        // which would break the iterator above.
        for (Mob mob : follow) send(mob, new Side(gate, end));
    }

    /** What gates carry: never primed TNT or falling blocks, otherwise by kind. */
    private static boolean gateMayCarry(Entity entity, EntityTravel.Options options) {
        if (entity instanceof TNTPrimed || entity instanceof FallingBlock)
            return false;
        EntityTravel.Kind kind = EntityTravel.kind(entity);
        if (kind == null) return false;
        return switch (kind) {
            case MOB -> options.mobs();
            case VEHICLE -> options.vehicles();
            case OBJECT -> options.objects();
            case PROJECTILE -> options.projectiles();
        };
    }

    /**
     * Entities are never sent into an unloaded arrival chunk, and a failure leaves them where they
     * are. Settling uses at least 0.25 blocks of height so very small entities still get room
     * checked.
     */
    private boolean send(Entity entity, Side side) {
        TravelPoints.Point a = side.other().arrival;
        World world = plugin.getServer().getWorld(a.world());
        if (world == null || !world.isChunkLoaded(
                (int) Math.floor(a.x()) >> 4, (int) Math.floor(a.z()) >> 4)) {
            return false;
        }
        Location l = entity.getLocation();
        Location location = plugin.settle(new Location(world, a.x(), a.y(), a.z(),
                Float.isNaN(a.yaw()) ? l.getYaw() : a.yaw(), l.getPitch()),
                Math.max(0.25, entity.getHeight()));
        if (location == null) return false;
        UUID id = entity.getUniqueId();
        // Velocity is read before the teleport because the arrived entity's own velocity is not
        // used below.
        Vector velocity = entity.getVelocity();
        if (!entity.teleport(location,
                PlayerTeleportEvent.TeleportCause.PLUGIN)) {
            return false;
        }
        placeFar(side.gate());
        inside.put(id, side.other());
        // Shown only when an entity is the first to cross a paid gate, because from then on the
        // cost is not refunded.
        if (!side.gate().used && side.gate().cost > 0) {
            // Tell the opener that an entity used up the gate's energy.
            if (plugin.getServer().getPlayer(side.gate().opener) instanceof Player opener) {
                plugin.say(opener, "gate.entity-used",
                        entity.getType().name(), (long) side.gate().cost);
            }
        }
        side.gate().used = true;
        if (side.end() == 0 && side.gate().travellers.add(id)
                && side.other().shape != null) {
            side.gate().expires = Math.max(side.gate().expires,
                    tick + 60L);
        }
        // The entity is looked up again by id after the teleport; the original object is used when
        // the lookup finds nothing.
        Entity arrived = plugin.getServer().getEntity(id);
        if (arrived == null) arrived = entity;
        arrived.setFallDistance(0);
        if (arrived instanceof Projectile
                || arrived instanceof Item) {
            // Keeps only the horizontal speed, turned to the arrival heading. For example, (3, y,
            // 4) gives speed 5 forward with y unchanged. A heading with no horizontal part leaves
            // the velocity as it was.
            double speed = Math.sqrt(velocity.getX() * velocity.getX()
                    + velocity.getZ() * velocity.getZ());
            Vector forward = location.getDirection().setY(0);
            if (forward.lengthSquared() > 1.0e-6) {
                arrived.setVelocity(forward.normalize().multiply(speed)
                        .setY(velocity.getY()));
            }
        }
        for (Player viewer : world.getPlayers()) {
            if (!mayEnter(viewer, side.gate(), 1 - side.end())
                    || !PortalsPlugin.effect(viewer, "particles")) continue;
            if (viewer.getLocation().distanceSquared(location) > 2304.0) continue;
            viewer.spawnParticle(Particle.REVERSE_PORTAL, location, 6, 0.15, 0.15, 0.15, 0.02);
        }
        // A hunting mob keeps targeting its player if that player is still there.
        Hunt hunt = side.gate().hunters.remove(id);
        // The mob targets the player again only if that player is online in the arrival world,
        // alive, and not in creative or spectator mode.
        if (hunt != null && hunt.hunts() && arrived instanceof Mob mob) {
            Player prey = plugin.getServer().getPlayer(hunt.player());
            if (prey != null && prey.getWorld().equals(world)
                    && !prey.isDead() && prey.getGameMode() != GameMode.CREATIVE
                    && prey.getGameMode() != GameMode.SPECTATOR) {
                mob.setTarget(prey);
            }
        }
        return true;
    }

    /** Plugin disable: closes every gate, refunds unused ones and saves energy. */
    void shutdown() {
        // Closes previews and refunds unused gates without effects or messages, then saves energy
        // once after all the refunds.
        for (Gate gate : List.copyOf(gates.values())) {
            closeViews(gate);
            if (!gate.used && gate.cost > 0) {
                try {
                    energy.refund(gate.opener, gate.cost, clock.getAsLong());
                } catch (IOException ignored) {
                }
            }
        }
        gates.clear();
        inside.clear();
        try {
            energy.flush(clock.getAsLong());
        } catch (IOException failure) {
            plugin.getLogger().warning("Cannot save energy.yml: " + failure.getMessage());
        }
    }
}
