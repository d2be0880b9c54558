/*
 * Runs manual portals on top of the core API. Portals load from portals.yml into a sorted map that
 * is never edited in place, and every change goes through commit, which saves first and then
 * prunes the per-player state that referred to changed portals. A task started in onEnable calls
 * update each tick to advance warmup passages, entity travel, frame scans, ambient effects and at
 * most 32 live previews, while move detects frame crossings and either queues a Passage for update
 * or calls travel at once. The /vportal tree and the short home, warp and spawn commands are
 * CommandSpec builders whose handlers lead into execute or the travel gates. Many collaborators
 * stay null when their file, translations or feature is unavailable, so most methods test them
 * before use, and onEnable must run before anything else.
 */
package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core._uiMethods.settings.ConfigEditorInterface;
import Vystorm.vystorm_core._uiMethods.settings.SettingPolicy;
import Vystorm.vystorm_core.commands.Arg;
import Vystorm.vystorm_core.commands.CommandRegistration;
import Vystorm.vystorm_core.commands.CommandSpec;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.schedule.TaskGroup;
import Vystorm.vystorm_core.visual.BlockPosition;
import Vystorm.vystorm_core.visual.HorizontalFrame;
import Vystorm.vystorm_core.visual.Point3;
import Vystorm.vystorm_core.visual.ViewFrame;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Door;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** Manual portals (upright, floor, ceiling and door), their live previews, travel gates and the portal commands. */
public final class PortalsPlugin implements Listener {
	/**
	 * The JavaPlugin that owns listeners, tasks, commands and the data folder. This class is only
	 * a Listener, so every server-facing call is routed through it.
	 */
	final JavaPlugin owner;

	/**
	 * Only stores the owner; nothing is loaded or registered until onEnable runs.
	 */
	PortalsPlugin(JavaPlugin owner) { this.owner = owner; }

	// Delegates to the owning JavaPlugin.
	Server getServer() { return owner.getServer(); }
	Logger getLogger() { return owner.getLogger(); }
	File getDataFolder() { return owner.getDataFolder(); }
	FileConfiguration getConfig() { return owner.getConfig(); }
	boolean isEnabled() { return owner.isEnabled(); }

	/**
	 * Maps lower-case portal id to portal. onEnable and commit replace it as a whole rather than
	 * changing it in place, and commit stores an unmodifiable sorted copy, so a reference read
	 * earlier keeps its old contents.
	 */
	private Map<String, Portal> portals = Map.of();
	/** A failing operation: the tick of the next attempt and the count so far. */
	private record Failure(long next, int attempts) {}
	/**
	 * One entry per operation label, such as "Manual preview <id>" or "Native preview <world>". An
	 * entry is present only between a failure and the next recovered call, and commit also drops
	 * the preview entries of changed portals.
	 */
	private final Map<String, Failure> failures = new HashMap<>();
	/** True when the operation may run again, i.e. its backoff window has expired. */
	boolean retry(String operation, long now) {
		Failure failure = failures.get(operation);
		return failure == null || now >= failure.next();
	}
	/** Call after an error: backoff doubles from 20 ticks up to 1200 ticks;
	 * the first failure logs, then one report per 10. */
	void failed(String operation, long now, RuntimeException cause) {
		Failure last = failures.get(operation);
		int attempts = last == null ? 1 : last.attempts() + 1;
		// Logs on the 1st, 10th, 20th, 30th failure and so on; failures 2 to 9 of a run stay
		// silent.
		if (attempts == 1 || attempts % 10 == 0) {
			getLogger().warning(operation + " failed (" + attempts + " attempts): " + cause);
		}
		// The wait is 20 << min(6, attempts - 1) ticks: 20, 40, 80, 160, 320 and 640 for attempts
		// 1 to 6, then 20 << 6 = 1280 from attempt 7 on, which the outer min caps to 1200. The
		// inner min keeps the shift small however high attempts grows.
		failures.put(operation, new Failure(now + Math.min(1200L, 20L << Math.min(6, attempts - 1)), attempts));
	}
	void recovered(String operation) {
		// Logs only when the operation had really been in backoff, so calling this after every
		// successful run prints nothing in the normal case.
		Failure last = failures.remove(operation);
		if (last != null) getLogger().info(operation + " recovered after " + last.attempts() + " failed attempts");
	}
	/**
	 * The manual preview window of each player, at most one. stopView closes it whenever it is
	 * replaced or dropped.
	 */
	private final Map<UUID, ActiveView> views = new HashMap<>();
	/**
	 * Warmup passages that update resolves when due. While a player has an entry here, move
	 * ignores their crossings entirely.
	 */
	private final Map<UUID, Passage> pending = new HashMap<>();
	/**
	 * The set-back that move applied when holding a player at a portal for warmup. teleport
	 * consumes a matching one so that this set-back does not cancel the passage, and update clears
	 * the whole map at the start of each tick.
	 */
	private final Map<UUID, AdmissionCorrection> corrections = new HashMap<>();
	/** A portal a player was turned away from, why, and where. */
	private record Approach(String portal, String reason, Location from) {
		/** Still within three blocks of the recorded spot. */
		boolean near(Location to) {
			// Worlds are compared first because Location.distanceSquared throws for locations in
			// different worlds; 9 is three blocks squared.
			return from.getWorld().equals(to.getWorld()) && from.distanceSquared(to) <= 9;
		}
	}
	/** The last refusal per player, so the same message is not repeated while they stay there. */
	private final Map<UUID, Approach> approaches = new HashMap<>();
	/**
	 * Reuses Approach only for its location, the spot where the preview-block hint was last shown.
	 * illusion shows the hint again only after move drops the entry, once the player is more than
	 * three blocks away.
	 */
	private final Map<UUID, Approach> projections = new HashMap<>();
	/**
	 * The last action-bar state string per player in hoursBar, used to skip resending an unchanged
	 * bar.
	 */
	private final Map<UUID, String> hourStates = new HashMap<>();
	/**
	 * The portal each player last arrived at. move ignores crossings of that portal until
	 * nearArrival reports that the player has left its surroundings, so an arrival does not send
	 * them straight back.
	 */
	private final Map<UUID, Portal> arrivals = new HashMap<>();
	/**
	 * The tick until which manual travel is blocked per player. move compares it against tick, and
	 * update purges expired entries every 200 ticks.
	 */
	private final Map<UUID, Long> cooldown = new HashMap<>();
	/**
	 * Area-flag hooks. NONE makes mayCreate allow everything without asking.
	 */
	PortalFlags flags = PortalFlags.NONE;
	/**
	 * Null when portals.yml could not be loaded; commit then refuses every edit and light returns
	 * at once.
	 */
	private PortalStore store;
	private PortalStyles styles;
	private PortalHours hours;
	private UnlitPortals unlit;
	private TaskGroup tasks;
	private DestinationChunks destinationChunks;
	private NativeEndViews endViews;
	private NativeNetherViews netherViews;
	private NativeGatewayViews gatewayViews;
	private InstantPortalTravel instantTravel;
	private EntityTravel entityTravel;
	private PortalMenu menu;
	private PortalPanels panelMenus;
	private PortalTrips trips;
	/**
	 * Set when the trip store could not start. rename then refuses, because trip stops could not
	 * be moved along with the portal.
	 */
	private boolean tripStoreFailed;
	TravelGates gates;
	private TravelMenu travel;
	/**
	 * Defaults until onEnable and reloadSettings read the trust section of the config.
	 */
	private Trust trust = new Trust(true, 16, true);
	/**
	 * Counts update calls since enable. Every tick-based deadline in this class uses this counter
	 * rather than the server's own tick: warmups, cooldowns, the hole cache, backoff windows and
	 * the rotation of previews.
	 */
	private long tick;
	private PortalView renderer;
	private API core;
	private PlayerCounts counts;

	/** Trust settings for private portals ({@code trust.*}). */
	record Trust(boolean enabled, int maxPerPortal, boolean playerMenu) {
		/**
		 * max-per-portal is clamped to 1..Portal.MAX_TRUSTED, so a configured 0 becomes 1 and any
		 * larger value becomes the upper cap.
		 */
		static Trust read(ConfigurationSection c) {
			return new Trust(c.getBoolean("trust.enabled", true),
					Math.clamp(c.getInt("trust.max-per-portal", 16), 1, Portal.MAX_TRUSTED),
					c.getBoolean("trust.player-menu", true));
		}
	}

	/** The preview window a player currently sees, and the portal it belongs to. */
	private record ActiveView(String portal, PortalView.Window window) {}

	/** The view renderer. */
	PortalView views() { return renderer; }

	/** A pending passage through a portal, due at a given tick. */
	private record Passage(String portal, String target, Location start, long due, PlayerMoveEvent admission) {}

	/** The runtime core. */
	API core() { return core; }

	/**
	 * The order matters. The core and renderer come first, and a broken config disables the plugin
	 * before anything is registered. Translations may end up null. Portal data, listeners,
	 * commands, view managers, the tick task and menus follow. A field not reached here stays
	 * null, which onDisable tolerates.
	 */
	public void onEnable() {
		// Without a core the Optional is empty and orElseThrow fails enable.
		core = (API) CoreApi.api().orElseThrow();
		renderer = new CoreViews(core, owner);
		core.admin().updates().spigot(owner, 139_879);
		owner.saveDefaultConfig();
		// A non-null result reports a config problem. Returning here leaves store, tasks and every
		// later field null.
		if (YamlCheck.readConfig(owner, false) != null) {
			getServer().getPluginManager().disablePlugin(owner);
			return;
		}
		try {
			// lang stays null when the core cannot register translations. say then falls back to
			// raw config text or the key itself, actionBar sends nothing, and the chest menus are
			// not created.
			lang = core.lang().register(owner);
		} catch (RuntimeException unavailable) {
			lang = null;
		}
		validateSettings();
		flags = PortalFlags.register(core, owner, lang);
		try {
			// The config editor may be missing; that case writes only a fine log and enable
			// continues.
			ConfigEditorInterface config = core.settings().config();
			config.registerAll(owner, this::reloadSettings);
			declareSwitches(config, owner, lang);
		} catch (RuntimeException configMenuUnavailable) {
			getLogger().fine("Config menu unavailable: " + configMenuUnavailable);
		}
		try {
			if (PortalSwitches.on(getConfig(), "tutorial.enabled")) core.registerTutorial(owner);
		} catch (RuntimeException noTutorial) {
			getLogger().fine("Tutorial not registered: " + noTutorial);
		}
		store = new PortalStore(getDataFolder().toPath().resolve("portals.yml"));
		try {
			// load may throw, and the catch below then keeps the server running with no manual
			// portals instead of writing over the file.
			portals = store.load();
			// Even-width portals saved off their opening are moved half a block onto it and saved again.
			Map<String, Portal> centred = PortalShapes.centred(portals);
			// centred returns the very same map instance when nothing moved, so an identity
			// comparison detects a change. moved then counts the ids whose frame differs, and the
			// centred map is saved once.
			if (centred != portals) {
				long moved = portals.keySet().stream()
						.filter(id -> !centred.get(id).frame().equals(portals.get(id).frame()))
						.count();
				portals = centred;
				store.save(portals);
				getLogger().info("Moved " + moved
						+ " even-width portal(s) half a block onto their opening (1.28.1)");
			}
		} catch (Exception failure) {
			// store becomes null, so commit refuses edits and nothing writes over the unreadable
			// file.
			getLogger().severe("Manual portals are read-only until restart. Repair portals.yml: " + failure);
			store = null;
			portals = Map.of();
		}
		styles = new PortalStyles(getDataFolder().toPath().resolve("styles.yml"), core.data().files());
		// retain drops stored styles for ids no longer present. It is skipped after a failed load
		// so the data is not pruned against an empty map, and the same holds for hours and unlit
		// state below.
		if (store != null) styles.retain(portals.keySet());
		hours = new PortalHours(getDataFolder().toPath().resolve("hours.yml"), core.data().files());
		if (store != null) hours.retain(portals.keySet());
		unlit = new UnlitPortals(getDataFolder().toPath().resolve("unlit.yml"), core.data().files());
		if (store != null) unlit.retain(portals.keySet());
		counts = new PlayerCounts(getDataFolder().toPath().resolve("players.yml"), core.data().files());
		if (counts.problem() != null) getLogger().severe(counts.problem());
		// Registers this class's @EventHandler methods. interact, light, teleport and the block
		// events go through the core's event stages instead, registered just after.
		getServer().getPluginManager().registerEvents(this, owner);
		handleBlockEvents(core.priority().stages());
		handleSharedEvents(core.priority().stages());
		// The main /vportal tree; its subcommands hide while their switch is off.
		core.command().register(owner, lang, commandSpec(this));
		// Short top-level travel commands; /vportal keeps them as subcommands either way.
		if (getConfig().getBoolean("travel-gates.enabled", true) && getConfig().getBoolean("travel-gates.short-commands", true)) {
			for (CommandSpec spec : gateCommands(this)) {
				try {
					core.command().register(owner, lang, spec);
				} catch (RuntimeException taken) {
					getLogger().info("/" + spec.name() + " not registered (" + taken.getMessage()
							+ "); /vportal " + spec.name() + " still works");
				}
			}
		}
		if (PortalSwitches.spawn(getConfig()) && getConfig().getBoolean("spawn.short-commands", true)) {
			// A label another plugin declares is left to that plugin.
			for (CommandSpec spec : spawnCommands(this)) {
				// Checks other plugins' descriptions for the label before registering, so a label
				// another plugin declares is never claimed here.
				String foreign = foreignOwner(spec.name());
				if (foreign != null) {
					getLogger().info("/" + spec.name() + " belongs to " + foreign
							+ "; Vystorm Portals leaves it alone, use /vportal " + spec.name());
					continue;
				}
				try {
					CommandRegistration registration = core.command().register(owner, lang, spec);
					// registration may be null. A non-null labelConflict means the short label
					// resolves elsewhere, so only the subcommand and the namespaced label are
					// pointed out.
					String conflict = registration == null ? null : registration.labelConflict();
					if (conflict != null) getLogger().info("/" + spec.name() + " is taken ("
							+ conflict + "); use /vportal " + spec.name()
							+ " or /vystormportals:" + spec.name());
				} catch (RuntimeException | LinkageError taken) {
					// LinkageError is caught as well, so a core lacking part of this registration
					// call does not abort enable.
					getLogger().info("/" + spec.name() + " not registered (" + taken.getMessage()
							+ "); /vportal " + spec.name() + " still works");
				}
			}
		}
		// Created before the gates, trips and view managers, which all share it to keep
		// destination chunks loaded; update expires its entries each tick.
		destinationChunks = new DestinationChunks(owner, core.compat().platform());
		getServer().getPluginManager().registerEvents(destinationChunks, owner);
		gates = new TravelGates(this, destinationChunks, System::currentTimeMillis);
		try {
			PortalsPlaceholders.register(core.placeholders(), owner, lang, placeholderSource());
		} catch (RuntimeException unavailable) {
			getLogger().warning("Placeholders not registered: " + unavailable);
		}
		try {
			// A failure here sets tripStoreFailed and leaves trips null, which rename, the trip
			// command and tripsAvailable all check.
			trips = new PortalTrips(this, destinationChunks);
			getServer().getPluginManager().registerEvents(trips, owner);
			trips.handleSharedEvents(core.priority().stages());
		} catch (Exception failure) {
			tripStoreFailed = true;
			getLogger().severe("Portal itineraries unavailable; preserving trips.yml: " + failure);
		}
		// The three native view managers share the destination chunks and the renderer; only the
		// nether one listens to events.
		endViews = new NativeEndViews(owner, core, destinationChunks, renderer);
		netherViews = new NativeNetherViews(owner, core, destinationChunks, renderer);
		gatewayViews = new NativeGatewayViews(owner, core, destinationChunks, renderer);
		getServer().getPluginManager().registerEvents(netherViews, owner);
		// Runs before the tick task, so loaded worlds get the native travel setting at once.
		applyInstantTravel();
		entityTravel = new EntityTravel(this, EntityTravel.Options.read(getConfig()));
		tasks = core.tasks().of(owner, "portal-visuals");
		// update runs every tick starting one tick after enable, and saveCounts writes the ranking
		// data every 1200 ticks.
		tasks.timer(1, 1, this::update);
		tasks.timer(1200, 1200, this::saveCounts);
		ownerNames();
		// Registers the ranking placeholders with the switch state read now; reloadSettings calls
		// it again after a reload.
		applyRankings();
		trust = Trust.read(getConfig());
		if (lang != null) {
			// Both chest menus need translations. Without lang neither exists, and the menu
			// entries below are never registered.
			menu = new PortalMenu(this, lang);
			travel = new TravelMenu(this, lang);
		}
		if (lang != null) {
			// Core panels when available; otherwise the chest menus are used.
			try {
				// The panels are registered before being kept. If register fails, the half-built
				// panels are closed and the error rethrown, so the outer catch leaves panelMenus
				// null and the chest menus stay in use.
				PortalPanels created = new PortalPanels(this, lang, menu);
				try {
					created.register(true);
					panelMenus = created;
				} catch (RuntimeException | LinkageError failure) {
					created.close();
					throw failure;
				}
			} catch (RuntimeException | LinkageError unavailable) {
				getLogger().info("Core panels unavailable; using chest menus: " + unavailable);
			}
		}
		// Main menu entries are only needed for the chest menus.
		if (menu != null && panelMenus == null) {
			// menu is only created while lang is present, so lang.ref in this block never sees a
			// null lang.
			try {
				// The core evaluates the visibility predicate each time the main menu is drawn, so
				// switch and permission changes apply without registering again.
				core.gui().registerMenu(owner, "portals", lang.ref("menu.entry"),
						Material.ENDER_EYE,
						p -> PortalSwitches.menu(getConfig()) && p.hasPermission("vystormportals.menu")
								&& p.hasPermission("vystormportals.use"),
						this::openMenu, MenuCategory.WORLD.group(), lang.ref("menu.entry-desc"));
			} catch (RuntimeException unavailable) {
				getLogger().info("Core main menu unavailable; /vportal menu still works");
			}
		}
		if (travel != null && panelMenus == null) {
			try {
				core.gui().registerMenu(owner, "travel", lang.ref("travel.entry"),
						Material.RED_BED, travel::access,
						p -> TravelChest.open(travel, p), MenuCategory.WORLD.group(),
						lang.ref("travel.entry-desc"));
			} catch (RuntimeException unavailable) {
				getLogger().info("Core main menu unavailable; /homes and /warps still work");
			}
		}
		if (lang != null) {
			try {
				// Adds the trust entries to the core's player menu; a failure only costs that
				// entry.
				TrustMenuEntries.register(this, lang);
			} catch (RuntimeException failure) {
				getLogger().warning("Player menu entry unavailable: " + failure.getMessage());
			}
		}
	}

	/**
	 * Tears down the gates and panels first, then trips, entity and instant travel, the tick task,
	 * a final players.yml write, the view managers, the destination chunks they used, the renderer
	 * and the core visuals. Every step tests for null because enable may have stopped early.
	 */
	public void onDisable() {
		if (gates != null) {
			gates.shutdown();
			gates = null;
		}
		if (panelMenus != null) {
			panelMenus.close();
			panelMenus = null;
		}
		if (trips != null) trips.close();
		if (entityTravel != null) entityTravel.close();
		if (instantTravel != null) instantTravel.close();
		// Closing the task group first stops further update and saveCounts runs before the final
		// write below.
		if (tasks != null) tasks.close();
		if (counts != null) {
			// Writes whatever changed since the last periodic save, synchronously on the disabling
			// thread.
			try { counts.write(counts.takeChanges()); }
			catch (IOException failure) {
				getLogger().warning("Could not save players.yml: " + failure.getMessage());
			}
		}
		if (endViews != null) endViews.close();
		if (gatewayViews != null) gatewayViews.close();
		if (netherViews != null) netherViews.close();
		if (destinationChunks != null) destinationChunks.close();
		if (renderer != null) renderer.close();
		if (core != null) core.particle().visuals().release(owner);
		// Only the maps that refer to live windows, passages and deadlines are cleared here.
		views.clear();
		pending.clear();
		corrections.clear();
		cooldown.clear();
	}

