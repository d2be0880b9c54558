/*
 * Lets players save named chains of portal stops, preview one, confirm it, and then be hopped from
 * stop to stop without walking through each portal. command() and suggest() work against a
 * TripStore of trips keyed by player. "start" makes a 30-second Preview, "confirm" turns it into
 * an active Journey, and tick() moves each journey one hop once its stop's wait has passed. The
 * previews, active and moving maps are shared by the commands, tick() and the event handlers, and
 * all timing uses the injected millisecond clock. A journey is tied to an anchor position, and
 * dying, mounting, quitting, respawning or leaving the unpaused anchor cancels it.
 */
package at.pelnolin.vystormportals;

import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core.visual.Point3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.Vector;

/** Saved itineraries, their previews, and confirmed journeys. */
final class PortalTrips implements Listener {
    private final PortalsPlugin plugin;
    /**
     * The clock returns milliseconds, and every expiry and deadline here is that value plus a
     * millisecond amount.
     */
    private final DestinationChunks chunks; private final TripStore store; private final LongSupplier clock;

    /**
     * portals holds the stops as resolved when the preview was made, and confirm and tick compare
     * it with a fresh resolve so any change to a stop aborts the trip.
     */
    private record Preview(PortalTrip trip, List<Portal> portals, long expires) {}
    /**
     * next is the index of the stop to hop to, so stop 0 is the origin and next - 1 is the stop
     * the player stands at. expires caps the whole chain at 180 seconds, while due and legDeadline
     * time only the current leg.
     */
    private static final class Journey {
        final Preview preview; final long expires; Location anchor; int next = 1; long due, legDeadline; boolean paused;
        Journey(Preview preview, Location anchor, long now) {
            this.preview = preview; this.anchor = anchor.clone(); expires = now + 180_000L; waitAt(now, 0);
        }
        void waitAt(long now, int stop) {
            // A leg waits the stop's warmup ticks at 50 ms each, plus 3 seconds after any arrival,
            // and must hop within 15 seconds after that. For example, 40 warmup ticks at stop 1
            // give due = now + 5000 and legDeadline = now + 20000.
            due = now + preview.portals().get(stop).warmupTicks() * 50L + (stop == 0 ? 0 : 3_000L);
            legDeadline = due + 15_000L;
        }
    }
    /**
     * A player has at most one pending preview and at most one running journey, each keyed by
     * UUID.
     */
    private final Map<UUID, Preview> previews = new HashMap<>(); private final Map<UUID, Journey> active = new HashMap<>();
    /**
     * Holds players that tick() is teleporting right now, so teleport() does not treat that hop as
     * an outside teleport.
     */
    private final Set<UUID> moving = new HashSet<>();

    PortalTrips(PortalsPlugin plugin, DestinationChunks chunks) throws Exception { this(plugin, chunks, System::currentTimeMillis); }
    PortalTrips(PortalsPlugin plugin, DestinationChunks chunks, LongSupplier clock) throws Exception {
        this.plugin = plugin; this.chunks = chunks; this.clock = clock;
        store = new TripStore(plugin.getDataFolder().toPath().resolve("trips.yml"), plugin.core().data().files());
    }
    Map<String, PortalTrip> renameStop(String old, String name) throws IOException { return store.renameStop(old, name); }
    void restoreStops(Map<String, PortalTrip> before) throws IOException { store.restoreStops(before); }

    /**
     * Trips come back sorted by id, whatever order the store keeps.
     */
    List<PortalTrip> saved(Player player) { return store.all(player.getUniqueId()).stream().sorted(Comparator.comparing(PortalTrip::id)).toList(); }
    boolean previewing(Player player, PortalTrip trip) { var value = previews.get(player.getUniqueId()); return value != null && value.trip().equals(trip); }
    boolean active(Player player) { return active.containsKey(player.getUniqueId()); }
    /**
     * Drops all previews and journeys at once without telling the players.
     */
    void close() { active.clear(); previews.clear(); moving.clear(); }