	/** Declares all portal feature switches. */
	static void declareSwitches(ConfigEditorInterface config, Plugin plugin, Lang lang) {
		// native-instant-travel is declared separately and only with translations, because its
		// label and description come from their own keys rather than from PortalSwitches.
		if (lang != null) config.feature(plugin, "native-instant-travel",
				lang.ref("feature-names.native-instant-travel"), lang.ref("features.native-instant-travel"));
		for (String path : PortalSwitches.all()) {
			String description = lang == null ? null : lang.ref(PortalSwitches.descriptionKey(path));
			String label = lang == null ? null : lang.ref(PortalSwitches.labelKey(path));
			// Declared switches become feature toggles. The rest only get a label, and only when a
			// description exists, which needs lang.
			if (PortalSwitches.DECLARED.contains(path)) config.feature(plugin, path, label, description);
			else if (description != null) config.label(plugin, path, label, description);
		}
		// These keys are marked as taking effect only after a restart.
		for (String key : PortalSwitches.RESTART) config.activation(plugin, key, SettingPolicy.Activation.RESTART);
	}

	/** Hot reload; the command tree is refreshed only when the set of visible subcommands changed. */
	void reloadSettings() {
		// Captured before the config is read again, so the visibility comparison below sees both
		// the old and the new states.
		List<Boolean> listed = listing();
		// A non-null result aborts the reload, and nothing below is reapplied.
		if (YamlCheck.readConfig(owner, true) != null) return;
		validateSettings();
		flags = PortalFlags.register(core, owner, lang);
		// Refreshes the command tree only when some SWITCHED subcommand changed visibility.
		if (core != null && !listed.equals(listing())) core.command().refresh();
		trust = Trust.read(getConfig());
		applyInstantTravel();
		// The entity traveller is rebuilt rather than updated, so new options apply; the old one
		// is closed first.
		if (entityTravel != null) entityTravel.close();
		entityTravel = new EntityTravel(this, EntityTravel.Options.read(getConfig()));
		if (gates != null) gates.reload();
		// Turning manual portals off drops warmups and closes every manual preview. The key set is
		// copied because stopView removes entries from views.
		if (!PortalSwitches.on(getConfig(), "manual-portals.enabled")) {
			pending.clear();
			for (UUID id : List.copyOf(views.keySet())) stopView(id);
		}
		applyRankings();
	}

	private boolean rankingsOn() { return PortalSwitches.on(getConfig(), "rankings.enabled"); }

	private void applyRankings() {
		if (core == null) return;
		boolean has;
		// A core without the capability check throws or lacks the method; either way rankings are
		// registered as if placeholder rankings were absent.
		try { has = CoreApi.has("placeholder-rankings"); }
		catch (RuntimeException | LinkageError old) { has = false; }
		PortalsPlaceholders.rankings(core.placeholders(), owner, has, rankingsOn(),
				PortalSwitches.manual(getConfig()), counts, () -> portals, id -> counts.nameOf(id),
				lang, getLogger());
	}

	/** Counts one journey for the rankings. */
	void travelled(Player player) {
		// Silently ignored when rankings are off or the count store is missing.
		if (counts == null || player == null || !rankingsOn()) return;
		counts.travelled(player.getUniqueId(), player.getName());
	}

	/**
	 * Fills in missing owner names from the server's offline-player data so rankings can show
	 * them. getName can be null for a player the server never saw, and those owners are skipped.
	 */
	private void ownerNames() {
		if (counts == null || !rankingsOn()) return;
		for (Portal portal : portals.values()) {
			if (counts.nameOf(portal.owner()) != null) continue;
			String name = getServer().getOfflinePlayer(portal.owner()).getName();
			if (name != null) counts.name(portal.owner(), name);
		}
	}

	/** Remembers player names for the rankings. */
	@EventHandler
	public void rememberName(PlayerJoinEvent event) {
		// Names are only recorded while rankings are on; ownerNames covers the portal owners only
		// at enable.
		if (counts != null && rankingsOn()) {
			counts.name(event.getPlayer().getUniqueId(), event.getPlayer().getName());
		}
	}

	private void saveCounts() {
		// A local copy is used so the async task writes to the same store whose changes were
		// taken. takeChanges runs on the main thread, and null means nothing changed.
		PlayerCounts store = counts;
		PlayerCounts.Snapshot changes = store == null ? null : store.takeChanges();
		if (changes == null) return;
		// The file write runs off the main thread. On failure, store.failed is scheduled back on
		// the main thread one tick later.
		tasks.async(() -> {
			try { store.write(changes); }
			catch (IOException failure) {
				getLogger().warning("Could not save players.yml: " + failure.getMessage());
				tasks.later(1, store::failed);
			}
		});
	}

	private void applyInstantTravel() {
		// The older instant-travel key is the default for native-instant-travel, and true applies
		// when both are missing.
		boolean wanted = getConfig().getBoolean("native-instant-travel",
				getConfig().getBoolean("instant-travel", true));
		// There are three cases. Newly wanted creates the handler, applies it to every loaded
		// world and registers it. Still wanted applies it to all worlds again, picking up
		// native-delay-worlds changes because the filter reads the config at each call. No longer
		// wanted unregisters, closes and forgets it.
		if (wanted && instantTravel == null) {
			instantTravel = new InstantPortalTravel(world -> !getConfig()
					.getStringList("native-delay-worlds").contains(world.getName()));
			getServer().getWorlds().forEach(instantTravel::apply);
			getServer().getPluginManager().registerEvents(instantTravel, owner);
		} else if (wanted) getServer().getWorlds().forEach(instantTravel::apply);
		else if (instantTravel != null) {
			HandlerList.unregisterAll(instantTravel);
			instantTravel.close();
			instantTravel = null;
		}
	}

	boolean manualOn() { return PortalSwitches.manual(getConfig()); }

	/** Cached hole state, valid for 20 ticks. */
	private record HoleState(long tick, boolean open) {}
	/**
	 * Keyed by portal id. Entries are removed when a nearby block changes, the frame breaks, a
	 * blast hits, the portal is relit or commit changes it.
	 */
	private final Map<String, HoleState> holes = new HashMap<>();

	/** Can the portal be used now: upright always, flat ones need an open hole, doors an open door. */
	boolean active(Portal portal) {
		// A broken portal stays out until it is lit again, independent of its switch.
		if (portal.shape() != Portal.Shape.UPRIGHT && unlit != null && unlit.out(portal.id())) return false;
		// An unlit flat or door portal stays unusable whatever its hole or door looks like;
		// upright portals are never marked unlit.
		return switch (portal.shape()) {
			case UPRIGHT -> true;
			case FLOOR, CEILING -> PortalSwitches.flat(getConfig()) && holeOpen(portal);
			case DOOR -> PortalSwitches.doors(getConfig()) && doorOpen(portal);
		};
	}

	private boolean holeOpen(Portal portal) {
		HoleState seen = holes.get(portal.id());
		// A state stored at tick 100 answers until tick 119 and is recomputed at tick 120.
		if (seen != null && tick - seen.tick() < 20) return seen.open();
		World world = getServer().getWorld(portal.frame().world());
		// A world that is not loaded counts as closed, and that result is cached too.
		boolean open = world != null;
		if (open) {
			FlatPortals.Probe probe = frameProbe(world);
			FlatPortals.Hole hole = FlatPortals.Hole.of(portal.frame());
			// Every rim block must be solid and every cell of the hole open; the first failure
			// ends the check.
			for (BlockPosition side : hole.sides()) {
				if (!probe.solid(side.x(), side.y(), side.z())) { open = false; break; }
			}
			for (BlockPosition p : hole.cells()) {
				if (!probe.open(p.x(), p.y(), p.z())) { open = false; break; }
			}
		}
		holes.put(portal.id(), new HoleState(tick, open));
		return open;
	}

	/** Is the door portal's door open in its world. */
	private boolean doorOpen(Portal portal) {
		World world = getServer().getWorld(portal.frame().world());
		// Reads the door live each time, without the 20-tick cache used for holes.
		return world != null && DoorPortals.open(portal.frame(), doorProbe(world));
	}

	/** Can the portal show a preview to this eye: flat ones only from above their plane. */
	private boolean viewable(Portal portal, Point3 eye) {
		if (portal.shape() == Portal.Shape.UPRIGHT) return true;
		// Door previews can be switched off with doors.view, and are only shown while the door
		// portal is active.
		if (portal.shape() == Portal.Shape.DOOR) return getConfig().getBoolean("doors.view", true) && active(portal);
		// Flat portals, floor and ceiling alike, need the eye above the portal's plane and an
		// active portal.
		return eye.y() > portal.frame().origin().y() + FlatPortals.PLANE && active(portal);
	}

	/** The horizontal frame a flat entrance looks into at {@code destination}, sized like the entrance. */
	static HorizontalFrame flatTarget(Portal entrance, Portal destination) {
		HorizontalFrame entry = entrance.horizontal();
		Point3 spot;
		if (destination.flat()) {
			// A flat destination is looked into at its own centre, keeping the entrance's width
			// and depth.
			spot = destination.horizontal().origin();
		} else {
			// Otherwise the spot lies 0.8 in front of the upright frame and is lifted to 0.75
			// above the block it falls in: a local point landing at global y 64.05 gives 64.75.
			Point3 foot = destination.frame().global(new Point3(0, 0.05, 0.8));
			spot = new Point3(foot.x(), Math.floor(foot.y()) + 0.75, foot.z());
		}
		return new HorizontalFrame(destination.frame().world(), spot,
				entry.halfWidth(), entry.halfDepth());
	}

	/** The upright frame an upright entrance looks into when the destination is flat. */
	static ViewFrame uprightTarget(Portal destination, ViewFrame entry) {
		// The entry turned half round: an entry with 1 quarter turn gives 3, and 3 gives 1.
		int turns = Math.floorMod(entry.quarterTurns() + 2, 4);
		FlatPortals.Hole hole = FlatPortals.Hole.of(destination.frame());
		// A floor destination uses its first standing spot for these turns.
		Point3 spot = destination.shape() == Portal.Shape.FLOOR
				? FlatPortals.floorSpots(hole, turns).getFirst().at()
				// A ceiling portal has no standing spot; look out below it.
				: new Point3(hole.centre().x(), hole.y() - 2, hole.centre().z());
		int[] step = TravelGate.forward(turns);
		// The view point is pulled back 0.8 against the forward step of the new turns, and the
		// entry's width and height are kept.
		return new ViewFrame(destination.frame().world(), new Point3(
				spot.x() - step[0] * 0.8, spot.y(), spot.z() - step[1] * 0.8),
				turns, entry.halfWidth(), entry.height());
	}

	/** A probe on live blocks; unloaded or out-of-height blocks are neither open nor solid. */
	static FlatPortals.Probe flatProbe(World world) {
		return new FlatPortals.Probe() {
			private Block at(int x, int y, int z) {
				// x >> 4 is the chunk index and rounds negatives down: x = -1 gives chunk -1, and
				// x = 17 gives chunk 1. A null block makes both open and solid false.
				if (y < world.getMinHeight() || y >= world.getMaxHeight()
						|| !world.isChunkLoaded(x >> 4, z >> 4)) return null;
				return world.getBlockAt(x, y, z);
			}

			@Override public boolean open(int x, int y, int z) {
				Block b = at(x, y, z);
				// Open means passable, not liquid and not fire, so a hole holding fire or water is
				// not open.
				return b != null && b.isPassable() && !b.isLiquid()
						&& b.getType() != Material.FIRE
						&& b.getType() != Material.SOUL_FIRE;
			}

			@Override public boolean solid(int x, int y, int z) {
				Block b = at(x, y, z);
				return b != null && b.getType().isSolid();
			}
		};
	}

	/** Reads real doors for {@link DoorPortals}; null where there is no loaded door. */
	static DoorPortals.Probe doorProbe(World world) {
		return (x, y, z) -> {
			if (y < world.getMinHeight() || y >= world.getMaxHeight()
					|| !world.isChunkLoaded(x >> 4, z >> 4)) return null;
			BlockData data = world.getBlockAt(x, y, z).getBlockData();
			// Anything other than a door, including air, reads as no door.
			if (!(data instanceof Door door)) return null;
			// Both halves report the lower half's y, so clicking either half finds the same door.
			int lower = door.getHalf() == Bisected.Half.TOP ? y - 1 : y;
			return new DoorPortals.Door(x, lower, z, quarter(door.getFacing()),
					door.getHinge() == Door.Hinge.RIGHT, door.isOpen());
		};
	}

	/** Quarter turns of a facing, counted from south. */
	static int quarter(BlockFace face) {
		// SOUTH and every other face, non-horizontal ones included, count as 0.
		return switch (face) {
			case WEST -> 1;
			case NORTH -> 2;
			case EAST -> 3;
			default -> 0;
		};
	}

	/** Lit flat cells per world; fluids must not flow into these. Rebuilt by the frame scan. */
	private Map<UUID, Set<BlockPosition>> litCells = Map.of();

	/** Scans every lit flat and door frame. A broken one is marked unlit at once and its previews stop. */
	void checkFrames() {
		// Runs every 20 ticks from update and needs the unlit store.
		if (unlit == null) return;
		Map<UUID, Set<BlockPosition>> cells = new HashMap<>();
		for (Portal portal : portals.values()) {
			// Upright and already unlit portals are skipped, and so are those whose shape's switch
			// is off on the next line.
			if (portal.shape() == Portal.Shape.UPRIGHT || unlit.out(portal.id())) continue;
			if (portal.flat() ? !PortalSwitches.flat(getConfig()) : !PortalSwitches.doors(getConfig())) continue;
			World world = getServer().getWorld(portal.frame().world());
			if (world == null) continue;
			// Lets the integrity check tell which frame blocks lie in loaded chunks.
			PortalIntegrity.Loaded loaded = (x, z) -> world.isChunkLoaded(x >> 4, z >> 4);
			PortalIntegrity.State state = portal.flat()
					? PortalIntegrity.flat(FlatPortals.Hole.of(portal.frame()), frameProbe(world), loaded)
					: PortalIntegrity.door(portal.frame(), doorProbe(world), loaded);
			// A broken frame is marked unlit at once, its cached hole state is dropped and its
			// surface hidden. Previews from it, or from a portal linked to it, are closed.
			if (state == PortalIntegrity.State.BROKEN) {
				unlit.put(portal.id(), true);
				holes.remove(portal.id());
				if (renderer != null && portal.flat()) renderer.surface(portal, false);
				for (UUID id : List.copyOf(views.keySet())) {
					String source = views.get(id).portal();
					Portal from = portals.get(source);
					if (source.equals(portal.id()) || from != null
							&& portal.id().equals(from.target())) stopView(id);
				}
			} else if (portal.flat()) {
				// Only intact flat portals add their cells to litCells, so door portals never
				// block fluids.
				cells.computeIfAbsent(world.getUID(), w -> new HashSet<>())
						.addAll(FlatPortals.Hole.of(portal.frame()).cells());
			}
		}
		litCells = cells;
	}

	/** The probe used to check flat portal frames. */
	FlatPortals.Probe frameProbe(World world) { return flatProbe(world); }

	/** Water and lava cannot flow into a lit portal's hole. */
	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void fluid(BlockFromToEvent event) {
		// Returns quickly when no lit flat portal exists; litCells is at most 20 ticks old.
		if (litCells.isEmpty()) return;
		Block to = event.getToBlock();
		Set<BlockPosition> cells = litCells.get(to.getWorld().getUID());
		if (cells != null && cells.contains(new BlockPosition(to.getX(), to.getY(), to.getZ()))) {
			event.setCancelled(true);
		}
	}

	/** Blast radius per entity from the prime event, consumed when it explodes. */
	private final Map<UUID, Float> blastRadius = new HashMap<>();

	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void primed(ExplosionPrimeEvent event) {
		// Primed entities that never explode would leak entries; bound the map.
		if (blastRadius.size() > 4096) blastRadius.clear();
		// MONITOR with ignoreCancelled records only primes that no other handler cancelled.
		// Entities primed but never exploding would keep their entries, so the map is cleared
		// above 4096 entries, and those primed entities then fall back to the default radius.
		blastRadius.put(event.getEntity().getUniqueId(), event.getRadius());
	}

	/** Explosions put out flat portals in reach; 4 is used when the entity was never primed. */
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void exploded(EntityExplodeEvent event) {
		Float radius = blastRadius.remove(event.getEntity().getUniqueId());
		// An entity explosion without a recorded prime, or one whose entry the bound above
		// cleared, uses 4.0.
		blast(event.getLocation(), radius == null ? 4.0 : radius);
	}

	/** Block explosions (beds, respawn anchors) count with radius 5. */
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void exploded(BlockExplodeEvent event) {
		// The explosion centre is the middle of the exploding block.
		blast(event.getBlock().getLocation().add(0.5, 0.5, 0.5), 5.0);
	}

	private void blast(Location at, double radius) {
		// Worlds with no lit flat portals in the last scan are skipped without looping over the
		// portals.
		if (unlit == null || at.getWorld() == null || litCells.get(at.getWorld().getUID()) == null) return;
		for (Portal portal : portals.values()) {
			if (!portal.flat() || unlit.out(portal.id())
					|| !portal.frame().world().equals(at.getWorld().getUID())) continue;
			// Only lit flat portals of this world are tested. Each one the blast reaches is marked
			// unlit, dropped from the hole cache and hidden.
			if (PortalIntegrity.inBlast(FlatPortals.Hole.of(portal.frame()),
					at.getX(), at.getY(), at.getZ(), radius)) {
				unlit.put(portal.id(), true);
				holes.remove(portal.id());
				if (renderer != null) renderer.surface(portal, false);
			}
		}
	}

	/** Relights an unlit flat portal on this hole; true when one was relit. */
	private boolean relight(World world, FlatPortals.Hole hole) {
		// Finds the portal on exactly this hole in this world. When that portal is lit, the false
		// result makes light go on to create one, and flatPortal then refuses the taken hole.
		if (unlit == null) return false;
		for (Portal other : portals.values()) {
			if (!other.flat() || !other.frame().world().equals(world.getUID())) continue;
			if (!FlatPortals.Hole.of(other.frame()).equals(hole)) continue;
			if (!unlit.out(other.id())) return false;
			unlit.put(other.id(), false);
			holes.remove(other.id());
			return true;
		}
		return false;
	}

	/** Flat surfaces are shown only in loaded chunks, near players and for usable portals. */
	private void syncSurfaces() {
		// Runs every 20 ticks; with flat portals switched off, every surface is removed.
		if (renderer == null) return;
		if (!PortalSwitches.flat(getConfig())) { renderer.retainSurfaces(Set.of()); return; }
		Set<String> keep = new HashSet<>();
		for (Portal portal : portals.values()) {
			if (!portal.flat()) continue;
			World world = getServer().getWorld(portal.frame().world());
			Point3 c = portal.frame().origin();
			// A surface shows only with its world and chunk loaded, the route open, the portal
			// active and a player within 48 blocks.
			boolean show = world != null
					&& world.isChunkLoaded((int) Math.floor(c.x()) >> 4,
					(int) Math.floor(c.z()) >> 4)
					&& routeOpen(portal, target(portal)) && active(portal)
					&& watched(world, c, 48);
			if (show) {
				keep.add(portal.id());
				Location spot = new Location(world, c.x(), c.y() + FlatPortals.PLANE, c.z());
				// syncSurfaces only runs when tick is a multiple of 20, so the tick % 80 sound
				// condition holds on every fourth run.
				for (Player viewer : world.getPlayers()) {
					if (viewer.getLocation().distanceSquared(spot) > 48 * 48) continue;
					// Particles go to each viewer within 48 blocks who has not muted them.
					if (effect(viewer, "particles")) viewer.spawnParticle(Particle.PORTAL,
							spot, 6, portal.frame().halfWidth() / 2.0, 0.1,
							portal.frame().height() / 4.0, 0.2);
					// Ambient sound every 4 seconds.
					if (tick % 80 == 0 && effect(viewer, "sound")) viewer.playSound(spot,
							"minecraft:block.portal.ambient", 0.25F, 1.0F);
				}
			}
			// Called for every flat portal so that hidden ones are switched off; retainSurfaces
			// then drops the surfaces of portals not kept.
			renderer.surface(portal, show);
		}
		renderer.retainSurfaces(keep);
	}