    /**
     * args includes the subcommand, and the last element is the word being typed, used as the
     * filter prefix.
     */
    List<String> suggest(Player player, String... args) {
        if (!player.hasPermission("vystormportals.use") || args.length == 0) return List.of();
        String command = args[0].toLowerCase(Locale.ROOT);
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> raw;
        if (args.length == 1) {
            raw = new ArrayList<>(List.of("save", "list", "show", "start", "confirm", "cancel", "delete"));
            Journey journey = active.get(player.getUniqueId());
            // Pause and resume are offered only after the first hop, matching what command()
            // accepts.
            if (journey != null && journey.next > 1) raw.add(journey.paused ? "resume" : "pause");
        } else if (args.length == 2 && command.equals("save")) {
            // An empty word offers "trip", and otherwise the typed text is echoed only if it is a
            // valid trip name.
            String trip = prefix.isEmpty() ? "trip" : prefix;
            raw = trip.matches("[a-z0-9_-]{1,24}") ? List.of(trip) : List.of();
        } else if (args.length == 2 && Set.of("show", "start", "delete").contains(command)) {
            // Include saved trips hidden by maintenance: they still exist and still have a name to delete.
            raw = store.all(player.getUniqueId()).stream().map(PortalTrip::id).sorted().toList();
        } else if (command.equals("save") && args.length >= 3 && args.length <= 10) {
            // Stops already typed, which are the words between the name and the word being typed,
            // are excluded. For example, [save, t, a, b] gives used = {a} and prefix b.
            Set<String> used = new HashSet<>(Arrays.stream(args).skip(2).limit(args.length - 3L)
                    .map(value -> value.toLowerCase(Locale.ROOT)).toList());
            raw = plugin.portals().values().stream()
                    .filter(portal -> !used.contains(portal.id())
                    && (!PortalSwitches.maintenance(plugin.getConfig()) || !portal.paused()) && plugin.allowed(player, portal)
                    && plugin.getServer().getWorld(portal.frame().world()) != null)
                    .map(Portal::id).sorted().toList();
        } else return List.of();
        return raw.stream().filter(value -> value.startsWith(prefix)).toList();
    }