	/** The free-standing hole the player looks at within 6 blocks, through its floor or ceiling face. */
	private FlatPortals.Hole lookedAtHole(Player player) {
		RayTraceResult hit;
		// A ray-trace failure is treated as looking at nothing.
		try { hit = player.rayTraceBlocks(6); }
		catch (RuntimeException noTrace) { return null; }
		if (hit == null || hit.getHitBlock() == null || hit.getHitBlockFace() == null) return null;
		BlockFace face = hit.getHitBlockFace();
		// Only a hit on a top or bottom face counts, and the candidate cell is the block beside
		// that face.
		if (face != BlockFace.UP && face != BlockFace.DOWN) return null;
		Block cell = hit.getHitBlock().getRelative(face);
		FlatPortals.Probe probe = flatProbe(player.getWorld());
		FlatPortals.Hole hole = FlatPortals.detect(cell.getX(), cell.getY(), cell.getZ(), probe);
		// standalone is told which side was hit; a hole failing either test counts as no hole.
		if (hole == null || !FlatPortals.standalone(hole, face == BlockFace.UP, probe)) {
			return null;
		}
		Location feet = player.getLocation();
		// A player standing on the hole's own level inside it gets null.
		if (feet.getBlockY() == hole.y() && hole.inside(feet.getX(), feet.getZ())) return null;
		// Throws instead of returning null so the caller reports the protected spot; creatingFlat
		// calls this too and can see that exception.
		if (!mayBuild(player, hit.getHitBlock())) throw new PortalInputException(
				"protected", "You may not build here");
		return hole;
	}

	/** Asks protection plugins through a probe interact event whether the player may use this block. */
	boolean mayBuild(Player player, Block block) {
		// Admins skip the check. Others trigger a synthetic right-click on the block's top face
		// that protection listeners can deny.
		if (player.hasPermission("vystormportals.admin")) return true;
		PlayerInteractEvent probe =
				new PlayerInteractEvent(player,
				Action.RIGHT_CLICK_BLOCK, null, block,
				BlockFace.UP);
		// A listener failing during the probe counts as a refusal.
		try { getServer().getPluginManager().callEvent(probe); }
		catch (RuntimeException failure) {
			getLogger().fine("Build check failed: " + failure);
			return false;
		}
		// Only an explicit DENY refuses; DEFAULT and ALLOW both pass.
		return probe.useInteractedBlock() != Event.Result.DENY;
	}

	/** Can the portal be arrived at right now. */
	boolean reachable(Portal portal) {
		// Unlike active, this lets a door destination through with an intact door, whether open or
		// closed.
		if (portal.shape() != Portal.Shape.UPRIGHT && unlit != null && unlit.out(portal.id())) return false;
		return switch (portal.shape()) {
			case UPRIGHT -> true;
			case FLOOR, CEILING -> active(portal);
			// With doors switched off the world is null, so the result is false.
			case DOOR -> { World world = PortalSwitches.doors(getConfig())
					? getServer().getWorld(portal.frame().world()) : null;
				yield world != null && DoorPortals.intact(portal.frame(), doorProbe(world)); }
		};
	}

	/** A new flat portal on the hole: floor when the player's eye is above it, ceiling otherwise.
	 * Fails when a portal already uses the hole. */
	private Portal flatPortal(String id, Player player, FlatPortals.Hole hole) {
		// Each hole may carry only one flat portal.
		for (Portal other : portals.values()) {
			if (other.flat() && other.frame().world().equals(player.getWorld().getUID())
					&& FlatPortals.Hole.of(other.frame()).equals(hole)) {
				throw new PortalInputException(
						"flat-taken", "That hole is already portal " + other.id(), other.id());
			}
		}
		// An eye above the plane gives FLOOR. light replaces this choice with the clicked face.
		boolean floor = player.getEyeLocation().getY() > hole.y() + FlatPortals.PLANE;
		return new Portal(id, player.getUniqueId(), hole.frame(player.getWorld().getUID()),
				null, true, 0, Set.of(), false,
				floor ? Portal.Shape.FLOOR : Portal.Shape.CEILING);
	}

	/** The first name {@code prefix} + n (from 1) not in the map. */
	static String freeName(Map<String, Portal> portals, String prefix) {
		// Gaps are reused: with flat-1 and flat-3 taken the result is flat-2.
		int n = 1;
		while (portals.containsKey(prefix + n)) n++;
		return prefix + n;
	}

	/** The last unlinked portal a player made; the next one of the same kind is linked to it. */
	private record Pairing(String id, long until) {}
	/**
	 * Per player, the last unlinked portal with its expiry in epoch milliseconds.
	 */
	private final Map<UUID, Pairing> pairing = new HashMap<>();

	/** The player's pending half, if it is still unlinked, theirs and of the same kind. */
	private String partner(Player player, boolean door) {
		Pairing last = pairing.get(player.getUniqueId());
		Portal other = last == null ? null : portals.get(last.id());
		// The chained comparison reads as (shape == DOOR) == door, which is true when both are
		// doors or both are not. The partner must also be unexpired, still unlinked and still
		// owned by this player.
		if (other != null && System.currentTimeMillis() < last.until() && other.target() == null
				&& other.owner().equals(player.getUniqueId())
				&& other.shape() == Portal.Shape.DOOR == door) {
			return other.id();
		}
		return null;
	}

	/** Remembers a new half for 10 minutes, or forgets it once it is linked. */
	private void rememberPair(Player player, String id, String partner) {
		if (partner == null) {
			// 600,000 ms is ten minutes. Linking a pair forgets the entry, so a third portal
			// starts a new pair.
			pairing.put(player.getUniqueId(), new Pairing(id, System.currentTimeMillis() + 600_000));
		} else {
			pairing.remove(player.getUniqueId());
		}
	}

	/** Area flag check for creating a portal at this frame. */
	private boolean mayCreate(Player player, ViewFrame frame) {
		// With no area flags, everything may be created.
		if (flags == PortalFlags.NONE) return true;
		World world = getServer().getWorld(frame.world());
		return flags.allowed(PortalFlags.Key.CREATE, player,
				PortalFlags.origin(world, frame), true);
	}

	/** Area flag check for using the portal from here. */
	boolean mayDepart(Player player, Portal source, boolean tell) {
		// The flag is checked in the player's world at the source frame's origin; tell decides
		// whether a refusal is reported.
		return flags.allowed(PortalFlags.Key.USE, player,
				PortalFlags.origin(player.getWorld(), source.frame()), tell);
	}

	/** Flint and steel on an obsidian-framed hole lights it as a flat portal, or relights an unlit one. */
	public void light(PlayerInteractEvent event) {
		// Needs a loaded portal store and the flat switch; otherwise the click is left alone.
		if (store == null || !PortalSwitches.flat(getConfig())) return;
		if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getItem() == null
				|| event.getItem().getType() != Material.FLINT_AND_STEEL
				|| event.getClickedBlock() == null) return;
		// A click another plugin denied, and the off hand, are ignored.
		if (event.useInteractedBlock() == Event.Result.DENY
				|| event.useItemInHand() == Event.Result.DENY
				|| event.getHand() == EquipmentSlot.OFF_HAND) return;
		// The clicked face decides the side: UP makes a floor portal and DOWN a ceiling one, while
		// side faces never light.
		BlockFace face = event.getBlockFace();
		if (face != BlockFace.UP && face != BlockFace.DOWN) return;
		// The cell looked at is the block beside the clicked face.
		Block cell = event.getClickedBlock().getRelative(face);
		Player player = event.getPlayer();
		World world = player.getWorld();
		FlatPortals.Probe probe = flatProbe(world);
		FlatPortals.Hole hole = FlatPortals.detect(cell.getX(), cell.getY(), cell.getZ(), probe);
		if (hole == null || !FlatPortals.standalone(hole, face == BlockFace.UP, probe)) return;
		// Only an all-obsidian frame lights.
		for (BlockPosition side : hole.sides()) {
			// A hole rimmed with anything other than obsidian is left to normal flint and steel
			// behaviour.
			if (world.getBlockAt(side.x(), side.y(), side.z()).getType()
					!= Material.OBSIDIAN) return;
		}
		// The partner's frame must also pass the area check. A refusal returns before the event is
		// cancelled, so vanilla lighting still proceeds.
		String partner = partner(player, false);
		if (!mayCreate(player, hole.frame(world.getUID()))
				|| partner != null && !mayCreate(player, portals.get(partner).frame())) return;
		// Cancelled from here on, so vanilla fire is not placed even when the player turns out to
		// be denied.
		event.setCancelled(true);
		if (!player.hasPermission("vystormportals.flat") || !player.hasPermission("vystormportals.use")) {
			say(player, "denied");
			return;
		}
		// Relighting wears the flint and steel like a new light, but creates no portal and skips
		// the limit check.
		if (relight(world, hole)) {
			// Lighting wears the flint and steel like vanilla.
			if (player.getGameMode() == GameMode.SURVIVAL
					|| player.getGameMode() == GameMode.ADVENTURE) {
				wear(event.getItem(), player, event.getHand());
			}
			Point3 c = hole.centre();
			Location spot = new Location(world, c.x(), c.y() + FlatPortals.PLANE, c.z());
			world.playSound(spot, "minecraft:block.portal.trigger", 0.4F, 1.4F);
			world.spawnParticle(Particle.PORTAL, spot, 40, hole.width() / 3.0, 0.2, hole.depth() / 3.0, 0.3);
			return;
		}
		// The limit is clamped to 0..64 and defaults to 4; a limit of 0 lets only admins light
		// flat portals.
		int max = Math.clamp(getConfig().getInt("flat-portals.max-per-player", 4), 0, 64);
		// Counts every flat portal the player owns, unlit ones included.
		long mine = portals.values().stream()
				.filter(p -> p.flat() && p.owner().equals(player.getUniqueId())).count();
		if (mine >= max && !player.hasPermission("vystormportals.admin")) {
			say(player, "flat-limit", max);
			return;
		}
		try {
			// Edits happen on a copy; portals only changes if commit succeeds.
			Map<String, Portal> next = new TreeMap<>(portals);
			String id = freeName(next, "flat-");
			// flatPortal refuses a taken hole, and the shape it chose from eye height is then
			// replaced by the one from the clicked face.
			Portal made = flatPortal(id, player, hole);
			// The clicked face decides floor or ceiling.
			made = new Portal(id, made.owner(), made.frame(), null, true, 0,
					Set.of(), false,
					face == BlockFace.UP ? Portal.Shape.FLOOR : Portal.Shape.CEILING);
			next.put(id, made);
			// A pending partner of the same kind is linked both ways in the same commit.
			if (partner != null) next = linked(next, id, partner);
			// rememberPair runs only after a successful commit, so a failed save leaves the
			// pairing unchanged.
			commit(next);
			rememberPair(player, id, partner);
			if (player.getGameMode() == GameMode.SURVIVAL
					|| player.getGameMode() == GameMode.ADVENTURE) {
				wear(event.getItem(), player, event.getHand());
			}
			Point3 c = hole.centre();
			Location spot = new Location(world, c.x(), c.y() + FlatPortals.PLANE, c.z());
			world.playSound(spot, "minecraft:block.portal.trigger", 0.4F, 1.4F);
			world.spawnParticle(Particle.PORTAL, spot, 40, hole.width() / 3.0, 0.2, hole.depth() / 3.0, 0.3);
			if (partner != null) say(player, "flat-linked", id, partner);
			else say(player, "flat-lit", id);
		} catch (IllegalArgumentException refused) {
			// A PortalInputException carries a translation key; other IllegalArgumentExceptions
			// show their message.
			say(player, "invalid", refused instanceof PortalInputException input
					? input.translated(lang, player) : refused.getMessage());
		} catch (Exception failure) {
			// Save errors are logged and the previous state kept, since commit changes nothing
			// before the save succeeds.
			getLogger().severe("Portal update failed; runtime state retained: " + failure);
			say(player, "failed");
		}
	}

	/** Damages the used item by one, honouring Unbreaking; unbreakable items are spared. */
	private static void wear(
			ItemStack item, Player player, EquipmentSlot slot) {
		// Items without durability meta are not touched.
		if (!(item.getItemMeta() instanceof Damageable meta)) return;
		if (meta.isUnbreakable()) return;
		try {
			// Lets the server apply Unbreaking, the damage event and breaking. A LinkageError
			// sends the call to the manual path below.
			player.damageItemStack(slot, 1);
			return;
		} catch (LinkageError olderServer) {
			// Servers without damageItemStack: roll Unbreaking and fire the damage event here.
		}
		// Both the current and the older key name of Unbreaking are matched.
		int unbreaking = item.getEnchantments().entrySet().stream()
				.filter(e -> Set.of("unbreaking", "durability")
						.contains(e.getKey().getKey().getKey()))
				.mapToInt(Map.Entry::getValue).max().orElse(0);
		// Unbreaking n lets the damage through with chance 1/(n+1).
		if (ThreadLocalRandom.current().nextDouble() * (unbreaking + 1.0) >= 1.0) return;
		// With Unbreaking 3, nextDouble * 4 is below 1 a quarter of the time, so damage passes 25%
		// of the time; with no Unbreaking it always passes.
		PlayerItemDamageEvent event =
				new PlayerItemDamageEvent(player, item, 1);
		player.getServer().getPluginManager().callEvent(event);
		// Other plugins may cancel or lower the damage, and the adjusted amount is what gets
		// applied.
		if (event.isCancelled() || event.getDamage() <= 0) return;
		applyWear(item, player, meta, event.getDamage());
	}

	/** Applies the damage; the item breaks at its maximum durability. */
	private static void applyWear(ItemStack item, Player player,
			Damageable meta, int amount) {
		int damage = meta.getDamage() + amount;
		// Example: with a maximum durability of 64, damage 63 plus 1 reaches 64, so the stack is
		// emptied instead of being set to 64.
		if (damage >= item.getType().getMaxDurability()) {
			item.setAmount(0);
			player.playSound(player.getLocation(), "minecraft:entity.item.break", 1.0F, 1.0F);
		} else {
			meta.setDamage(damage);
			item.setItemMeta(meta);
		}
	}

	/** Is any player of the world within range of the point. */
	private static boolean watched(World world, Point3 c, double range) {
		for (Player p : world.getPlayers()) {
			Location l = p.getLocation();
			// Squared distances avoid a square root; the world's players are scanned fresh on each
			// call.
			double dx = l.getX() - c.x(), dy = l.getY() - c.y(), dz = l.getZ() - c.z();
			if (dx * dx + dy * dy + dz * dz <= range * range) return true;
		}
		return false;
	}

	/** The data source for {@link PortalsPlaceholders}. */
	PortalsPlaceholders.Source placeholderSource() {
		// Reads live fields on every call, so placeholders follow reloads without registering
		// again.
		return new PortalsPlaceholders.Source() {
			@Override public boolean gatesOn() { return gates != null && gates.enabled(); }
			@Override public boolean energyOn() {
				return gates != null && gates.energyRules().enabled();
			}
			@Override public boolean homesOn() {
				return PortalSwitches.on(getConfig(), "travel-gates.homes.enabled");
			}
			@Override public boolean warpsOn() {
				return PortalSwitches.on(getConfig(), "travel-gates.warps.enabled");
			}
			@Override public boolean manualOn() { return PortalSwitches.manual(getConfig()); }
			@Override public double energy(UUID player) { return gates.energyNow(player); }
			@Override public double energyMax() { return gates.energyRules().max(); }
			@Override public long secondsUntilFull(UUID player) {
				PortalEnergy.Rules rules = gates.energyRules();
				return rules.secondsUntil(gates.energyNow(player), rules.max());
			}
			@Override public int homes(UUID player) { return gates.points().homes(player).size(); }
			@Override public int maxHomes(Player player) { return gates.maxHomes(player); }
			@Override public int warps() { return gates.points().warps().size(); }
			@Override public Map<String, Portal> portals() { return portals; }
			@Override public boolean open(Portal portal) {
				// Paused portals count as closed only while maintenance is on; opening hours are
				// always checked.
				return (!PortalSwitches.maintenance(getConfig()) || !portal.paused())
						&& hoursOpen(portal);
			}
		};
	}

	boolean menuOn() { return PortalSwitches.menu(getConfig()); }
	boolean designerOn() { return PortalSwitches.designer(getConfig()); }
	boolean maintenanceOn() { return PortalSwitches.maintenance(getConfig()); }

	/** Linked and, with maintenance on, not paused; opening hours are not checked here. */
	boolean routeOpenNow(Portal portal, Portal destination) {
		return PortalSwitches.maintenance(getConfig()) ? portal.routeOpen(destination) : destination != null;
	}

	/** Does the player look at a hole that would become a flat portal. */
	boolean creatingFlat(Player player) {
		// Only while flat portals are on; lookedAtHole may throw for a protected spot.
		return PortalSwitches.flat(getConfig()) && lookedAtHole(player) != null;
	}

	private void openMenu(Player player) {
		// Returns silently when the menu switch or permissions are missing; callers send their own
		// message.
		if (menu == null || !isEnabled() || !PortalSwitches.menu(getConfig())
				|| !player.hasPermission("vystormportals.menu")
				|| !player.hasPermission("vystormportals.use")) return;
		if (panelMenus != null) {
			try {
				// Panels come first; a false result or an exception falls through to the chest
				// menu.
				if (panelMenus.open(player)) return;
			} catch (RuntimeException unavailable) {
				getLogger().fine("Portal panel unavailable: " + unavailable);
			}
		}
		menu.open(player);
	}

	/** A choice list in the core panels; false when the panels are not available. */
	boolean openChoices(Player player, String title,
			List<PortalMenu.Choice> rows, int page, Runnable back) {
		// False when panels were never registered, so callers can fall back to chat or chests.
		return panelMenus != null && panelMenus.choices(player, title, rows, page, back);
	}

	PortalTrips trips() { return trips; }

	boolean tripsAvailable(Player player) {
		// Trips need the trip store, the menu and trips switches, and both permissions.
		return trips != null && PortalSwitches.menu(getConfig())
				&& PortalSwitches.on(getConfig(), "trips.enabled")
				&& player.hasPermission("vystormportals.menu")
				&& player.hasPermission("vystormportals.use");
	}

	TravelGates travelGates() { return gates; }

	TravelMenu travelMenu() { return travel; }

	/** Upgrade track argument, suggesting the track keys. */
	private static Arg<String> upgradeTrack() {
		// Suggests track keys that start with the typed prefix, compared in lower case.
		return Arg.word("track").suggests((ctx, prefix) -> Arrays
				.stream(GateUpgrades.Track.values()).map(t -> t.key)
				.filter(k -> k.startsWith(prefix.toLowerCase(Locale.ROOT))).toList());
	}

	/** {@code /vportal upgrades [track]}: buys a track, opens the upgrade chest, or lists the offers. */
	void upgradeCommand(Player player, String word) {
		if (gates == null) { say(player, "feature-off"); return; }
		// Refusals from the gates end the command with their own message key and arguments.
		TravelGates.Msg refused = gates.upgradeRefusal(player);
		if (refused != null) { say(player, refused.key(), refused.args()); return; }
		if (word != null) {
			// An unknown word is reported back; a known track is bought through the gates.
			GateUpgrades.Track track = GateUpgrades.Track.of(word);
			if (track == null) say(player, "upgrade.unknown", word);
			else gates.upgrade(player, track);
			return;
		}
		// Without a word, the upgrade chest opens when the travel menu exists and menu.enabled is
		// true.
		if (travel != null && getConfig().getBoolean("menu.enabled", true)) {
			UpgradeChest.open(travel, player);
			return;
		}
		// Without a menu: one chat line per track.
		for (TravelMenu.Offer offer : TravelMenu.offers(gates, player)) {
			// Maxed tracks use the line-max message, and the track label is translated as plain
			// text.
			say(player, offer.next() == null ? "upgrade.line-max" : "upgrade.line",
					plain(player, "upgrade.track-" + offer.track().key),
					offer.now(), offer.next(), offer.cost());
		}
	}

	/** Opens the travel menu in the core panels, or the chest as fallback. */
	boolean openTravel(Player player) {
		// False when no travel menu exists or the player may not use it.
		if (travel == null || !travel.access(player)) return false;
		if (panelMenus != null) {
			try {
				// Panels come first; false or an exception falls back to the chest.
				if (panelMenus.openTravel(player)) return true;
			} catch (RuntimeException unavailable) {
				getLogger().fine("Travel panel unavailable: " + unavailable);
			}
		}
		TravelChest.open(travel, player);
		return true;
	}

	/** For /homes and /warps: the travel menu when allowed, otherwise a chat list. */
	void travelList(Player player, TravelGates.Kind kind) {
		gates(g -> {
			// Only players allowed in that part of the travel menu get the menu.
			boolean part = travel != null && (kind == TravelGates.Kind.HOME
					? travel.homes(player) : travel.warps(player));
			if (part) {
				// browse preselects the kind with an empty filter on the first page before the
				// menu opens; if opening fails, the chat list follows.
				travel.browse(player, kind, "", 0);
				if (openTravel(player)) return;
			}
			if (kind == TravelGates.Kind.HOME) g.homes(player); else g.warps(player);
		}, player);
	}

	/** The trust menu for another player. */
	void openTrust(Player viewer, Player target) {
		// Nothing opens while disabled, with the player menu off, with the target offline, or when
		// the entry is hidden for this pair.
		if (!isEnabled() || !trust.playerMenu() || !target.isOnline()
				|| !TrustMenuEntries.visible(this, viewer, target)) return;
		if (panelMenus != null) {
			try {
				if (panelMenus.openTrust(viewer, target)) return;
			} catch (RuntimeException unavailable) {
				getLogger().fine("Trust panel unavailable: " + unavailable);
			}
		}
		TrustMenuEntries.picker(this, lang, viewer, target);
	}

	private static Point3 point(Location p) { return new Point3(p.getX(), p.getY(), p.getZ()); }

	/** May use the portal: public, own, trusted or admin. */
	boolean allowed(Player player, Portal p) {
		// The grouping is: use permission and (public, owner, trusted while trust is on, or
		// admin). An admin without the use permission is refused too.
		return player.hasPermission("vystormportals.use")
				&& (p.publicAccess() || p.owner().equals(player.getUniqueId())
						|| trust.enabled() && p.trusted().contains(player.getUniqueId())
						|| player.hasPermission("vystormportals.admin"));
	}

	/** May edit the portal: own portal (or admin) with a creating permission. */
	boolean canEdit(Player player, Portal p) {
		// Needs a creating permission (create, admin, or flat for a flat portal), plus ownership
		// unless the player is an admin.
		return (player.hasPermission("vystormportals.create")
				|| player.hasPermission("vystormportals.admin")
				|| p.flat() && player.hasPermission("vystormportals.flat"))
				&& (p.owner().equals(player.getUniqueId()) || player.hasPermission("vystormportals.admin"));
	}

	Map<String, Portal> portals() { return portals; }
	PortalStyles styles() { return styles; }
	PortalHours hours() { return hours; }

	/** Warns about invalid world links and an invalid opening-hours timezone. */
	void validateSettings() {
		ConfigurationSection links = getConfig().getConfigurationSection("world-links");
		// world-links maps a source world UID string to the keys overworld, nether or end, each
		// naming a target world.
		if (links != null) for (String source : links.getKeys(false)) {
			ConfigurationSection routes = links.getConfigurationSection(source);
			if (routes == null) { getLogger().warning("Invalid world-links entry: " + source); continue; }
			for (String key : routes.getKeys(false)) {
				String name = routes.getString(key, "");
				World target = getServer().getWorld(name);
				// The source must be the UID of a loaded world, and the key must name the target's
				// environment, so a key nether pointing at a NORMAL world is warned about. Only
				// warnings are written; nothing is changed.
				boolean known = getServer().getWorlds().stream().anyMatch(world -> world.getUID().toString().equals(source));
				String type = target == null ? "" : switch (target.getEnvironment()) {
					case NORMAL -> "overworld";
					case NETHER -> "nether";
					case THE_END -> "end";
					default -> "";
				};
				if (!known || !key.equals(type)) {
					getLogger().warning("Invalid world mapping " + source + "." + key + " -> " + name);
				}
			}
		}
		String zone = getConfig().getString("opening-hours.timezone", "");
		// A blank timezone means the system default and is not checked.
		if (zone != null && !zone.isBlank()) {
			try { ZoneId.of(zone.strip()); }
			catch (DateTimeException invalid) {
				getLogger().warning("Invalid opening-hours.timezone " + zone
						+ ". Using " + ZoneId.systemDefault());
			}
		}
	}

	ZoneId zone() {
		String zone = getConfig().getString("opening-hours.timezone", "");
		// An invalid or blank zone falls back to the system default here as well, so opening hours
		// never fail on a bad setting.
		try { return zone == null || zone.isBlank() ? ZoneId.systemDefault()
				: ZoneId.of(zone.strip()); }
		catch (DateTimeException invalid) { return ZoneId.systemDefault(); }
	}

	LocalDateTime localNow() { return LocalDateTime.now(zone()); }

	/** Open when there is no portal, no hours store, hours are switched off, or the schedule is open now. */
	boolean hoursOpen(Portal portal) {
		// With hours switched off, or with no store, every portal counts as open.
		return portal == null || hours == null
				|| !getConfig().getBoolean("opening-hours.enabled", true)
				|| hours.openAt(portal.id(), localNow());
	}

	/** The route is open now and both ends are within their opening hours. */
	boolean routeOpen(Portal portal, Portal destination) {
		return routeOpenNow(portal, destination) && hoursOpen(portal) && hoursOpen(destination);
	}

	private String nextOpening(Portal portal) {
		// Returns an empty string without a hours store, and "-" when there is no schedule or no
		// coming change.
		if (hours == null) return "";
		return hours.of(portal.id()).flatMap(s -> s.untilChange(localNow()))
				.map(PortalHours::duration).orElse("-");
	}

	private void hoursBar() {
		// Without hours, manual portals or translations, every stored bar state is forgotten, so
		// the bar starts fresh once all are available.
		if (hours == null || !getConfig().getBoolean("opening-hours.enabled", true)
				|| !PortalSwitches.manual(getConfig()) || lang == null) {
			hourStates.clear();
			return;
		}
		LocalDateTime now = localNow();
		for (Player player : getServer().getOnlinePlayers()) {
			Portal shown = null;
			// 36 is six blocks squared; only a linked portal nearer than that can show a bar.
			double best = 36.0;
			for (Portal portal : portals.values()) {
				Portal partner = target(portal);
				// Both ends must be usable by the player, at least one end must have a schedule,
				// and the portal must be in the player's world.
				if (partner == null || !allowed(player, portal) || !allowed(player, partner)
						|| hours.of(portal.id()).isEmpty() && hours.of(partner.id()).isEmpty()
						|| !portal.frame().world().equals(player.getWorld().getUID())) continue;
				Point3 o = portal.frame().origin();
				double d = player.getLocation().distanceSquared(new Location(player.getWorld(), o.x(), o.y(), o.z()));
				if (d < best) { best = d; shown = portal; }
			}
			if (shown == null) { hourStates.remove(player.getUniqueId()); continue; }
			Portal partner = target(shown);
			// The blocking end is the paused entrance, else the paused partner, else the entrance
			// when its hours are closed; when both are open it names the partner.
			Portal blocking = maintenanceOn() && shown.paused() ? shown
					: maintenanceOn() && partner.paused() ? partner : hoursOpen(shown) ? partner : shown;
			boolean usable = routeOpen(shown, partner);
			boolean paused = maintenanceOn() && blocking.paused();
			// For example "a/b/true/b/false". An unchanged state skips sending unless
			// continuous-countdown is on.
			String state = shown.id() + "/" + partner.id() + "/" + usable + "/" + blocking.id() + "/" + paused;
			if (state.equals(hourStates.put(player.getUniqueId(), state))
					&& !getConfig().getBoolean("opening-hours.continuous-countdown", false)) continue;
			PortalHours.Schedule schedule = hours.of(shown.id()).orElse(null);
			// On an open route this is the time until the sooner change of either schedule. On a
			// route closed by hours it is the time until the blocking end changes. A paused or
			// unlinked route gets none.
			String change = usable
					? Stream.of(schedule, hours.of(partner.id()).orElse(null))
							.filter(Objects::nonNull)
							.flatMap(s -> s.untilChange(now).stream()).min(Duration::compareTo)
							.map(PortalHours::duration).orElse(null)
					: routeOpenNow(shown, partner) ? hours.of(blocking.id()).flatMap(s -> s.untilChange(now))
							.map(PortalHours::duration).orElse(null) : null;
			// No coming change means always open or never open, and paused always takes
			// precedence.
			String key = paused ? "hours.bar-paused" : usable
					? (change == null ? "hours.bar-always" : "hours.bar-open")
					: (change == null ? "hours.bar-never" : "hours.bar-closed");
			core.compat().platform().sendActionBar(player,
					lang.component(player, key, "name", usable ? shown.id() : blocking.id(), "time", change == null ? "" : change));
		}
	}

	/** Ambient particles and sound of styled, usable portals for players within 32 blocks. */
	private void ambient() {
		// Runs every 10 ticks from update, and only with the designer switch on.
		if (!PortalSwitches.designer(getConfig())) return;
		for (Portal portal : portals.values()) {
			PortalStyles.Style style = styles.of(portal.id());
			// Plain styles, closed routes and inactive portals get no ambient effects.
			if (style.plain() || !routeOpen(portal, target(portal)) || !active(portal)) continue;
			World world = getServer().getWorld(portal.frame().world());
			if (world == null) continue;
			Point3 o = portal.frame().origin();
			if (!world.isChunkLoaded((int) Math.floor(o.x()) >> 4, (int) Math.floor(o.z()) >> 4)) continue;
			for (Player viewer : world.getPlayers()) {
				// 1024 is 32 blocks squared.
				if (viewer.getLocation().distanceSquared(new Location(world, o.x(), o.y(), o.z())) > 1024) continue;
				// ambient only runs when tick is a multiple of 10, so the tick % 80 sound
				// condition below holds on every eighth run.
				if (effect(viewer, "particles")) PortalStyles.ambient(core.particle().paths(), viewer, portal, style);
				// Sound every 4 seconds.
				if (tick % 80 == 0 && effect(viewer, "sound")) PortalStyles.ambientSound(viewer, portal, style);
			}
		}
	}

	/** Blocks manual portal travel for the player for 40 ticks. */
	void tripCooldown(Player player) { cooldown.put(player.getUniqueId(), tick + 40); }

	Trust trust() { return trust; }

	/** The linked portal, or null. */
	private Portal target(Portal portal) { return portal.target() == null ? null : portals.get(portal.target()); }

	Portal destination(Portal portal) { return target(portal); }

	/** True the first time a player is refused at this portal for this reason from about here. */
	private boolean firstApproach(Player player, Portal portal, String reason, Location from) {
		// A refusal repeats only when the portal, the reason or the place changes.
		Approach old = approaches.get(player.getUniqueId());
		if (old != null && old.portal().equals(portal.id()) && old.reason().equals(reason) && old.near(from)) {
			return false;
		}
		// The location is cloned, so later changes to the event's Location do not move the
		// remembered spot.
		approaches.put(player.getUniqueId(), new Approach(portal.id(), reason, from.clone()));
		return true;
	}

	/** Is the position still near the portal one arrived at. */
	static boolean nearArrival(Portal portal, Point3 feet) {
		ViewFrame frame = portal.frame();
		Point3 local = frame.local(feet);
		// Flat portals are measured in world axes: within 3 blocks vertically, halfWidth + 1 along
		// x, and half the frame height plus 1 along z.
		if (portal.flat()) {
			return Math.abs(feet.y() - frame.origin().y()) <= 3
					&& Math.abs(feet.x() - frame.origin().x()) <= frame.halfWidth() + 1
					&& Math.abs(feet.z() - frame.origin().z()) <= frame.height() / 2.0 + 1;
		}
		// Upright portals use local axes: within 1.5 of the plane, within halfWidth + 0.5 sideways
		// (2.0 for a 3-wide frame), and from 1 below the bottom to 1 above the top.
		return Math.abs(local.z()) <= 1.5 && Math.abs(local.x()) <= frame.halfWidth() + 0.5
				&& local.y() >= -1 && local.y() <= frame.height() + 1;
	}

	/** Effects are muted per player with the scoreboard tag {@code vportal.mute.<kind>}. */
	static boolean effect(Player player, String kind) {
		// Each kind has its own tag, so particles and sound are muted separately.
		return !player.getScoreboardTags().contains("vportal.mute." + kind);
	}

	private void stopView(UUID player) {
		ActiveView old = views.remove(player);
		// Only closes a window that existed; for a player without a view this does nothing.
		if (old != null) old.window.close();
	}

	/** Runs every tick: warmups, previews, ambient effects and periodic scans. */
	private void update() {
		// Incremented first, so the first run sees tick 1.
		tick++;
		if (trips != null) trips.tick(tick);
		if (gates != null) gates.tick(tick);
		// Corrections last only until the next run; a set-back teleport not seen by then is
		// treated like any other teleport.
		corrections.clear();
		// Iterates a copy because passages are removed inside the loop.
		for (Map.Entry<UUID, Passage> item : List.copyOf(pending.entrySet())) {
			Player player = getServer().getPlayer(item.getKey());
			Passage passage = item.getValue();
			// A passage is dropped when the player left, died, changed world, moved more than 0.8
			// blocks from where they were held, or when the move event that admitted them was
			// later cancelled.
			if (player == null || !player.isOnline() || player.isDead() || passage.admission.isCancelled()
					|| !player.getWorld().equals(passage.start.getWorld())
					|| player.getLocation().distanceSquared(passage.start) > 0.8 * 0.8) {
				// Only the moved case, with the player still alive in the same world, is told why.
				if (player != null && player.isOnline() && !player.isDead()
						&& !passage.admission.isCancelled()
						&& player.getWorld().equals(passage.start.getWorld())) {
					actionBar(player, "warmup-moved");
				}
				pending.remove(item.getKey());
				continue;
			}
			if (tick >= passage.due) {
				pending.remove(item.getKey());
				Portal source = portals.get(passage.portal);
				// At the due tick the switch, the source portal and the area flag are checked
				// again, and travel then repeats its own checks.
				if (source != null && manualOn() && mayDepart(player, source, true)) travel(player, passage);
			}
		}
		// Nether views tick even when manual portals are off.
		netherViews.tick(tick);
		boolean manual = PortalSwitches.manual(getConfig());
		if (!manual) pending.clear();
		// Entity travel runs under backoff, so a tick that throws is retried later instead of on
		// every tick.
		if (entityTravel != null && manual && retry("Manual entity travel", tick)) {
			try {
				entityTravel.tick(tick, portals.values());
				recovered("Manual entity travel");
			} catch (RuntimeException failure) {
				failed("Manual entity travel", tick, failure);
			}
		}
		destinationChunks.expire(tick);
		// ambient runs every 10 ticks; bars, the frame scan and surfaces run every 20, with
		// checkFrames before syncSurfaces so a broken portal is hidden in the same run.
		if (styles != null && tick % 10 == 0) ambient();
		if (tick % 20 == 0) hoursBar();
		if (tick % 20 == 0) checkFrames();
		if (tick % 20 == 0) syncSurfaces();
		int viewers = 0;
		// At most 32 previews; with more players online the order rotates every 100 ticks.
		List<Player> online = new ArrayList<>(getServer().getOnlinePlayers());
		if (online.size() > 32) {
			// With 40 players online at tick 250: 250 / 100 = 2, times 32 = 64, mod 40 = 24, so
			// the player at index 24 comes first and the others get the 32 slots in turn.
			Collections.rotate(online,
					-(int) (tick / 100 * 32 % online.size()));
		}
		for (Player player : online) {
			Portal nearest = null;
			// 144 is 12 blocks squared, measured from the eye.
			double best = 144;
			Point3 eye = point(player.getEyeLocation());
			if (manual) for (Portal portal : portals.values()) {
				Portal destination = target(portal);
				// Candidates need an open route within hours, the player's world, use rights at
				// both ends, a position beside the portal and a visible side.
				if (!routeOpen(portal, destination) || !portal.frame().world().equals(player.getWorld().getUID())
						|| !allowed(player, portal) || !allowed(player, destination)) continue;
				double d = eye.distanceSquared(portal.frame().origin());
				if (d < best && PortalShapes.beside(portal, eye) && viewable(portal, eye)) {
					best = d;
					nearest = portal;
				}
			}
			TravelGates.Side gate = gates == null ? null : gates.nearest(player, eye);
			// Past 32 viewers, every view of the player is closed, and the busy hint only appears
			// on ticks divisible by 100.
			if (viewers >= 32) {
				if ((nearest != null || gate != null) && tick % 100 == 0) actionBar(player, "view-busy");
				stopView(player.getUniqueId());
				endViews.close(player.getUniqueId());
				gatewayViews.close(player.getUniqueId());
				netherViews.close(player.getUniqueId());
				if (gates != null) gates.release(player.getUniqueId());
				continue;
			}
			// Backoff is kept per portal for manual previews and per world for native ones.
			String operation = nearest == null ? "Native preview " + player.getWorld().getName()
					: "Manual preview " + nearest.id();
			// A travel gate in reach takes the view over every portal preview.
			if (gate != null) {
				// A gate in reach counts as a viewer, and every portal view is closed before it is
				// shown.
				stopView(player.getUniqueId());
				endViews.close(player.getUniqueId());
				gatewayViews.close(player.getUniqueId());
				netherViews.close(player.getUniqueId());
				viewers++;
				gates.show(player, gate, eye, tick);
				continue;
			}
			if (gates != null) gates.release(player.getUniqueId());
			// During backoff the manual window is closed and nothing is rendered.
			if (!retry(operation, tick)) {
				stopView(player.getUniqueId());
				continue;
			}
			if (nearest == null) {
				stopView(player.getUniqueId());
				try {
					// Native views are tried in the order nether, end, gateway, and the first one
					// that renders closes the ones after it.
					if (netherViews.update(player, tick)) {
						endViews.close(player.getUniqueId());
						gatewayViews.close(player.getUniqueId());
						viewers++;
					} else if (endViews.update(player, tick)) {
						gatewayViews.close(player.getUniqueId());
						viewers++;
					} else if (gatewayViews.update(player, tick)) {
						viewers++;
					}
					recovered(operation);
				} catch (RuntimeException failure) {
					// A failure closes all native views and starts backoff for this world's label.
					endViews.close(player.getUniqueId());
					gatewayViews.close(player.getUniqueId());
					netherViews.close(player.getUniqueId());
					failed(operation, tick, failure);
				}
				continue;
			}
			endViews.close(player.getUniqueId());
			gatewayViews.close(player.getUniqueId());
			netherViews.close(player.getUniqueId());
			viewers++;
			// Keeps the destination's chunks loaded while it is previewed.
			destinationChunks.touch(target(nearest).frame(), tick);
			ActiveView view = views.get(player.getUniqueId());
			// A new window opens when none exists, when it was closed elsewhere, or when the
			// nearest portal changed.
			if (view == null || view.window.isClosed() || !view.portal.equals(nearest.id())) {
				stopView(player.getUniqueId());
				// When the renderer has no room it throws IllegalStateException; the player then
				// gets no preview this tick, although the slot was already counted.
				try {
					// Upright portals get a black backing behind the preview.
					view = new ActiveView(nearest.id(), renderer.window(
							player, nearest.shape() == Portal.Shape.UPRIGHT ? Material.BLACK_CONCRETE : null));
					views.put(player.getUniqueId(), view);
				} catch (IllegalStateException busy) { continue; }
			}
			try {
				Portal destination = target(nearest);
				if (nearest.flat()) {
					// A false result from horizontal closes the window, and the next tick opens a
					// new one.
					if (!view.window.horizontal(nearest.horizontal(),
							flatTarget(nearest, destination), eye,
							FlatPortals.Hole.of(nearest.frame()).cells(), tick)) {
						stopView(player.getUniqueId());
						continue;
					}
				} else {
				// The entry faces the eye. When it had to be flipped, the exit is flipped too, so
				// the view continues straight through.
				ViewFrame entryFrame = oriented(nearest.frame(), eye);
				ViewFrame exitFrame = entryFrame.quarterTurns() == nearest.frame().quarterTurns()
						? destination.frame() : reverse(destination.frame());
				// A flat destination replaces the exit with the upright frame that looks down into
				// it.
				if (destination.flat()) exitFrame = uprightTarget(destination, entryFrame);
				// Door portals pass their door cells, and upright ones pass none.
				if (nearest.shape() == Portal.Shape.DOOR) {
					view.window.doorway(entryFrame, exitFrame, eye,
							Set.copyOf(DoorPortals.cells(nearest.frame())), tick);
				} else {
					view.window.upright(entryFrame, exitFrame, eye, Set.of(), tick);
				}
				}
				// Every 20 ticks the frame outline is drawn for players who allow particles; doors
				// get no outline.
				if (tick % 20 == 0 && effect(player, "particles") && nearest.shape() != Portal.Shape.DOOR) {
					core.particle().visuals().particles(player, Particle.END_ROD,
							PortalShapes.outline(core.particle().paths(), nearest, 8), null);
				}
				recovered(operation);
			} catch (RuntimeException failure) {
				stopView(player.getUniqueId());
				failed(operation, tick, failure);
			}
		}
		if (tick % 200 == 0) {
			// Expired cooldowns are already ignored by move; this only frees memory.
			cooldown.entrySet().removeIf(e -> tick >= e.getValue());
		}
	}

	/** Walking through a manual portal: admission checks, then warmup or travel. */
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void move(PlayerMoveEvent event) {
		// Teleport events extend move events and are handled in teleport instead.
		if (event.getTo() == null || event instanceof PlayerTeleportEvent) return;
		Player player = event.getPlayer();
		UUID playerId = player.getUniqueId();
		// Stale per-player state is pruned before the early returns below, so it is dropped even
		// when this move is not otherwise handled.
		Approach last = approaches.get(playerId);
		if (last != null && !last.near(event.getTo())) approaches.remove(playerId);
		Approach projection = projections.get(playerId);
		if (projection != null && !projection.near(event.getTo())) projections.remove(playerId);
		Portal arrived = arrivals.get(playerId);
		if (arrived != null && (!player.getWorld().getUID().equals(arrived.frame().world())
				|| !nearArrival(arrived, point(event.getTo())))) arrivals.remove(playerId);
		// Active trips handle their own portals.
		if (trips != null && trips.active(player)) return;
		// Players on an active trip are left to the trip logic first. A travel gate entered by a
		// player outside a vehicle then takes over the move.
		if (gates != null && !player.isInsideVehicle() && gates.enter(player, event.getTo())) return;
		// Players carrying passengers, cooling down or already waiting for a passage do not
		// trigger portals.
		if (!player.getPassengers().isEmpty()
				|| tick < cooldown.getOrDefault(playerId, 0L)
				|| pending.containsKey(playerId)) return;
		if (!PortalSwitches.manual(getConfig())) return;
		UUID worldId = player.getWorld().getUID();
		double tx = event.getTo().getX(), ty = event.getTo().getY(), tz = event.getTo().getZ();
		for (Portal portal : portals.values()) {
			ViewFrame frame = portal.frame();
			if (!frame.world().equals(worldId)) continue;
			// Cheap distance cull before the crossing test.
			double dx = tx - frame.origin().x(), dy = ty - frame.origin().y(), dz = tz - frame.origin().z();
			// A 3-wide, 3-high portal gives a reach of 1.5 + 3 + 3 = 7.5 blocks, or 56.25 squared,
			// before the exact crossing test.
			double reach = frame.halfWidth() + frame.height() + 3;
			if (dx * dx + dy * dy + dz * dz > reach * reach) continue;
			Portal destination = target(portal);
			// Unlinked portals, moves that do not cross the frame (tested with a 0.3 half width
			// and the player's height) and inactive portals are skipped.
			if (destination == null || !PortalShapes.crosses(portal,
					point(event.getFrom()), point(event.getTo()), 0.3, player.getHeight()) || !active(portal)) continue;
			if (portal.equals(arrivals.get(playerId))) continue; // just arrived here
			// Vehicles never pass, and the return stops checking further portals for this move.
			if (player.isInsideVehicle()) {
				if (firstApproach(player, portal, "vehicle", event.getFrom())) {
					actionBar(player, "gate.vehicle");
				}
				return;
			}
			// An area refusal only skips this portal, so another one crossed in the same move may
			// still apply.
			if (!mayDepart(player, portal, false)) {
				if (firstApproach(player, portal, "area", event.getFrom())) {
					actionBar(player, "area-blocked", "portals-use");
				}
				continue;
			}
			// Only upright portals push the player back to the previous position; flat and door
			// portals set the 40-tick cooldown instead.
			boolean holdBack = portal.shape() == Portal.Shape.UPRIGHT;
			if (allowed(player, portal) && allowed(player, destination)) {
				if (!routeOpenNow(portal, destination)) {
					// Doors have no wall to hold you off; a paused door is simply walked through.
					if (portal.shape() == Portal.Shape.DOOR) continue;
					if (holdBack) event.setTo(event.getFrom()); else tripCooldown(player);
					if (firstApproach(player, portal, "route-paused", event.getFrom())) say(player, "route-paused");
					return;
				}
				if (hoursOpen(portal) && hoursOpen(destination)) {
					// Warmup only applies with instant-travel off and to upright portals; all
					// others travel at once.
					if (!getConfig().getBoolean("instant-travel", true) && holdBack) {
						// Warmup: hold the player at the threshold until the passage is due.
						event.setTo(event.getFrom());
						// Remembers the set-back so that teleport does not treat it as leaving.
						corrections.put(player.getUniqueId(), new AdmissionCorrection(event.getFrom().clone()));
						// Due at tick + max(1, warmup), so a warmup of 0 still waits one tick,
						// while 40 ticks waits 40 and shows 2.0 seconds.
						pending.put(player.getUniqueId(), new Passage(portal.id(), destination.id(),
								event.getFrom().clone(), tick + Math.max(1, portal.warmupTicks()), event));
						if (portal.warmupTicks() > 0) actionBar(player, "warming", portal.warmupTicks() / 20.0);
						return;
					}
					// The move event is kept with the passage so that update can see a later
					// cancel.
					if (!travel(player, new Passage(portal.id(), destination.id(), event.getFrom().clone(), tick, event))) {
						if (holdBack) event.setTo(event.getFrom()); else tripCooldown(player);
					}
					return;
				}
				if (holdBack) event.setTo(event.getFrom());
				// Names the closed end: the entrance when its hours are closed, otherwise the
				// destination.
				Portal closed = hoursOpen(portal) ? destination : portal;
				if (lang != null) lang.send(player, "hours.closed", "name", closed.id(),
						"time", nextOpening(closed));
				tripCooldown(player);
				return;
			}
			// Refused door portals are walked through silently.
			if (portal.shape() == Portal.Shape.DOOR) continue;
			if (holdBack) event.setTo(event.getFrom()); else tripCooldown(player);
			if (firstApproach(player, portal, "denied", event.getFrom())) say(player, "denied");
			return;
		}
	}

	/** Rechecks the route and teleports the player to a safe exit; false when refused. */
	private boolean travel(Player player, Passage passage) {
		// Everything is checked again because a pending passage may be many ticks old, and the
		// link must still point at the same destination.
		Portal entrance = portals.get(passage.portal);
		Portal destination = portals.get(passage.target);
		if (entrance == null || !PortalSwitches.manual(getConfig()) || !routeOpenNow(entrance, destination)
				|| !Objects.equals(entrance.target(), destination.id()) || !allowed(player, entrance)
				|| !allowed(player, destination) || !active(entrance) || !reachable(destination)) return false;
		World world = getServer().getWorld(destination.frame().world());
		if (world == null) { say(player, "unavailable"); return false; }
		double playerHeight = player.getHeight();
		// Exits are computed from where the player stood and from their yaw; each candidate is
		// tested against the world's blocks through safe.
		List<PortalShapes.Exit> exits = PortalShapes.exits(
				entrance, destination, point(passage.start),
				player.getLocation().getYaw(), playerHeight,
				(point, here) -> safe(new Location(world, point.x(), point.y(), point.z()), here));
		if (exits.isEmpty()) {
			if (firstApproach(player, entrance, "unsafe", passage.start)) say(player, "unsafe");
			return false;
		}
		// The first exit is used; when there is none, the player is told once per spot and the
		// passage is refused.
		PortalShapes.Exit exit = exits.getFirst();
		Location location = new Location(world, exit.position().x(), exit.position().y(), exit.position().z(),
				exit.yaw(), player.getLocation().getPitch());
		Point3 momentum = new Point3(0, 0, 0);
		// Direction and velocity are carried from the entry frame to the exit frame only for exits
		// that keep momentum; otherwise the player arrives at rest.
		if (exit.keepsMomentum()) {
			Vector currentDirection = player.getLocation().getDirection();
			Point3 direction = exit.entry().directionTo(exit.exit(),
					new Point3(currentDirection.getX(), currentDirection.getY(), currentDirection.getZ()));
			location.setDirection(new Vector(direction.x(), direction.y(), direction.z()));
			Vector velocity = player.getVelocity();
			momentum = exit.entry().directionTo(exit.exit(),
					new Point3(velocity.getX(), velocity.getY(), velocity.getZ()));
		}
		// The manual preview closes before teleporting. Hunting mobs then follow only across two
		// public portals unless private hunters are switched on, and both entity lists are
		// collected before the teleport, while the entities are still near the player.
		stopView(player.getUniqueId());
		// Hunting mobs follow through public routes, or through any route when private hunters are on.
		List<Mob> hunters = entityTravel == null
				|| !(entrance.publicAccess() && destination.publicAccess()
						|| PortalSwitches.on(getConfig(), "entity-travel.private-hunters"))
				? List.of() : entityTravel.hunters(player);
		// Leashed animals are collected before the teleport.
		List<LivingEntity> leashed =
				entityTravel == null ? List.of() : entityTravel.leashed(player);
		// A cancelled teleport leaves the player in place and is reported.
		if (!player.teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN)) {
			say(player, "cancelled");
			return false;
		}
		if (entityTravel != null) entityTravel.chase(hunters, player, entrance, tick);
		for (UUID id : GateCompany.bring(leashed, player, location)) {
			if (entityTravel != null) entityTravel.arrived(id, tick);
		}
		// Marks the arrival so that move does not send the player straight back.
		arrivals.put(player.getUniqueId(), destination);
		approaches.remove(player.getUniqueId());
		travelled(player);
		// The carried velocity is applied after the teleport, and fall distance is reset so the
		// fall before entering is not counted at the exit.
		player.setVelocity(new Vector(momentum.x(), momentum.y(), momentum.z()));
		player.setFallDistance(0);
		if (styles != null && PortalSwitches.designer(getConfig())) {
			PortalStyles.arrival(location, styles.of(destination.id()), null);
		}
		return true;
	}

	/** The same frame seen from its back side. */
	static ViewFrame reverse(ViewFrame f) {
		// A half turn added to the quarter turns, with origin and size unchanged.
		return new ViewFrame(f.world(), f.origin(), f.quarterTurns() + 2,
				f.halfWidth(), f.height());
	}

	/** The frame turned towards the eye. */
	static ViewFrame oriented(ViewFrame f, Point3 eye) {
		// A negative local z means the eye is behind the frame.
		return f.local(eye).z() < 0 ? reverse(f) : f;
	}

	/** A safe standing place: inside the border and height limits, loaded, a harmless solid floor
	 * and passable, dry, fire-free blocks for the body. */
	boolean safe(Location location, double height) {
		World w = location.getWorld();
		// A location outside the border, lower than one block above the world bottom, or with the
		// head at the build limit fails at once.
		if (!w.getWorldBorder().isInside(location) || location.getY() < w.getMinHeight() + 1
				|| location.getY() + height >= w.getMaxHeight()) return false;
		// A 0.6-wide body: x 10.2 covers columns 9 and 10, x 10.5 only column 10, x 9.7 only
		// column 9 (an edge that only touches a column leaves it out).
		int minX = (int) Math.floor(location.getX() - 0.3);
		int maxX = (int) Math.ceil(location.getX() + 0.3) - 1;
		int minZ = (int) Math.floor(location.getZ() - 0.3);
		int maxZ = (int) Math.ceil(location.getZ() + 0.3) - 1;
		int minY = location.getBlockY();
		// With y 64.0 and height 1.8, the body rows are 64 and 65.
		int maxY = (int) Math.floor(location.getY() + height);
		for (int x = minX; x <= maxX; x++) {
			for (int z = minZ; z <= maxZ; z++) {
				// An unloaded column fails instead of being loaded.
				if (!w.isChunkLoaded(x >> 4, z >> 4)) return false;
				Material floor = w.getBlockAt(x, minY - 1, z).getType();
				// The floor under every covered column must be solid and must not be one of the
				// listed harmful blocks.
				if (!floor.isSolid() || floor == Material.MAGMA_BLOCK || floor == Material.CAMPFIRE
						|| floor == Material.SOUL_CAMPFIRE || floor == Material.CACTUS) return false;
				for (int y = minY; y <= maxY; y++) {
					Block block = w.getBlockAt(x, y, z);
					if (!block.isPassable() || block.isLiquid() || block.getType() == Material.FIRE
							|| block.getType() == Material.SOUL_FIRE) return false;
				}
			}
		}
		return true;
	}

	/** Null when one can stand exactly at the point, otherwise the refusal message. */
	TravelGates.Msg standingRoom(TravelPoints.Point point, double height) {
		World world = getServer().getWorld(point.world());
		if (world == null) return new TravelGates.Msg(false, "unavailable");
		Location spot = new Location(world, point.x(), point.y(), point.z());
		Location arrival = settle(spot, height);
		// Only an arrival height equal to the saved point's y passes; a point that would settle
		// higher or lower is refused.
		return arrival != null && arrival.getY() == point.y() ? null : new TravelGates.Msg(false, "gate.unsafe-save");
	}

	/** The nearest safe height at the location, loading its chunk; null when there is none. */
	Location settle(Location exact, double height) {
		World world = exact.getWorld();
		if (world == null || !world.getWorldBorder().isInside(exact) || exact.getY() < world.getMinHeight() + 1
				|| exact.getY() + height >= world.getMaxHeight()) return null;
		// getChunkAt loads the chunk synchronously, so the probe below sees real blocks.
		world.getChunkAt(exact.getBlockX() >> 4, exact.getBlockZ() >> 4);
		// NaN from PreciseArrival means no standing height was found.
		double y = PreciseArrival.settle(exact.getX(), exact.getY(), exact.getZ(), height, arrivalProbe(world));
		if (Double.isNaN(y)) return null;
		Location spot = exact.clone();
		spot.setY(y);
		return spot;
	}

	/** Reads live blocks for {@link PreciseArrival}: hazards inside, harmful floors and collision tops. */
	static PreciseArrival.Probe arrivalProbe(World world) {
		return (x, y, z) -> {
			if (y < world.getMinHeight() || y >= world.getMaxHeight()
					|| !world.isChunkLoaded(x >> 4, z >> 4)) return PreciseArrival.Cell.UNLOADED;
			Block b = world.getBlockAt(x, y, z);
			Material type = b.getType();
			// inside marks blocks that hurt or trap a player standing in them, and floor marks
			// harmful blocks to stand on.
			boolean inside = type == Material.FIRE || type == Material.SOUL_FIRE || type == Material.POWDER_SNOW
					|| type == Material.SWEET_BERRY_BUSH;
			boolean floor = type == Material.MAGMA_BLOCK || type == Material.CAMPFIRE
					|| type == Material.SOUL_CAMPFIRE || type == Material.CACTUS;
			// top is the highest collision box top in the block, or -1 for passable blocks.
			double top = -1.0;
			if (!b.isPassable()) {
				for (BoundingBox box : b.getCollisionShape().getBoundingBoxes()) {
					top = Math.max(top, box.getMaxY());
				}
			}
			return new PreciseArrival.Cell(true, b.isLiquid(), inside, floor, top);
		};
	}

	@EventHandler
	public void quit(PlayerQuitEvent event) {
		// Quitting also closes gate state and forgets menu state, on top of the per-player
		// cleanup.
		if (gates != null) gates.close(event.getPlayer().getUniqueId(), true);
		cleanup(event.getPlayer());
		if (travel != null) travel.forget(event.getPlayer());
		if (panelMenus != null) panelMenus.forget(event.getPlayer().getUniqueId());
	}

	/**
	 * Changing world or respawning drops the same per-player portal state as quitting, but keeps
	 * menu state.
	 */
	@EventHandler
	public void world(PlayerChangedWorldEvent event) { cleanup(event.getPlayer()); }

	@EventHandler
	public void respawn(PlayerRespawnEvent event) { cleanup(event.getPlayer()); }

	/** Respawns at the configured spawn; a missing yaw or pitch keeps the one Minecraft chose. */
	@EventHandler(priority = EventPriority.HIGHEST)
	public void respawnAtSpawn(PlayerRespawnEvent event) {
		// At HIGHEST priority this replaces the location chosen by earlier handlers; the gates
		// decide from the world, and from whether it is a bed or anchor spawn, whether anything
		// changes.
		if (gates == null) return;
		Location to = gates.respawnSpawn(event.getRespawnLocation().getWorld(),
				event.isBedSpawn() || event.isAnchorSpawn());
		if (to == null) return;
		Location exact = to.clone();
		// NaN marks a missing yaw or pitch.
		if (Float.isNaN(exact.getYaw())) exact.setYaw(event.getRespawnLocation().getYaw());
		if (Float.isNaN(exact.getPitch())) exact.setPitch(event.getRespawnLocation().getPitch());
		// On an unsafe spawn Minecraft's choice stays.
		Location spot = settle(exact, event.getPlayer().getHeight());
		// Without a standing height, the respawn location is left alone and a warning logged.
		if (spot == null) {
			getLogger().warning("spawn.on-respawn: the spawn is not safe, "
					+ event.getPlayer().getName() + " respawns where Minecraft chose");
			return;
		}
		event.setRespawnLocation(spot);
	}

	/** Moves a joining player to the configured spawn one tick later. */
	@EventHandler
	public void joinAtSpawn(PlayerJoinEvent event) {
		if (gates == null) return;
		Player player = event.getPlayer();
		// The gates decide whether this join, first or not, moves the player.
		Location to = gates.joinSpawn(player, !player.hasPlayedBefore());
		if (to == null) return;
		// One tick later, so the move happens after the join completes; the player may have left
		// in between.
		getServer().getScheduler().runTask(owner, () -> {
			if (!player.isOnline()) return;
			Location exact = to.clone();
			if (Float.isNaN(exact.getYaw())) exact.setYaw(player.getLocation().getYaw());
			if (Float.isNaN(exact.getPitch())) exact.setPitch(player.getLocation().getPitch());
			Location spot = settle(exact, player.getHeight());
			if (spot == null) { say(player, "unsafe"); return; }
			if (spot.getY() != exact.getY()) {
				// Reports the rounded height difference: a spawn at 64.0 that settles at 66.0
				// reports 2.
				say(player, "gate.moved", (int) Math.round(spot.getY() - exact.getY()));
			}
			player.teleport(spot, PlayerTeleportEvent.TeleportCause.PLUGIN);
		});
	}

	/** Events shared with other plugins go through the core's event stages. */
	void handleSharedEvents(EventStages stages) {
		// Interact runs in the protect stage to block clicks on preview blocks, and light runs in
		// the act stage; teleports are only observed.
		stages.handle(owner, PlayerInteractEvent.class, EventStage.PROTECT, this::interact);
		stages.handle(owner, PlayerInteractEvent.class, EventStage.ACT, this::light);
		stages.handle(owner, PlayerTeleportEvent.class, EventStage.OBSERVE, this::teleport);
	}

	/** Any teleport other than the warmup correction ends the views and a pending passage. */
	public void teleport(PlayerTeleportEvent event) {
		UUID id = event.getPlayer().getUniqueId();
		// The correction is removed either way, so it matches at most one teleport.
		AdmissionCorrection correction = corrections.remove(id);
		if (correction != null && correction.matches(event)) return;
		stopView(id);
		if (endViews != null) endViews.close(id);
		if (gatewayViews != null) gatewayViews.close(id);
		if (netherViews != null) netherViews.close(id);
		if (gates != null) gates.release(id);
		pending.remove(id);
	}

	private void cleanup(Player p) {
		if (gates != null) gates.release(p.getUniqueId());
		stopView(p.getUniqueId());
		if (endViews != null) endViews.close(p.getUniqueId());
		if (gatewayViews != null) gatewayViews.close(p.getUniqueId());
		if (netherViews != null) netherViews.close(p.getUniqueId());
		pending.remove(p.getUniqueId());
		corrections.remove(p.getUniqueId());
		cooldown.remove(p.getUniqueId());
		approaches.remove(p.getUniqueId());
		projections.remove(p.getUniqueId());
		arrivals.remove(p.getUniqueId());
		hourStates.remove(p.getUniqueId());
	}

	/** Clicks on preview blocks are cancelled. */
	public void interact(PlayerInteractEvent e) {
		if (e.getClickedBlock() != null && illusion(e.getPlayer(), e.getClickedBlock())) e.setCancelled(true);
	}

	/**
	 * The protect stage cancels edits of preview blocks, and the observe stage reacts after a
	 * block really changed.
	 */
	void handleBlockEvents(EventStages stages) {
		stages.handle(owner, BlockBreakEvent.class, EventStage.PROTECT, this::breaking);
		stages.handle(owner, BlockPlaceEvent.class, EventStage.PROTECT, this::placing);
		stages.handle(owner, BlockBreakEvent.class, EventStage.OBSERVE, event -> frameChanged(event.getBlock()));
		stages.handle(owner, BlockPlaceEvent.class, EventStage.OBSERVE, event -> frameChanged(event.getBlock()));
	}

	private void frameChanged(Block block) {
		for (Portal portal : portals.values()) {
			if (!portal.flat() || !portal.frame().world().equals(block.getWorld().getUID())) continue;
			FlatPortals.Hole hole = FlatPortals.Hole.of(portal.frame());
			// Only blocks on the hole's level within one block around it matter: a hole with minX
			// 10 and width 2 reacts to x from 9 to 12.
			if (block.getY() != hole.y() || block.getX() < hole.minX() - 1 || block.getX() > hole.minX() + hole.width()
					|| block.getZ() < hole.minZ() - 1 || block.getZ() > hole.minZ() + hole.depth()) continue;
			holes.remove(portal.id());
			// The cache is cleared again one tick later, once the block change has taken effect,
			// and the surface is hidden if the portal is no longer active.
			if (tasks != null) tasks.later(1, () -> {
				holes.remove(portal.id());
				Portal current = portals.get(portal.id());
				if (current != null && current.flat() && !active(current)) renderer.surface(current, false);
			});
		}
	}

	public void breaking(BlockBreakEvent e) {
		if (illusion(e.getPlayer(), e.getBlock())) e.setCancelled(true);
	}

	public void placing(BlockPlaceEvent e) {
		if (illusion(e.getPlayer(), e.getBlock())) e.setCancelled(true);
	}

	/** Is the block covered by one of the player's previews; shows a hint once per spot. */
	private boolean illusion(Player player, Block block) {
		ActiveView view = views.get(player.getUniqueId());
		BlockPosition position = new BlockPosition(block.getX(), block.getY(), block.getZ());
		// Covered means covered by the player's manual window, by any native view or by a gate
		// view.
		boolean covered = view != null && view.window.covers(position)
				|| endViews != null && endViews.covers(player.getUniqueId(), position)
				|| gatewayViews != null && gatewayViews.covers(player.getUniqueId(), position)
				|| netherViews != null && netherViews.covers(player.getUniqueId(), position)
				|| gates != null && gates.covers(player.getUniqueId(), position);
		// The hint shows once per spot, and move drops the marker after three blocks.
		if (covered && lang != null && !projections.containsKey(player.getUniqueId())) {
			projections.put(player.getUniqueId(), new Approach("", "", player.getLocation().clone()));
			actionBar(player, "view-hint");
		}
		return covered;
	}

	/**
	 * Saves first, so a failed save throws before anything in memory changes.
	 */
	private void commit(Map<String, Portal> next) throws Exception {
		if (store == null) throw new IOException("Repair portals.yml and restart before editing portals");
		// changed holds every id that was added, removed or modified between the two maps.
		Set<String> changed = new HashSet<>(portals.keySet());
		changed.addAll(next.keySet());
		changed.removeIf(id -> Objects.equals(portals.get(id), next.get(id)));
		store.save(next);
		portals = Collections.unmodifiableMap(new TreeMap<>(next));
		// When no unchanged portal keeps an unchanged link, every passage is dropped at once;
		// otherwise only passages whose source or target changed are dropped, together with their
		// corrections.
		if (portals.values().stream().noneMatch(p -> !changed.contains(p.id())
				&& p.target() != null && !changed.contains(p.target()))) {
			pending.clear();
			corrections.clear();
		} else {
			pending.entrySet().removeIf(entry -> {
				Passage pass = entry.getValue();
				if (!changed.contains(pass.portal()) && !changed.contains(pass.target())) return false;
				corrections.remove(entry.getKey());
				return true;
			});
		}
		// Side data of removed or renamed ids is dropped.
		if (styles != null) styles.retain(portals.keySet());
		if (hours != null) hours.retain(portals.keySet());
		if (unlit != null) unlit.retain(portals.keySet());
		// Refusals at changed portals, or at portals whose target changed, are forgotten so they
		// are reported again.
		approaches.values().removeIf(a -> changed.contains(a.portal())
				|| next.containsKey(a.portal()) && changed.contains(next.get(a.portal()).target()));
		changed.forEach(holes::remove);
		// Previews of changed portals start again without backoff.
		changed.forEach(id -> failures.remove("Manual preview " + id));
		if (renderer != null) renderer.retainSurfaces(portals.keySet());
		// Views from changed portals, or from portals whose target changed, are closed and reopen
		// in the next update.
		for (UUID id : List.copyOf(views.keySet())) {
			String source = views.get(id).portal();
			if (changed.contains(source) || portals.containsKey(source)
					&& changed.contains(portals.get(source).target())) stopView(id);
		}
	}

	private Portal editable(Player p, String id) {
		// Ids are looked up in lower case, matching how names are stored.
		Portal portal = portals.get(id.toLowerCase(Locale.ROOT));
		if (portal == null) throw new PortalInputException("unknown-portal", "Unknown portal: " + id, id);
		if (!canEdit(p, portal)) throw new PortalInputException("not-owner", "Not your portal");
		return portal;
	}

	/** Runs a /vportal subcommand for the player. */
	void run(Player player, String... args) { execute(player, args); }

	/** A yes/cancel dialog. */
	void confirm(Player player, String title, String message, Runnable yes, Runnable cancel) {
		// The dialog is cancelled for a player who went offline.
		core.dialogs().confirm(owner, player, lang.plain(player, title), message,
				yes, cancel, OfflinePlayer::isOnline);
	}

	private boolean execute(Player player, String[] args) { return execute(player, args, null); }

	/**
	 * approved is the portal map a confirmation was given against. link and delete act without
	 * asking only when it is the current map, so any change in between asks again.
	 */
	private boolean execute(Player player, String[] args, Map<String, Portal> approved) {
		// Plain /vportal opens the menu when it is available.
		if (args.length == 0 && menu != null && PortalSwitches.menu(getConfig())
				&& player.hasPermission("vystormportals.menu") && player.hasPermission("vystormportals.use")) {
			openMenu(player);
			return true;
		}
		// With no arguments and no usable menu, the default action is list.
		String action = args.length == 0 ? "list" : args[0].toLowerCase(Locale.ROOT);
		// A subcommand whose switch is off only reports that the feature is off.
		if (switchOf(action) != null) { say(player, "feature-off"); return true; }
		try {
			if (action.equals("nearby")) {
				if (args.length != 1) { say(player, "usage"); return true; }
				List<Portal> nearby = nearby(player);
				if (nearby.isEmpty()) {
					say(player, "nearby-empty");
					return true;
				}
				say(player, "nearby-title");
				Point3 position = point(player.getLocation());
				for (Portal p : nearby) {
					// The distance is rounded up to whole blocks, so 10.2 shows 11.
					say(player, "nearby-entry", p.id(),
							(long) Math.ceil(Math.sqrt(p.frame().origin().distanceSquared(position))),
							Objects.toString(p.target(), "-"));
				}
				return true;
			}
			if (action.equals("list")) {
				// Lists only the portals the player may use.
				say(player, "list", portals.values().stream().filter(portal -> allowed(player, portal))
						.map(portal -> portal.id() + " -> " + Objects.toString(portal.target(), "-")).toList());
				return true;
			}
			if (action.equals("info")) {
				if (args.length != 2) { say(player, "usage"); return true; }
				Portal p = portals.get(args[1].toLowerCase(Locale.ROOT));
				// A portal the player may not use is reported as unknown, like a missing one.
				if (p == null || !allowed(player, p)) {
					throw new PortalInputException("unknown-portal", "Unknown portal: " + args[1], args[1]);
				}
				World world = getServer().getWorld(p.frame().world());
				Object[] details = info(p, world == null ? p.frame().world().toString() : world.getName(),
						getServer().getOfflinePlayer(p.owner()).getName());
				// A link to a portal the player may not use is not shown.
				Portal linked = target(p);
				if (linked != null && !allowed(player, linked)) {
					// Index 6 of info holds the target and index 4 the access; both are rewritten
					// here.
					details[6] = "-";
				}
				if (lang != null) {
					details[4] = lang.plain(player,
							p.publicAccess() ? "menu.public" : "menu.private");
				}
				say(player, "info", details);
				Portal partner = target(p);
				if (partner == null || !allowed(player, partner)) {
					say(player, "route-unavailable", p.id());
				} else if (routeOpen(p, partner)) {
					say(player, "status-open", p.id());
				} else {
					// Names the entrance when it is paused or closed by hours, otherwise the
					// partner.
					Portal blocking = maintenanceOn() && p.paused() || !hoursOpen(p) ? p : partner;
					if (maintenanceOn() && blocking.paused()) say(player, "status-paused", blocking.id());
					else if (lang != null) lang.send(player, "hours.closed", "name", blocking.id(),
						"time", nextOpening(blocking));
				}
				return true;
			}
			if (action.equals("menu")) {
				if (args.length != 1) { say(player, "usage"); return true; }
				// With the menu enabled but manual portals off, the player is told which switch is
				// needed.
				if (menu != null && getConfig().getBoolean("menu.enabled", true)
						&& !PortalSwitches.manual(getConfig())) {
					needs(player, "manual-portals.enabled");
					return true;
				}
				if (menu == null || !PortalSwitches.menu(getConfig())) { say(player, "feature-off"); return true; }
				if (!player.hasPermission("vystormportals.menu") || !player.hasPermission("vystormportals.use")) {
					say(player, "denied");
					return true;
				}
				openMenu(player);
				return true;
			}
			// Players with only the flat permission may still run the listed editing actions;
			// create and door need create or admin.
			if (!player.hasPermission("vystormportals.create") && !player.hasPermission("vystormportals.admin")) {
				if (!player.hasPermission("vystormportals.flat")
						|| !Set.of("link", "unlink", "delete", "access", "trust", "untrust", "rename", "pause", "resume",
								"warmup").contains(action)) {
					say(player, "denied");
					return true;
				}
			}
			Map<String, Portal> next = new TreeMap<>(portals);
			switch (action) {
				case "create" -> {
					if (args.length < 2 || args.length > 4) { say(player, "usage"); return true; }
					String id = args[1].toLowerCase(Locale.ROOT);
					if (next.containsKey(id)) throw new PortalInputException("name-exists", "Name already exists");
					// Looking at a free-standing hole makes a flat portal and ignores any size
					// arguments.
					FlatPortals.Hole hole = PortalSwitches.flat(getConfig()) ? lookedAtHole(player) : null;
					if (hole != null) {
						if (!mayCreate(player, hole.frame(player.getWorld().getUID()))) return true;
						next.put(id, flatPortal(id, player, hole));
						commit(next);
						say(player, "flat-created", id, hole.width() + "x" + hole.depth());
						core.particle().visuals().particles(player, Particle.END_ROD, FlatPortals.outline(hole, 12), null);
						return true;
					}
					int width = args.length > 2 ? number(args[2], "width") : 3;
					int height = args.length > 3 ? number(args[3], "height") : 3;
					// Width and height must be 2..8 blocks, and both default to 3.
					if (width < 2 || width > 8 || height < 2 || height > 8) {
						throw new PortalInputException("dimensions", "Dimensions must be 2..8");
					}
					// A half turn from the player's look: yaw 0 gives 2, yaw 90 gives 3, yaw -90
					// gives 1 and yaw 180 gives 0.
					int facing = Math.floorMod(Math.round(player.getLocation().getYaw() / 90) + 2, 4);
					Location spot = player.getLocation();
					ViewFrame frame = new ViewFrame(player.getWorld().getUID(), PortalShapes.uprightOrigin(
							spot.getBlockX(), spot.getBlockY(),
							spot.getBlockZ(), facing, width), facing, width / 2.0, height);
					if (!mayCreate(player, frame)) return true;
					// Column centres across the width are -1, 0 and 1 for width 3, and -0.5 and
					// 0.5 for width 2. Each cell is tested at its middle height.
					for (double x = -frame.halfWidth() + 0.5; x < frame.halfWidth(); x++) {
						for (int y = 0; y < height; y++) {
							BlockPosition p = BlockPosition.containing(frame.global(new Point3(x, y + 0.5, 0)));
							if (!player.getWorld().isChunkLoaded(p.x() >> 4, p.z() >> 4)
									|| !player.getWorld().getBlockAt(p.x(), p.y(), p.z()).isPassable()) {
								throw new PortalInputException("aperture", "Aperture must be clear and loaded");
							}
						}
					}
					// The six-argument constructor; flat and door portals use the longer one with
					// trust, pause and shape.
					next.put(id, new Portal(id, player.getUniqueId(), frame, null, true, 0));
					commit(next);
					say(player, "created", id);
					core.particle().visuals().particles(player, Particle.END_ROD, core.particle().paths().outline(frame, 12), null);
				}
				case "door" -> {
					if (args.length > 2) { say(player, "usage"); return true; }
					// Looks at most five blocks ahead for a door.
					Block looked = player.getTargetBlockExact(5);
					ViewFrame frame = looked == null ? null : DoorPortals.frame(player.getWorld().getUID(),
							looked.getX(), looked.getY(), looked.getZ(), doorProbe(player.getWorld()));
					if (frame == null) throw new PortalInputException("door-none", "Look at a door");
					// A second door made soon after is linked to the first.
					String partner = partner(player, true);
					if (!mayCreate(player, frame) || partner != null
							&& !mayCreate(player, portals.get(partner).frame())) return true;
					if (!mayBuild(player, looked)) throw new PortalInputException(
							"protected", "You may not build here");
					// An existing door portal within half a block of this frame means the same
					// door.
					for (Portal other : next.values()) {
						if (other.shape() == Portal.Shape.DOOR && other.frame().world().equals(frame.world())
								&& other.frame().origin().distanceSquared(frame.origin()) < 0.25) {
							// An unlit door portal of one's own is relit, its frame updated if the door changed.
							if (unlit != null && unlit.out(other.id()) && canEdit(player, other)) {
								if (!other.frame().equals(frame)) {
									next.put(other.id(), new Portal(other.id(), other.owner(), frame,
											other.target(), other.publicAccess(), other.warmupTicks(),
											other.trusted(), other.paused(), Portal.Shape.DOOR));
									// Committed only when the frame changed; the unlit flag is
									// then cleared directly.
									commit(next);
								}
								unlit.put(other.id(), false);
								say(player, "door-created", other.id());
								return true;
							}
							throw new PortalInputException("door-taken",
									"That door is already portal " + other.id(), other.id());
						}
					}
					// Without a name, the next free door-n is used.
					String id = args.length == 2 ? args[1].toLowerCase(Locale.ROOT) : freeName(next, "door-");
					if (next.containsKey(id)) throw new PortalInputException("name-exists", "Name already exists");
					next.put(id, new Portal(id, player.getUniqueId(), frame, null, true, 0,
							Set.of(), false, Portal.Shape.DOOR));
					if (partner != null) next = linked(next, id, partner);
					commit(next);
					rememberPair(player, id, partner);
					if (partner != null) say(player, "door-linked", id, partner);
					else say(player, "door-created", id);
				}
				case "link" -> {
					if (args.length != 3) { say(player, "usage"); return true; }
					Portal a = editable(player, args[1]), b = editable(player, args[2]);
					if (!mayCreate(player, a.frame()) || !mayCreate(player, b.frame())) return true;
					Map<String, Portal> linked = linked(next, a.id(), b.id());
					// Portals whose link the new pair would change: linking a to b while a and c
					// are linked lists a and c.
					List<String> displaced = next.values().stream()
							.filter(other -> other.target() != null
									&& !Objects.equals(other.target(), linked.get(other.id()).target()))
							.map(Portal::id).toList();
					// Breaking existing links needs a confirmation against the unchanged portals.
					if (displaced.isEmpty() && approved == null || approved == portals) {
						commit(linked);
						say(player, "linked", a.id(), b.id());
						return true;
					}
					// Reached when links would break without approval. The dialog reruns this
					// command with the current map as approval, so it commits only if nothing
					// changed meanwhile.
					Map<String, Portal> snapshot = portals;
					confirm(player, "menu.link",
							lang.plain(player, "panel.link-confirm", "name", a.id(), "target", b.id())
							+ "\n" + String.join(", ", displaced),
							() -> execute(player, args, snapshot), () -> {});
				}
				case "unlink" -> {
					if (args.length != 2) { say(player, "usage"); return true; }
					Portal p = editable(player, args[1]);
					// Unlinking an unlinked portal gives an equal map, which is reported as not
					// linked.
					if (next.equals(unlinked(next, p.id())))
						throw new PortalInputException("not-linked", "Portal " + p.id() + " is not linked", p.id());
					commit(unlinked(next, p.id()));
					say(player, "unlinked", p.id());
				}
				case "delete" -> {
					if (args.length != 2) { say(player, "usage"); return true; }
					Portal p = editable(player, args[1]);
					// Deleting always asks first and lists the portals that lose their link.
					if (approved != portals) {
						// Deletion always asks first; the confirmed rerun passes the map it was
						// asked against.
						Map<String, Portal> snapshot = portals;
						List<String> affected = next.values().stream()
								.filter(other -> p.id().equals(other.target()))
								.map(Portal::id).toList();
						confirm(player, "menu.delete",
								lang.plain(player, "panel.delete-confirm", "name", p.id())
								+ "\n" + String.join(", ", affected),
								() -> execute(player, args, snapshot), () -> {});
						return true;
					}
					next.remove(p.id());
					// Portals that pointed at the deleted one become unlinked.
					next.replaceAll((key, value) -> Objects.equals(value.target(), p.id()) ? value.link(null) : value);
					commit(next);
					say(player, "deleted", p.id());
				}
				case "access" -> {
					if (args.length != 3 || !args[2].equalsIgnoreCase("public")
							&& !args[2].equalsIgnoreCase("private")) { say(player, "usage"); return true; }
					Portal p = editable(player, args[1]);
					next.put(p.id(), p.access(args[2].equalsIgnoreCase("public")));
					commit(next);
					say(player, "updated", p.id());
				}
				case "warmup" -> {
					if (args.length != 3) { say(player, "usage"); return true; }
					Portal p = editable(player, args[1]);
					// number only checks for a whole number; any further range check is up to
					// Portal.warmup.
					next.put(p.id(), p.warmup(number(args[2], "warmup")));
					commit(next);
					say(player, "updated", p.id());
				}
				case "pause", "resume" -> {
					if (args.length != 2) { say(player, "usage"); return true; }
					Portal p = editable(player, args[1]);
					next.put(p.id(), p.pause(action.equals("pause")));
					commit(next);
					say(player, action.equals("pause") ? "status-paused" : "status-open", p.id());
				}
				case "rename" -> {
					if (args.length != 3) { say(player, "usage"); return true; }
					Portal p = editable(player, args[1]);
					String newId = args[2].toLowerCase(Locale.ROOT);
					// renamed validates the name before any side data is copied.
					Map<String, Portal> updated = renamed(next, p.id(), newId);
					if (tripStoreFailed) throw new IOException(
							"Repair trips.yml before renaming a portal");
					Map<String, PortalTrip> before = Map.of();
					// Hours, a non-plain style and trip stops are copied to the new id first. A
					// failed commit restores the trips and drops the copies by retaining only the
					// ids still present.
					try {
						// Hours, style and trip stops move to the new name; on failure they are restored.
						if (hours != null && hours.of(p.id()).isPresent()) {
							hours.set(newId, hours.of(p.id()).get());
						}
						if (styles != null && !styles.of(p.id()).plain()) styles.set(newId, styles.of(p.id()));
						if (trips != null) before = trips.renameStop(p.id(), newId);
						commit(updated);
					} catch (Exception failure) {
						if (trips != null) trips.restoreStops(before);
						if (hours != null) hours.retain(portals.keySet());
						if (styles != null) styles.retain(portals.keySet());
						throw failure;
					}
					say(player, "renamed", p.id(), newId);
				}
				case "trust", "untrust" -> {
					if (!trust.enabled()) { say(player, "feature-off"); return true; }
					// trust with only a portal name lists the trusted players.
					if (args.length == 2 && action.equals("trust")) {
						Portal p = editable(player, args[1]);
						say(player, "trusted-list", p.id(),
								p.trusted().isEmpty() ? "-"
										: String.join(", ", p.trusted().stream()
												.map(this::playerName).toList()));
						return true;
					}
					if (args.length != 3) { say(player, "usage"); return true; }
					Portal p = editable(player, args[1]);
					OfflinePlayer who = findPlayer(args[2], p);
					boolean add = action.equals("trust");
					// The limit is the configured maximum per portal.
					commit(trusted(next, p.id(), who.getUniqueId(), add, trust.maxPerPortal()));
					String name = Objects.requireNonNullElse(who.getName(), args[2]);
					say(player, add ? "trusted" : "untrusted", p.id(), name);
					Player online = who.getPlayer();
					// The affected player is told, unless offline or the same player.
					if (online != null && !online.equals(player)) {
						say(online, add ? "trusted-notify" : "untrusted-notify", player.getName(), p.id());
					}
				}
				default -> { say(player, "usage"); return true; }
			}
			return true;
		} catch (IllegalArgumentException error) {
			// Input errors, including PortalInputException, are shown to the player; other
			// exceptions are logged.
			say(player, "invalid", error instanceof PortalInputException input
					? input.translated(lang, player) : error.getMessage());
			return true;
		} catch (Exception failure) {
			getLogger().severe("Portal update failed; runtime state retained: " + failure);
			say(player, "failed");
			return true;
		}
	}

	/** The switch that turns the subcommand off, or null. */
	String switchOf(String action) {
		// Manual subcommands are off without manual portals; pause and resume also need
		// maintenance, and door needs doors.
		if (Set.of("list", "nearby", "info", "create", "link", "unlink", "delete", "access",
				"warmup", "trust", "untrust", "rename", "pause", "resume", "door")
				.contains(action) && !PortalSwitches.manual(getConfig())) return "manual-portals.enabled";
		if (("pause".equals(action) || "resume".equals(action))
				&& !PortalSwitches.maintenance(getConfig())) return "maintenance.enabled";
		if (action.equals("door") && !PortalSwitches.doors(getConfig())) return "doors.enabled";
		return null;
	}

	static Map<String, Portal> linked(Map<String, Portal> portals, String a, String b) {
		if (a.equals(b)) throw new PortalInputException("self-link", "A portal cannot target itself");
		// Both ends are unlinked first, so their former partners lose their links too.
		Map<String, Portal> next = unlinked(unlinked(portals, a), b);
		next.put(a, next.get(a).link(b));
		next.put(b, next.get(b).link(a));
		return next;
	}

	static Map<String, Portal> unlinked(Map<String, Portal> portals, String id) {
		Map<String, Portal> next = new TreeMap<>(portals);
		// Clears the portal's own link and every link pointing at it.
		next.replaceAll((key, value) -> key.equals(id) || id.equals(value.target()) ? value.link(null) : value);
		return next;
	}

	static Map<String, Portal> renamed(Map<String, Portal> portals, String id, String newId) {
		Portal p = portals.get(id);
		if (p == null) throw new PortalInputException("unknown-portal", "Unknown portal: " + id, id);
		// Names are 1 to 40 characters of lower-case letters, digits, underscores and hyphens.
		if (!newId.matches("[a-z0-9_-]{1,40}")) {
			throw new PortalInputException("invalid-name", "Invalid portal name: " + newId);
		}
		if (id.equals(newId)) throw new PortalInputException(
				"same-name", "Portal " + id + " already has that name", id);
		if (portals.containsKey(newId))
			throw new PortalInputException("name-exists", "Name already exists");
		Map<String, Portal> next = new TreeMap<>(portals);
		next.remove(id);
		// Portals targeting the old id are pointed at the new one.
		next.replaceAll((key, value) -> id.equals(value.target()) ? value.link(newId) : value);
		next.put(newId, p.rename(newId));
		return next;
	}

	/** A copy of the portals with the player added to or removed from the portal's trust list. */
	static Map<String, Portal> trusted(Map<String, Portal> portals, String id, UUID player,
			boolean add, int max) {
		Portal p = portals.get(id);
		if (p == null) throw new PortalInputException("unknown-portal", "Unknown portal: " + id, id);
		if (add) {
			// Adding refuses the owner, duplicates and a full list; removing refuses a player not
			// on the list.
			if (p.owner().equals(player)) {
				throw new PortalInputException("owner-access", "The owner can always use " + id, id);
			}
			if (p.trusted().contains(player)) {
				throw new PortalInputException("already-trusted", "Already trusted on " + id, id);
			}
			if (p.trusted().size() >= max) {
				throw new PortalInputException("trust-limit", "At most " + max + " trusted players per portal", max);
			}
		} else if (!p.trusted().contains(player)) {
			throw new PortalInputException("not-trusted", "Not trusted on " + id, id);
		}
		Map<String, Portal> next = new TreeMap<>(portals);
		next.put(id, add ? p.trust(player) : p.untrust(player));
		return next;
	}

	private OfflinePlayer findPlayer(String name, Portal portal) {
		// Tries an exact online name first, then the portal's trusted players by UUID or name,
		// then the core's cache of known players.
		Player online = getServer().getPlayerExact(name);
		if (online != null) return online;
		for (UUID id : portal.trusted()) {
			OfflinePlayer known = getServer().getOfflinePlayer(id);
			if (name.equals(id.toString()) || name.equalsIgnoreCase(known.getName())) return known;
		}
		// Only players who have played here; no account is looked up or invented.
		OfflinePlayer cached = core.compat().platform().getOfflinePlayerIfCached(name);
		// A cached name counts only for someone who has played here.
		if (cached != null && cached.hasPlayedBefore()) return cached;
		throw new PortalInputException("unknown-player", "Unknown player: " + name, name);
	}

	String playerName(UUID id) {
		// Falls back to the UUID text when no name is known.
		return Objects.requireNonNullElse(getServer().getOfflinePlayer(id).getName(), id.toString());
	}

	/** The 10 nearest usable portals within 256 blocks in the player's world. */
	List<Portal> nearby(Player player) {
		Location location = player.getLocation();
		Point3 position = point(location);
		// Keeps portals in the same world that the player may use within 256 blocks, nearest first
		// with ties broken by id, at most 10.
		return portals.values().stream()
				.filter(p -> p.frame().world().equals(location.getWorld().getUID()) && allowed(player, p))
				.filter(p -> p.frame().origin().distanceSquared(position) <= 256 * 256)
				.sorted(Comparator.comparingDouble((Portal p) -> p.frame().origin().distanceSquared(position))
						.thenComparing(Portal::id)).limit(10).toList();
	}

	static Object[] info(Portal p, String worldName, String ownerName) {
		Point3 o = p.frame().origin();
		// Index 2 is the floored origin and index 3 the size as width x height, with width =
		// round(halfWidth * 2).
		return new Object[]{p.id(), worldName,
				(int) Math.floor(o.x()) + " " + (int) Math.floor(o.y()) + " " + (int) Math.floor(o.z()),
				Math.round(p.frame().halfWidth() * 2) + "x" + Math.round(p.frame().height()),
				p.publicAccess() ? "public" : "private", p.warmupTicks(), Objects.toString(p.target(), "-"),
				ownerName == null ? p.owner().toString() : ownerName};
	}

	static int number(String text, String name) {
		// Surrounding spaces are stripped; anything else that is not an int, overflow included,
		// becomes a whole-number error.
		try { return Integer.parseInt(text.strip()); } catch (NumberFormatException invalid) {
			throw new PortalInputException("whole-number", name
					+ " must be a whole number, got \"" + text + "\"", text);
		}
	}

	// Former built-in messages; a config message equal to one of these is treated as not customised.
	static final Map<String, String> OLD_DEFAULTS = Map.ofEntries(
			Map.entry("denied", "Daf\u00fcr fehlt dir die Berechtigung."),
			Map.entry("player-only", "Diesen Befehl im Spiel ausf\u00fchren."),
			Map.entry("list", "Portale: {0}"),
			Map.entry("created", "Portal {0} angelegt. Mit /vportal link <Name> <Ziel> verbinden."),
			Map.entry("linked", "{0} und {1} sind in beide Richtungen verbunden."),
			Map.entry("deleted", "Portal {0} entfernt."),
			Map.entry("updated", "Portal {0} aktualisiert."),
			Map.entry("invalid", "Ung\u00fcltige Eingabe: {0}"),
			Map.entry("failed", "Speichern fehlgeschlagen. Bisheriger Stand bleibt erhalten; siehe Serverlog."),
			Map.entry("warming", "Portal \u00f6ffnet in {0} Sekunden. Zum Abbrechen weggehen."),
			Map.entry("unavailable", "Die Zielwelt ist nicht geladen."),
			Map.entry("unsafe", "Der Ausgang ist nicht geladen oder nicht sicher begehbar."),
			Map.entry("cancelled", "Die Teleportation wurde von einem anderen Plugin abgebrochen."),
			Map.entry("usage", "/vportal create <Name> [Breite H\u00f6he] | link <Name> <Ziel> | "
					+ "delete <Name> | access <Name> public/private | warmup <Name> <Ticks> | list"));
	/**
	 * Null when the core could not register translations.
	 */
	private Lang lang;

	/** Sends a prefixed message: a customised config message, otherwise the translated one. */
	void say(CommandSender sender, String key, Object... args) {
		String custom = getConfig().getString("messages." + key);
		// A custom message is used when it differs from the old built-in text. Without lang, the
		// custom text is sent, or else the key itself. For example, messages.denied equal to its
		// old default, with lang loaded, uses the translation.
		if (custom != null && !custom.equals(OLD_DEFAULTS.get(key)) || lang == null) {
			String text = custom == null ? key : custom;
			// Placeholders {0}, {1} and so on are replaced by the arguments in order.
			for (int i = 0; i < args.length; i++) text = text.replace("{" + i + "}", String.valueOf(args[i]));
			core.compat().platform().sendMessage(sender, "[VystormPortals] " + text);
			return;
		}
		// Translations receive the arguments as pairs: "0" and the first argument, "1" and the
		// second, and so on.
		Object[] pairs = new Object[args.length * 2];
		for (int i = 0; i < args.length; i++) {
			pairs[2 * i] = Integer.toString(i);
			pairs[2 * i + 1] = args[i];
		}
		core.compat().platform().sendMessage(sender, Component
				.text("[VystormPortals] ", NamedTextColor.DARK_GRAY)
				.append(lang.component(sender, key, pairs)));
	}

	/** The same message as plain text, without prefix. */
	String sayText(CommandSender sender, String key, Object... args) {
		String custom = getConfig().getString("messages." + key);
		// The same choice as in say, returning the text instead of sending it.
		if (custom != null && !custom.equals(OLD_DEFAULTS.get(key)) || lang == null) {
			String text = custom == null ? key : custom;
			for (int i = 0; i < args.length; i++) text = text.replace("{" + i + "}", String.valueOf(args[i]));
			return text;
		}
		Object[] pairs = new Object[args.length * 2];
		for (int i = 0; i < args.length; i++) {
			pairs[2 * i] = Integer.toString(i);
			pairs[2 * i + 1] = args[i];
		}
		return lang.plain(sender, key, pairs);
	}

	/** Tells the sender which switch the feature needs. */
	void needs(CommandSender sender, String path) {
		// Shows the switch's translated label together with its config path.
		say(sender, "feature-needs", plain(sender, PortalSwitches.labelKey(path)), path);
	}

	String plain(CommandSender sender, String key) {
		return lang == null ? key : lang.plain(sender, key);
	}

	/** An action bar message; nothing without translations. */
	void actionBar(Player player, String key, Object... args) {
		// Without translations no action bar is sent.
		if (lang == null) return;
		Object[] pairs = new Object[args.length * 2];
		for (int i = 0; i < args.length; i++) {
			pairs[2 * i] = Integer.toString(i);
			pairs[2 * i + 1] = args[i];
		}
		core.compat().platform().sendActionBar(player, lang.component(player, key, pairs));
	}

	List<String> complete(Player player, String... args) {
		// Editable ids feed the editing subcommands, and usable ones the info subcommand.
		List<String> editableIds = portals.values().stream().filter(p -> canEdit(player, p))
				.map(Portal::id).sorted().toList();
		List<String> visibleIds = portals.values().stream().filter(p -> allowed(player, p))
				.map(Portal::id).sorted().toList();
		// Trust suggests online players who are neither owner nor trusted; untrust the trusted ones.
		List<String> playerNames = List.of();
		if (args.length == 3 && trust.enabled()) {
			Portal portal = portals.get(args[1].toLowerCase(Locale.ROOT));
			if (args[0].equalsIgnoreCase("trust")) {
				// trust suggests online players who are neither owner nor trusted; for an unknown
				// portal, every online player.
				playerNames = getServer().getOnlinePlayers().stream()
						.filter(p -> portal == null || !portal.owner().equals(p.getUniqueId())
								&& !portal.trusted().contains(p.getUniqueId()))
						.map(Player::getName).sorted().toList();
			} else if (args[0].equalsIgnoreCase("untrust") && portal != null
					&& editableIds.contains(portal.id())) {
				// untrust suggests trusted names only to someone who may edit the portal.
				playerNames = portal.trusted().stream().map(this::playerName).sorted().toList();
			}
		}
		return suggestions(args, editableIds, visibleIds, playerNames);
	}

	static List<String> suggestions(String[] args, List<String> editableIds, List<String> visibleIds) {
		return suggestions(args, editableIds, visibleIds, List.of());
	}

	static List<String> suggestions(String[] args, List<String> editableIds, List<String> visibleIds,
			List<String> playerNames) {
		// No arguments suggest nothing.
		if (args.length == 0) return List.of();
		String action = args[0].toLowerCase(Locale.ROOT);
		List<String> choices;
		if (args.length == 1) {
			choices = List.of("list", "nearby", "menu", "info", "create", "link", "unlink", "delete",
					"access", "warmup", "trust", "untrust", "rename", "pause", "resume");
		} else if (args.length == 2 && action.equals("info")) {
			choices = visibleIds;
		} else if (args.length == 2 && Set.of("link", "unlink", "delete", "access", "warmup", "trust", "untrust", "rename", "pause", "resume").contains(action)) {
			choices = editableIds;
		} else if (args.length == 3 && (action.equals("trust") || action.equals("untrust"))) {
			choices = playerNames;
		} else if (args.length == 3 && action.equals("link")) {
			// link suggests every editable id except the first portal: arguments link gate-a g
			// give the editable ids starting with g, without gate-a.
			choices = editableIds.stream().filter(id -> !id.equalsIgnoreCase(args[1])).toList();
		} else if (args.length == 3 && action.equals("access")) {
			choices = List.of("public", "private");
		} else return List.of();
		String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
		// The last argument is the prefix, compared in lower case.
		return choices.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
	}

	/** Hides a subcommand while its switch is off. */
	private static CommandSpec.Builder hide(PortalsPlugin p, String sub, CommandSpec.Builder builder) {
		// Built without a plugin, the subcommand is always visible.
		return p == null ? builder : builder.visibleWhen(() -> !p.offNow(sub));
	}

	/** Subcommands whose visibility depends on switches. */
	static final List<String> SWITCHED = List.of("list", "nearby", "info", "create",
			"link", "unlink", "delete", "access", "warmup", "trust", "untrust", "rename", "pause", "resume",
			"menu", "trip",
			"home", "sethome", "delhome", "homes", "warp", "setwarp", "delwarp", "warps",
			"energy", "upgrades", "import", "spawn", "setspawn", "door");

	/** Which of the switched subcommands are off now. */
	List<Boolean> listing() {
		// One flag per SWITCHED entry, in order, so two listings compare element by element.
		return SWITCHED.stream().map(this::offNow).toList();
	}

	/** True when the subcommand is switched off. */
	boolean offNow(String sub) {
		FileConfiguration c = getConfig();
		// switchOf covers the manual, maintenance and door switches first.
		if (switchOf(sub) != null) return true;
		return switch (sub) {
			case "menu" -> !PortalSwitches.menu(getConfig());
			case "trip" -> !PortalSwitches.on(c, "trips.enabled") || !PortalSwitches.manual(getConfig());
			case "home", "sethome", "delhome", "homes" -> !c.getBoolean("travel-gates.enabled", true)
					|| !PortalSwitches.on(c, "travel-gates.homes.enabled");
			case "warp", "setwarp", "delwarp", "warps" -> !c.getBoolean("travel-gates.enabled", true)
					|| !PortalSwitches.on(c, "travel-gates.warps.enabled");
			case "energy" -> !c.getBoolean("travel-gates.enabled", true)
					|| !c.getBoolean("travel-gates.energy.enabled", false);
			case "upgrades" -> !PortalSwitches.on(c, "travel-gates.upgrades.enabled")
					|| !c.getBoolean("travel-gates.enabled", true) && !PortalSwitches.spawn(c);
			case "import" -> !PortalSwitches.on(c, "import.enabled");
			case "spawn", "setspawn" -> !PortalSwitches.spawn(c);
			default -> false;
		};
	}

	/** A new portal name argument: suggests a free name, or the typed name made free. */
	private static Arg<String> newPortalName(
			PortalsPlugin plugin, String argument, String stem) {
		return Arg.word(argument).suggests((ctx, prefix) -> {
			Player player = ctx.player();
			if (!player.hasPermission("vystormportals.create")
					&& !player.hasPermission("vystormportals.admin")) return List.of();
			// Blank input suggests the next free name for the stem. A free valid name is suggested
			// as typed, and a taken one becomes name-n (gate becomes gate-1) when that still fits
			// in 40 characters.
			String name = prefix.toLowerCase(Locale.ROOT);
			if (name.isEmpty()) return List.of(freeName(plugin.portals(), stem));
			if (!name.matches("[a-z0-9_-]{1,40}")) return List.of();
			if (!plugin.portals().containsKey(name)) return List.of(name);
			String next = freeName(plugin.portals(), name + "-");
			return next.length() <= 40 ? List.of(next) : List.of();
		});
	}

	private static Arg<Integer> dimension(String name) {
		// Suggests 2 to 8, filtered by the typed prefix.
		return Arg.integer(name, 2, 8).optional().suggests((ctx, prefix) ->
				IntStream.rangeClosed(2, 8).mapToObj(Integer::toString)
						.filter(value -> value.startsWith(prefix)).toList());
	}

	/** {@code /vportal menu <action>}: world settings, default home and effect muting via scoreboard tags. */
	private void preference(Player player, String input) {
		// The input is split on whitespace after trimming.
		String[] parts = input.strip().split("\\s+");
		if (!player.hasPermission("vystormportals.use")) { say(player, "denied"); return; }
		if (parts.length == 1 && parts[0].equals("worlds")) {
			// worlds needs the chest menu and the admin permission.
			if (menu == null || !player.hasPermission("vystormportals.admin")) { say(player, "denied"); return; }
			menu.worlds(player, null);
		} else if (parts.length == 2 && parts[0].equals("defaulthome")) {
			if (gates == null || !player.hasPermission("vystormportals.home")) { say(player, "denied"); return; }
			String name = parts[1].toLowerCase(Locale.ROOT);
			// The home must exist; any earlier default-home tag is removed before the new one is
			// added.
			if (!gates.points().homes(player.getUniqueId()).containsKey(name)) {
				say(player, "gate.unknown-home", name); return;
			}
			for (String tag : Set.copyOf(player.getScoreboardTags())) {
				if (tag.startsWith("vportal.home.")) player.removeScoreboardTag(tag);
			}
			player.addScoreboardTag("vportal.home." + name);
			player.sendMessage("/home \u2192 " + name);
		} else if (parts.length == 3 && parts[0].equals("effects")
				&& Set.of("particles", "sound").contains(parts[1])
				&& Set.of("on", "off").contains(parts[2])) {
			String tag = "vportal.mute." + parts[1];
			// on removes the mute tag, and off adds it.
			if (parts[2].equals("on")) player.removeScoreboardTag(tag);
			else player.addScoreboardTag(tag);
			player.sendMessage(parts[1] + " " + parts[2]);
		} else say(player, "usage");
	}

	/**
	 * Every portal subcommand is player-only. The root with no argument runs execute with no args,
	 * which opens the menu or lists portals.
	 */
	static CommandSpec commandSpec(PortalsPlugin p) {
		return CommandSpec.command("vportal")
				.aliases("portal", "portals", "vportals")
				.playerOnly()
				.executes(ctx -> p.run(ctx.player()))
				.sub("list", s -> hide(p, "list", s).playerOnly().executes(ctx -> p.run(ctx.player(), "list")))
				.sub("nearby", s -> hide(p, "nearby", s).playerOnly()
						.executes(ctx -> p.run(ctx.player(), "nearby")))
				.sub("trip", s -> hide(p, "trip", s).playerOnly()
						.permission("vystormportals.use")
						.arg(Arg.greedy("action").optional().suggests((ctx, prefix) ->
								p.trips == null ? List.of()
										: p.trips.suggest(ctx.player(), Arrays.copyOfRange(
												ctx.rawArgs(), 1, ctx.rawArgs().length))))
						.executes(ctx -> {
							// Reports the first missing piece: the trips switch, then manual
							// portals, then the trip store.
							if (!PortalSwitches.on(p.getConfig(), "trips.enabled"))
								p.say(ctx.player(), "feature-off");
							else if (!PortalSwitches.manual(p.getConfig()))
								p.needs(ctx.player(), "manual-portals.enabled");
							else if (p.trips == null) ctx.reply("failed");
							else p.trips.command(ctx.player(), ctx.get("action"));
						}))
				// Without an action the menu opens; with one it sets a preference.
				.sub("menu", s -> hide(p, "menu", s).playerOnly()
						.arg(Arg.greedy("action").optional().suggests((ctx, prefix) -> List.of(
								"effects particles on", "effects particles off",
								"effects sound on", "effects sound off", "defaulthome", "worlds")))
						.executes(ctx -> {
							// With an action the input sets a preference; without one the menu
							// opens.
							String input = ctx.input("action");
							if (input != null && !input.isBlank()) p.preference(ctx.player(), input);
							else p.run(ctx.player(), "menu");
						}))
				.sub("info", s -> hide(p, "info", s).playerOnly().arg(portal(p, "info"))
						.executes(ctx -> p.run(ctx.player(), "info", ctx.get("name"))))
				.sub("create", s -> hide(p, "create", s).playerOnly()
						.arg(newPortalName(p, "name", "portal-"))
						.arg(dimension("width")).arg(dimension("height"))
						.executes(ctx -> p.run(ctx.player(), args("create",
								ctx.get("name"), ctx.input("width"), ctx.input("height")))))
				.sub("link", s -> hide(p, "link", s).playerOnly().arg(portal(p, "link"))
						.arg(Arg.word("target").suggests((ctx, prefix) ->
								p.complete(ctx.player(), "link", ctx.input("name"), prefix)))
						.executes(ctx -> p.run(ctx.player(), "link", ctx.get("name"), ctx.get("target"))))
				.sub("unlink", s -> hide(p, "unlink", s).playerOnly().arg(portal(p, "unlink"))
						.executes(ctx -> p.run(ctx.player(), "unlink", ctx.get("name"))))
				.sub("delete", s -> hide(p, "delete", s).playerOnly().arg(portal(p, "delete"))
						.executes(ctx -> p.run(ctx.player(), "delete", ctx.get("name"))))
				.sub("access", s -> hide(p, "access", s).playerOnly().arg(portal(p, "access"))
						.arg(Arg.choice("access", "public", "private"))
						.executes(ctx -> p.run(ctx.player(), "access", ctx.get("name"), ctx.get("access"))))
				.sub("warmup", s -> hide(p, "warmup", s).playerOnly().arg(portal(p, "warmup"))
						.arg(Arg.integer("ticks").suggests((ctx, prefix) ->
								List.of("0", "10", "20", "40", "60", "100", "200")
										.stream().filter(n -> n.startsWith(prefix)).toList()))
						.executes(ctx -> p.run(ctx.player(), "warmup", ctx.get("name"), ctx.input("ticks"))))
				.sub("trust", s -> hide(p, "trust", s).playerOnly().arg(portal(p, "trust")).arg(trustee(p, "trust").optional())
						.executes(ctx -> p.run(ctx.player(), args("trust", ctx.get("name"), ctx.get("player")))))
				.sub("untrust", s -> hide(p, "untrust", s).playerOnly().arg(portal(p, "untrust")).arg(trustee(p, "untrust"))
						.executes(ctx -> p.run(ctx.player(), "untrust", ctx.get("name"), ctx.get("player"))))
				.sub("rename", s -> hide(p, "rename", s).playerOnly()
						.arg(portal(p, "rename")).arg(newPortalName(p, "newname", "portal-"))
						.executes(ctx -> p.run(ctx.player(), "rename",
								ctx.get("name"), ctx.get("newname"))))
				.sub("pause", s -> hide(p, "pause", s).playerOnly().arg(portal(p, "pause"))
						.executes(ctx -> p.run(ctx.player(), "pause", ctx.get("name"))))
				.sub("resume", s -> hide(p, "resume", s).playerOnly().arg(portal(p, "resume"))
						.executes(ctx -> p.run(ctx.player(), "resume", ctx.get("name"))))
				.sub("home", s -> gateHome(p, hide(p, "home", s)))
				.sub("sethome", s -> gateSetHome(p, hide(p, "sethome", s)))
				.sub("delhome", s -> gateDelHome(p, hide(p, "delhome", s)))
				.sub("homes", s -> hide(p, "homes", s).playerOnly()
						.executes(ctx -> p.travelList(ctx.player(), TravelGates.Kind.HOME)))
				.sub("warp", s -> gateWarp(p, hide(p, "warp", s)))
				.sub("setwarp", s -> gateSetWarp(p, hide(p, "setwarp", s)))
				.sub("delwarp", s -> gateDelWarp(p, hide(p, "delwarp", s)))
				.sub("warps", s -> hide(p, "warps", s).playerOnly()
						.executes(ctx -> p.travelList(ctx.player(), TravelGates.Kind.WARP)))
				.sub("energy", s -> hide(p, "energy", s).playerOnly()
						.executes(ctx -> p.gates(g -> g.energy(ctx.player()), ctx.player())))
				.sub("upgrades", s -> hide(p, "upgrades", s).playerOnly()
						.arg(upgradeTrack().optional())
						.executes(ctx -> p.upgradeCommand(ctx.player(), ctx.input("track"))))
				.sub("spawn", s -> hide(p, "spawn", s).playerOnly()
						.executes(ctx -> p.spawnCommand(ctx.player())))
				.sub("setspawn", s -> hide(p, "setspawn", s).playerOnly()
						.arg(spawnPoint()).arg(spawnAction())
						.executes(ctx -> p.setSpawnCommand(ctx.player(),
								ctx.input("point"), ctx.input("action"))))
				.sub("door", s -> hide(p, "door", s).playerOnly()
						.arg(newPortalName(p, "name", "door-").optional())
						.executes(ctx -> p.run(ctx.player(), args("door", ctx.get("name")))))
				.sub("import", s -> hide(p, "import", s).permission("vystormportals.admin")
						.arg(Arg.choice("source", "huskhomes"))
						.executes(ctx -> p.importHuskHomes(ctx.sender())))
				.build();
	}

	/** Reads HuskHomes data off the main thread, then applies it on the main thread and writes a report. */
	void importHuskHomes(CommandSender sender) {
		// The import folder is looked up beside this plugin's data folder.
		if (!PortalSwitches.on(getConfig(), "import.enabled")) { say(sender, "feature-off"); return; }
		if (gates == null) { say(sender, "gate.disabled"); return; }
		Path husk = getDataFolder().toPath().resolveSibling("HuskHomes");
		say(sender, "gate.import-started");
		// The data is read off the main thread; every message and the apply step are sent back to
		// it with runTask.
		Bukkit.getScheduler().runTaskAsynchronously(owner, () -> {
			List<HuskHomesImport.Row> rows;
			try {
				rows = HuskHomesImport.read(husk);
			} catch (Exception failure) {
				getLogger().warning("HuskHomes import failed: " + failure);
				String reason = String.valueOf(failure.getMessage());
				Bukkit.getScheduler().runTask(owner, () -> say(sender, "gate.import-failed", reason));
				return;
			}
			Bukkit.getScheduler().runTask(owner, () -> {
				// gates is checked again because the plugin may have been disabled while reading.
				if (gates == null) return;
				try {
					List<String> report = new ArrayList<>();
					// World references resolve by UUID first and then by name; an unparsable UUID
					// falls through to the name, and a world found by neither gives null.
					HuskHomesImport.Outcome done = HuskHomesImport.apply(rows, gates.points(), (uuid, name) -> {
						World world = null;
						// An invalid UUID falls back to the world name.
						try { if (uuid != null) world = Bukkit.getWorld(UUID.fromString(uuid)); }
						catch (IllegalArgumentException ignored) { }
						if (world == null && name != null) world = Bukkit.getWorld(name);
						return world == null ? null : world.getUID();
					}, report::add);
					// The report lines are written to a text file in the data folder.
					core.data().files().write(
							getDataFolder().toPath().resolve("huskhomes-import.txt"),
							String.join("\n", report).getBytes(StandardCharsets.UTF_8));
					say(sender, "gate.import-done", done.homes(), done.warps(),
							done.existing(), done.noWorld());
					getLogger().info("HuskHomes import: " + done
							+ ". Details in huskhomes-import.txt");
				} catch (IOException saveFailure) {
					say(sender, "failed");
					getLogger().warning("Cannot save travel.yml: " + saveFailure.getMessage());
				}
			});
		});
	}

	/** Runs the action on the travel gates, or reports the feature as off. */
	void gates(Consumer<TravelGates> action, Player player) {
		// Only reports when gates are null; otherwise the action runs with them.
		if (gates == null) say(player, "feature-off");
		else action.accept(gates);
	}

	/** Home name argument, suggesting the player's homes. */
	private static Arg<String> homeName(PortalsPlugin p) {
		// Suggests the player's home names starting with the typed prefix in lower case.
		return Arg.word("home").suggests((ctx, prefix) -> p.gates == null ? List.of()
				: p.gates.homeNames(ctx.player()).stream()
						.filter(n -> n.startsWith(prefix.toLowerCase(Locale.ROOT))).toList());
	}

	/** Warp name argument, suggesting the warps the player may use. */
	private static Arg<String> warpName(PortalsPlugin p) {
		return Arg.word("warp").suggests((ctx, prefix) -> p.gates == null ? List.of()
				: p.gates.warpNames(ctx.player()).stream()
						.filter(n -> n.startsWith(prefix.toLowerCase(Locale.ROOT))).toList());
	}

	/** Warp argument for setwarp/delwarp, suggesting all warps to managers. */
	private static Arg<String> managedWarp(PortalsPlugin p) {
		// Only players with warp.manage get every warp name suggested.
		return Arg.word("warp").suggests((ctx, prefix) -> p.gates == null
				|| !ctx.player().hasPermission("vystormportals.warp.manage")
				? List.of()
				: p.gates.points().warps().keySet().stream()
						.filter(n -> n.startsWith(prefix.toLowerCase(Locale.ROOT))).toList());
	}

	private static CommandSpec.Builder gateHome(PortalsPlugin p, CommandSpec.Builder s) {
		// The home name is optional for home and sethome and required for delhome.
		return s.playerOnly().arg(homeName(p).optional())
				.executes(ctx -> p.gates(g -> g.home(ctx.player(), ctx.input("home")), ctx.player()));
	}

	private static CommandSpec.Builder gateSetHome(PortalsPlugin p, CommandSpec.Builder s) {
		return s.playerOnly().arg(homeName(p).optional())
				.executes(ctx -> p.gates(g -> g.setHome(ctx.player(), ctx.input("home")), ctx.player()));
	}

	private static CommandSpec.Builder gateDelHome(PortalsPlugin p, CommandSpec.Builder s) {
		return s.playerOnly().arg(homeName(p))
				.executes(ctx -> p.gates(g -> g.deleteHome(ctx.player(), ctx.get("home")), ctx.player()));
	}

	private static CommandSpec.Builder gateWarp(PortalsPlugin p, CommandSpec.Builder s) {
		return s.playerOnly().arg(warpName(p))
				.executes(ctx -> p.gates(g -> g.warp(ctx.player(), ctx.get("warp")), ctx.player()));
	}

	private static CommandSpec.Builder gateSetWarp(PortalsPlugin p, CommandSpec.Builder s) {
		return s.playerOnly().arg(managedWarp(p))
				.executes(ctx -> p.gates(g -> g.setWarp(ctx.player(), ctx.get("warp")), ctx.player()));
	}

	private static CommandSpec.Builder gateDelWarp(PortalsPlugin p, CommandSpec.Builder s) {
		return s.playerOnly().arg(managedWarp(p))
				.executes(ctx -> p.gates(g -> g.deleteWarp(ctx.player(), ctx.get("warp")), ctx.player()));
	}

	/** The other plugin that declares this label as command or alias, or null. */
	String foreignOwner(String label) {
		// Reads the commands each other plugin declares; both a single alias string and an alias
		// list are matched, ignoring case.
		for (Plugin other : getServer().getPluginManager().getPlugins()) {
			if (other == owner) continue;
			Map<String, Map<String, Object>> commands =
					other.getDescription().getCommands();
			if (commands == null) continue;
			for (Map.Entry<String, Map<String, Object>> entry : commands.entrySet()) {
				if (entry.getKey().equalsIgnoreCase(label)) return other.getName();
				Object aliases = entry.getValue() == null ? null : entry.getValue().get("aliases");
				if (aliases instanceof String alias && alias.equalsIgnoreCase(label)) return other.getName();
				if (aliases instanceof List<?> list
						&& list.stream().anyMatch(a -> label.equalsIgnoreCase(String.valueOf(a)))) return other.getName();
			}
		}
		return null;
	}

	void spawnCommand(Player player) {
		if (gates == null) say(player, "feature-off");
		else gates.spawn(player);
	}

	void setSpawnCommand(Player player) { setSpawnCommand(player, null, null); }

	/** Sets the spawn, or with {@code first} the first-join spawn; {@code first clear} removes that one. */
	void setSpawnCommand(Player player, String point, String action) {
		if (gates == null) { say(player, "feature-off"); return; }
		// Accepted forms are no arguments, first, or first clear; anything else shows usage.
		boolean first = point != null && point.equalsIgnoreCase("first");
		if (point != null && !first
				|| action != null && (!first || !action.equalsIgnoreCase("clear"))) {
			say(player, "gate.setspawn-usage"); return;
		}
		// No point sets the normal spawn, first sets the first-join spawn, and first clear removes
		// it.
		TravelGates.Msg msg = !first ? gates.setSpawnMsg(player)
				: action == null ? gates.setSpawnMsg(player, SpawnPoints.Kind.FIRST)
						: gates.clearFirstSpawnMsg(player);
		say(player, msg.key(), msg.args());
	}

	/** Optional spawn point argument, suggesting {@code first}. */
	private static Arg<String> spawnPoint() {
		// Suggests first when the typed prefix matches it.
		return Arg.word("point").optional().suggests((ctx, prefix) ->
				"first".startsWith(prefix.toLowerCase(Locale.ROOT)) ? List.of("first") : List.of());
	}

	private static Arg<String> spawnAction() {
		return Arg.word("action").optional().suggests((ctx, prefix) ->
				"clear".startsWith(prefix.toLowerCase(Locale.ROOT)) ? List.of("clear") : List.of());
	}

	static List<CommandSpec> spawnCommands(PortalsPlugin p) {
		// The short spawn commands use the same switch visibility as the subcommands.
		return List.of(
				hide(p, "spawn", CommandSpec.command("spawn")).playerOnly()
						.executes(ctx -> p.spawnCommand(ctx.player())).build(),
				hide(p, "setspawn", CommandSpec.command("setspawn")).playerOnly()
						.arg(spawnPoint()).arg(spawnAction())
						.executes(ctx -> p.setSpawnCommand(ctx.player(),
								ctx.input("point"), ctx.input("action"))).build());
	}

	/** Top-level home and warp commands. */
	static List<CommandSpec> gateCommands(PortalsPlugin p) {
		// Short forms built from the same builders as the /vportal subcommands, so both behave
		// alike.
		return List.of(
				gateHome(p, hide(p, "home", CommandSpec.command("home"))).build(),
				gateSetHome(p, hide(p, "sethome", CommandSpec.command("sethome"))).build(),
				gateDelHome(p, hide(p, "delhome", CommandSpec.command("delhome"))).build(),
				hide(p, "homes", CommandSpec.command("homes")).playerOnly()
						.executes(ctx -> p.travelList(ctx.player(), TravelGates.Kind.HOME)).build(),
				gateWarp(p, hide(p, "warp", CommandSpec.command("warp"))).build(),
				gateSetWarp(p, hide(p, "setwarp", CommandSpec.command("setwarp"))).build(),
				gateDelWarp(p, hide(p, "delwarp", CommandSpec.command("delwarp"))).build(),
				hide(p, "warps", CommandSpec.command("warps")).playerOnly()
						.executes(ctx -> p.travelList(ctx.player(), TravelGates.Kind.WARP)).build());
	}

	private static Arg<String> portal(PortalsPlugin p, String action) {
		// Portal names for this action are suggested through complete.
		return Arg.word("name").suggests((ctx, prefix) -> p.complete(ctx.player(), action, prefix));
	}

	private static Arg<String> trustee(PortalsPlugin p, String action) {
		return Arg.word("player").suggests((ctx, prefix) ->
				p.complete(ctx.player(), action, ctx.input("name"), prefix));
	}

	private static String[] args(String... values) {
		// Drops missing optional arguments, so create without a size gives only create and the
		// name, which execute reads as the default size.
		return Arrays.stream(values).filter(Objects::nonNull).toArray(String[]::new);
	}

}