    void command(Player player, String raw) {
        if (!player.hasPermission("vystormportals.use")) { plugin.say(player, "denied"); return; }
        // A missing or blank argument string acts as "list".
        String[] args = raw == null || raw.isBlank() ? new String[] { "list" } : raw.strip().split("\\s+");
        String command = args[0].toLowerCase(Locale.ROOT); String name = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
        UUID id = player.getUniqueId();
        // save needs a name plus 2 to 8 stops, so its length is 4 to 10.
        boolean valid = switch (command) {
            case "pause", "resume", "cancel", "confirm", "list" -> args.length == 1;
            case "show", "start", "delete" -> args.length == 2;
            case "save" -> args.length >= 4 && args.length <= 10;
            default -> false;
        };
        if (!valid) { plugin.say(player, "trip-usage"); return; }
        try {
            if (command.equals("pause") || command.equals("resume")) {
                var journey = active.get(id);
                // Before the first hop the player is still at the origin and nothing can be
                // paused.
                if (journey == null || journey.next <= 1) { plugin.say(player, "trip-unavailable"); return; }
                String stop = journey.preview.portals().get(journey.next - 1).id();
                if (command.equals("pause")) {
                    journey.paused = true; plugin.say(player, "trip-paused", stop); return;
                }
                // Resuming works only back within the anchor radius, and it restarts the current
                // stop's full wait and 15-second deadline. Resuming an unpaused journey does
                // nothing.
                if (journey.paused && sameSpot(player.getLocation(), journey.anchor)) {
                    journey.paused = false; journey.waitAt(clock.getAsLong(), journey.next - 1);
                    plugin.say(player, "trip-started", journey.preview.trip().id());
                } else if (journey.paused) plugin.say(player, "trip-paused", stop);
                return;
            }
            if (command.equals("cancel")) { cancel(player, "trip-cancelled"); return; }
            if (command.equals("confirm")) { confirm(player); return; }
            if (command.equals("list")) { plugin.say(player, "trip-list", String.join(", ", store.all(id).stream().map(PortalTrip::id).toList())); return; }
            if (command.equals("save") && args.length >= 4) {
                if (!name.matches("[a-z0-9_-]{1,24}")) { plugin.say(player, "trip-name"); return; }
                List<String> stops = Arrays.stream(args).skip(2).map(value -> value.toLowerCase(Locale.ROOT)).toList();
                Set<String> unique = new HashSet<>();
                for (String stop : stops) {
                    if (!unique.add(stop)) { plugin.say(player, "trip-repeat", stop); return; }
                    if (!stop.matches("[a-z0-9_-]{1,40}")) { plugin.say(player, "trip-stop-unavailable", stop); return; }
                }
                // A positive result is the limit the player has reached, and it is shown in the
                // message.
                int limit = store.limit(id, name);
                if (limit > 0) { plugin.say(player, "trip-limit", limit); return; }
                PortalTrip trip = new PortalTrip(name, id, stops);
                // With explain set, resolve names the first stop that failed.
                if (resolve(player, trip, true) == null) return;
                PortalTrip previous = store.get(id, name);
                // A new name, or an identical trip, is stored without a prompt, so nothing running
                // needs invalidating.
                if (previous == null || previous.equals(trip)) { store.put(trip); plugin.say(player, "trip-saved", name); return; }
                // Overwriting a different saved trip asks first; the answer is rechecked against the store.
                plugin.confirm(player, "qol.save", name + " → " + String.join(" → ", trip.stops()), () -> {
                    // The callback resolves silently. After storing, invalidate drops any preview
                    // or journey built from the old version.
                    if (Objects.equals(store.get(id, name), previous) && resolve(player, trip) != null) try {
                        store.put(trip); invalidate(id, name); plugin.say(player, "trip-saved", name);
                    } catch (IOException exception) { plugin.say(player, "failed"); }
                }, () -> { });
                return;
            }
            PortalTrip trip = store.get(id, name);
            if (trip == null) { plugin.say(player, "trip-missing"); return; }
            // Deleting also ends a preview or journey of that trip.
            if (command.equals("delete")) { store.remove(trip); invalidate(id, name); plugin.say(player, "trip-deleted", name); return; }
            if (command.equals("show") || command.equals("start")) {
                List<Portal> portals = resolve(player, trip, true);
                if (portals == null) return;
                plugin.say(player, "trip-preview", name, String.join(" → ", trip.stops()));
                // "show" always lists each stop, and "start" lists them only for trips of at most
                // 3 stops.
                if (command.equals("show") || portals.size() <= 3) for (int i = 0; i < portals.size(); i++) {
                    Portal portal = portals.get(i); Point3 place = portal.frame().origin();
                    World world = plugin.getServer().getWorld(portal.frame().world());
                    plugin.say(player, "trip-stop", i + 1, portal.id(), world.getName(), (int) Math.floor(place.x()),
                            (int) Math.floor(place.y()), (int) Math.floor(place.z()), portal.warmupTicks() / 20.0);
                }
                if (!command.equals("start")) return;
                // A new preview replaces any earlier one, but none is made while a journey runs.
                if (!active(player)) {
                    previews.put(id, new Preview(trip, portals, clock.getAsLong() + 30_000L));
                    plugin.say(player, "trip-confirm");
                } else plugin.say(player, "trip-busy");
                return;
            }
        } catch (IllegalArgumentException exception) { plugin.say(player, "trip-usage"); return;
        } catch (IOException exception) { plugin.getLogger().warning("Cannot save portal itinerary: " + exception); plugin.say(player, "failed"); return; }
        plugin.say(player, "trip-usage");
    }
    private List<Portal> resolve(Player player, PortalTrip trip) { return resolve(player, trip, false); }
    /**
     * Checks the stops in order, and the first one that fails makes the whole trip null. The frame
     * check applies only to non-upright portals whose chunks are loaded, so an unloaded stop is
     * not failed on reachability. The immutable result is what confirm and tick compare with
     * equals.
     */
    private List<Portal> resolve(Player player, PortalTrip trip, boolean explain) {
        List<Portal> result = new ArrayList<>();
        for (String id : trip.stops()) {
            Portal portal = plugin.portals().get(id); String denied = null;
            if (portal == null || !plugin.allowed(player, portal)) denied = "trip-stop-unavailable";
            else if (PortalSwitches.maintenance(plugin.getConfig()) && portal.paused()) denied = "status-paused";
            else if (!plugin.hoursOpen(portal)) denied = "trip-stop-hours";
            else if (plugin.getServer().getWorld(portal.frame().world()) == null) denied = "trip-stop-world";
            else if (portal.shape() != Portal.Shape.UPRIGHT && loaded(portal) && !plugin.reachable(portal)) denied = "trip-stop-frame";
            if (denied != null) { if (explain) plugin.say(player, denied, id); return null; } result.add(portal);
        }
        return List.copyOf(result);
    }
    private boolean loaded(Portal portal) {
        Point3 place = portal.frame().origin(); var world = plugin.getServer().getWorld(portal.frame().world());
        if (world == null) return false;
        if (portal.flat()) { FlatPortals.Hole hole = FlatPortals.Hole.of(portal.frame());
            // Chunk indices cover the hole plus one block on each side, and shifts bind looser
            // than +/-. For example, minX 30 and width 3 scan x chunks 29 >> 4 = 1 through 33 >> 4
            // = 2.
            for (int x = hole.minX() - 1 >> 4; x <= (hole.minX() + hole.width()) >> 4; x++) for (int z = hole.minZ() - 1 >> 4; z <= (hole.minZ() + hole.depth()) >> 4; z++) if (!world.isChunkLoaded(x, z)) return false;
            return true; }
        // A door needs the chunk of every one of its cells loaded.
        if (portal.shape() == Portal.Shape.DOOR) return DoorPortals.cells(portal.frame()).stream().allMatch(cell -> world.isChunkLoaded(cell.x() >> 4, cell.z() >> 4));
        // Other shapes need only the chunk of the frame origin.
        return world.isChunkLoaded((int) Math.floor(place.x()) >> 4, (int) Math.floor(place.z()) >> 4);
    }
    private void confirm(Player player) {
        Preview preview = previews.get(player.getUniqueId()); long now = clock.getAsLong();
        if (preview == null || now >= preview.expires()) { plugin.say(player, "trip-expired"); return; }
        // At most 16 journeys run server-wide.
        if (active.size() >= 16 || active(player)) { plugin.say(player, "trip-busy"); return; }
        if (!preview.portals().equals(resolve(player, preview.trip()))) { plugin.say(player, "trip-unavailable"); return; }
        Portal origin = preview.portals().getFirst(); Location here = player.getLocation(); Point3 place = origin.frame().origin();
        // The player must be in the origin's world within 4 blocks (squared distance 16) of its
        // frame origin, riding nothing and carrying no one.
        if (!here.getWorld().getUID().equals(origin.frame().world()) || here.distanceSquared(new Location(here.getWorld(), place.x(), place.y(), place.z())) > 16 || player.isInsideVehicle() || !player.getPassengers().isEmpty()) { plugin.say(player, "trip-origin", origin.id()); return; }
        if (!plugin.mayDepart(player, origin, true)) return;
        // The confirm position becomes the anchor that the player must stay at.
        previews.remove(player.getUniqueId()); active.put(player.getUniqueId(), new Journey(preview, here, now));
        plugin.say(player, "trip-started", preview.trip().id());
    }

    /**
     * Meant to run every server tick, with serverTick only used to throttle checks and touch
     * chunks.
     */
    void tick(long serverTick) {
        long now = clock.getAsLong(); previews.entrySet().removeIf(entry -> now >= entry.getValue().expires());
        // The loop runs over a copy because cancel() removes entries from active.
        for (var entry : List.copyOf(active.entrySet())) {
            Player player = plugin.getServer().getPlayer(entry.getKey()); Journey journey = entry.getValue();
            if (player == null || !player.isOnline()) { active.remove(entry.getKey()); continue; }
            // Dying, mounting, carrying passengers or leaving the anchor stops an unpaused chain.
            if (player.isDead() || player.isInsideVehicle() || !player.getPassengers().isEmpty() || (!journey.paused && !sameSpot(player.getLocation(), journey.anchor))) { cancel(player, "trip-cancelled"); continue; }
            // The 180-second cap applies even while paused, but the leg deadline does not.
            if (now >= journey.expires || (!journey.paused && now >= journey.legDeadline)) { cancel(player, "trip-timeout"); continue; }
            if (journey.paused) continue;
            // The next stop's chunks are touched on every tick, even before the hop is due.
            Portal next = journey.preview.portals().get(journey.next); chunks.touch(next.frame(), serverTick);
            // Before due, the rest runs once per 20 ticks, and from due onward it runs every tick.
            if (now < journey.due && serverTick % 20 != 0) continue;
            if (!journey.preview.portals().equals(resolve(player, journey.preview.trip()))) { cancel(player, "trip-unavailable"); continue; }
            if (now < journey.due || !loaded(next)) continue;
            // The default landing point is a fixed offset in the destination frame's own
            // coordinates.
            World world = plugin.getServer().getWorld(next.frame().world()); Point3 point = next.frame().global(new Point3(0, 0.05, 0.8));
            // Flat portals use the first exit candidate that sits in a loaded chunk and is safe
            // for the player's height, and otherwise keep the default point.
            if (next.flat()) { var exits = PortalShapes.exits(next, next, point, player.getLocation().getYaw(), player.getHeight(),
                    (candidate, height) -> world.isChunkLoaded((int) Math.floor(candidate.x()) >> 4, (int) Math.floor(candidate.z()) >> 4)
                            && plugin.safe(new Location(world, candidate.x(), candidate.y(), candidate.z()), height));
                if (!exits.isEmpty()) point = exits.getFirst().position(); }
            Location target = new Location(world, point.x(), point.y(), point.z(), player.getLocation().getYaw(), player.getLocation().getPitch());
            // An unloaded target chunk only delays the hop, and the leg deadline bounds the wait.
            if (!world.isChunkLoaded(target.getBlockX() >> 4, target.getBlockZ() >> 4)) continue;
            if (!plugin.safe(target, player.getHeight())) { cancel(player, "trip-unsafe"); continue; }
            // Departure rules of the current stop are rechecked before every hop.
            if (!plugin.mayDepart(player, journey.preview.portals().get(journey.next - 1), true)) {
                cancel(player, null); continue;
            }
            // Marked before teleport() fires and cleared in finally, so a throw cannot leave the
            // player marked.
            moving.add(player.getUniqueId());
            boolean teleported;
            try {
                teleported = player.teleport(target, PlayerTeleportEvent.TeleportCause.PLUGIN);
            } catch (RuntimeException exception) { cancel(player, "trip-unavailable"); plugin.getLogger().warning("Portal itinerary teleport failed: " + exception); continue;
            } finally { moving.remove(player.getUniqueId()); }
            // Events fired by the teleport may have cancelled or replaced this journey, and then
            // the loop leaves it alone.
            if (active.get(player.getUniqueId()) != journey) continue;
            if (!player.isOnline() || player.isDead()) { cancel(player, null); continue; }
            if (!teleported) { cancel(player, "cancelled"); continue; }
            if (!sameSpot(player.getLocation(), target)) { cancel(player, "trip-unavailable"); continue; }
            // Resetting velocity and fall distance avoids carrying momentum or fall damage to the
            // new stop, and the landing spot becomes the new anchor.
            player.setVelocity(new Vector()); player.setFallDistance(0); journey.anchor = player.getLocation().clone();
            plugin.tripCooldown(player); journey.next += 1;
            // With 3 stops, the first hop sets next to 2 and the second sets it to 3, which
            // completes the trip.
            if (journey.next >= journey.preview.portals().size()) { active.remove(player.getUniqueId());
                plugin.say(player, "trip-complete", journey.preview.trip().id(), next.id());
            } else { journey.waitAt(now, journey.next - 1);
                plugin.say(player, "trip-arrived", next.id(), journey.next, journey.preview.portals().size(), (journey.due - now) / 1000.0); }
        }
    }
    /**
     * Within 1.25 blocks, since 1.5625 is 1.25 squared. The world test comes first so
     * distanceSquared only compares points in one world.
     */
    static boolean sameSpot(Location here, Location anchor) { return Objects.equals(here.getWorld(), anchor.getWorld()) && here.distanceSquared(anchor) <= 1.5625; }
    private void invalidate(UUID id, String name) {
        // Returning null from computeIfPresent removes the entry, and only entries of that trip
        // name are dropped.
        previews.computeIfPresent(id, (uuid, value) -> value.trip().id().equals(name) ? null : value);
        active.computeIfPresent(id, (uuid, value) -> value.preview.trip().id().equals(name) ? null : value);
    }
    /**
     * Clears both the journey and the preview, and a null message cancels silently.
     */
    private void cancel(Player player, String message) {
        active.remove(player.getUniqueId()); previews.remove(player.getUniqueId());
        if (message != null) plugin.say(player, message);
    }
    @EventHandler public void quit(PlayerQuitEvent event) { cancel(event.getPlayer(), null); }
    @EventHandler public void respawn(PlayerRespawnEvent event) { cancel(event.getPlayer(), null); }
    /** Teleports are handled by teleport(); here only walking away from the anchor cancels an unpaused journey. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void move(PlayerMoveEvent event) {
        // PlayerTeleportEvent is a PlayerMoveEvent, so teleports are skipped here and left to
        // teleport().
        if (event instanceof PlayerTeleportEvent || event.getTo() == null) return;
        Journey journey = active.get(event.getPlayer().getUniqueId());
        if (journey != null && !journey.paused && !sameSpot(event.getTo(), journey.anchor)) cancel(event.getPlayer(), "trip-cancelled");
    }
    /**
     * teleport() only acts once this registers it with the core's event stages.
     */
    void handleSharedEvents(EventStages stages) { stages.handle(plugin.owner, PlayerTeleportEvent.class, EventStage.OBSERVE, this::teleport); }
    public void teleport(PlayerTeleportEvent event) {
        // Any teleport that tick() did not start cancels the journey, paused or not.
        if (active(event.getPlayer()) && !moving.contains(event.getPlayer().getUniqueId())) cancel(event.getPlayer(), "trip-cancelled");
    }
}
