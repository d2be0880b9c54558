/*
 * Covers homes, warps, the travel gate that carries a player to them, gate energy and level-paid
 * upgrades, each test on a fresh console server. The traveller helper grants the home and warp
 * rights, saves a home and the warp market at 0.5 64 0.5 and leaves the player at 40.5 64 40.5, so
 * every trip has the same start and end. Tests drive the server with console lines and search the
 * chat, bar, hud, fx and where output. For persistence they read travel.yml, energy.yml and
 * upgrades.yml.
 */
package at.pelnolin.vystormportals;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 4: homes, warps, the travel gate itself, energy and upgrades, from the console. */
class TravelGatesTest {
	@TempDir Path dir;

	private static void has(String out, String... parts) {
		// Checks each part on its own; the failure message names the missing part and prints the
		// whole output.
		for (String part : parts) assertTrue(out.contains(part), part + " missing in:\n" + out);
	}

	/** The uuid a console "spawn" line printed. */
	private static String spawned(String out) {
		// Uses the last "[spawn] " line, so earlier spawn lines in the same output are skipped.
		// For "[spawn] pig abc" plus a newline, the split gives "[spawn]", "pig" and "abc" with
		// the newline, and strip removes the newline. With no spawn line, lastIndexOf gives -1 and
		// substring throws StringIndexOutOfBoundsException.
		return out.substring(out.lastIndexOf("[spawn] ")).split(" ")[2].strip();
	}

	/** A player with the home and warp rights, a home at 0.5 64 0.5 and the warp market there, standing at 40.5 64 40.5. */
	private static void traveller(ConsoleServer server, String name) {
		server.run("join " + name, "perm " + name + " vystormportals.home on", "perm " + name + " vystormportals.warp on",
				"perm " + name + " vystormportals.warp.manage on", "tp " + name + " world 0.5 64 0.5",
				name + " /sethome", name + " /setwarp market", "tp " + name + " world 40.5 64 40.5");
	}

	@Test void homesAndWarpsByShortAndVportalCommands() throws Exception {
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			server.config("menu:\n  enabled: true", "menu:\n  enabled: false");
			has(server.run("join Steve op", "Steve /sethome", "Steve /vportal sethome mine", "Steve /homes"),
					"[Steve] [VystormPortals] Home home set.", "Home mine set.", "Homes (2/100): home, mine");
			has(server.run("Steve /setwarp market", "Steve /vportal setwarp plaza", "Steve /vportal warps"),
					"Warp market set.", "Warps: market, plaza");
			String travel = Files.readString(server.data("travel.yml"));
			has(travel, "homes:", "mine:", "warps:", "plaza:");
			has(server.run("Steve /delhome mine", "Steve /vportal delhome home", "Steve /vportal homes"),
					"Home mine deleted.", "Home home deleted.", "You have no homes.");
			has(server.run("Steve /delwarp market", "Steve /vportal delwarp plaza", "Steve /warps"),
					"Warp market deleted.", "Warp plaza deleted.", "There are no warps.");
			assertFalse(Files.readString(server.data("travel.yml")).contains("mine:"));
		}
	}

	@Test void overwritingAHomeOrWarpAsksFirst() throws Exception {
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			server.run("join Steve op", "tp Steve world 0.5 64 0.5", "Steve /sethome", "Steve /setwarp market",
					"tp Steve world 5.5 64 0.5");
			// A second /sethome at another spot asks first, showing the old and new positions to
			// two decimals.
			has(server.run("Steve /sethome"), "[Steve dialog] confirm: Set home",
					"world (0.50, 64.00, 0.50) → world (5.50, 64.00, 0.50)");
			assertFalse(server.run("answer Steve no").contains("Home home set."));
			assertTrue(Files.readString(server.data("travel.yml")).contains("x: 0.5"));
			has(server.run("Steve /vportal sethome home", "answer Steve yes"), "Home home set.");
			has(server.run("Steve /setwarp market"), "[Steve dialog] confirm: Set warp");
			has(server.run("answer Steve yes"), "Warp market set.");
			// Once both overwrites are accepted, no saved point in travel.yml is left at x 0.5.
			assertFalse(Files.readString(server.data("travel.yml")).contains("x: 0.5"));
			// Both /sethome and /delhome run before the yes, so the answer meets a state that has
			// changed and nothing is done.
			has(server.run("Steve /sethome", "Steve /delhome home", "answer Steve yes"), "That changed in the meantime; nothing was done.");
		}
	}

	@Test void homeLimitNamesAndRights() {
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			server.run("join Alex", "perm Alex vystormportals.home on", "perm Alex vystormportals.warp on");
			has(server.run("Alex /home"), "You have no homes. Set one with /sethome <name>.");
			has(server.run("Alex /sethome a", "Alex /sethome b", "Alex /sethome c", "Alex /sethome d"),
					"Home c set.", "You can have at most 3 homes.");
			// The vystormportals.homes.5 right lifts Alex past his three homes, so d is saved now.
			has(server.run("perm Alex vystormportals.homes.5 on", "Alex /sethome d", "Alex /sethome Bad.Name"),
					"Home d set.", "Names are 1 to 32 characters: a-z, 0-9, _ or -.");
			// Without warp.manage, delwarp gets the permission message, not the unknown-warp one.
			has(server.run("Alex /home nosuch", "Alex /delhome nosuch", "Alex /warp nosuch", "Alex /vportal delwarp nosuch"),
					"You have no home called nosuch.", "There is no warp called nosuch.",
					"[Alex] [VystormPortals] You don't have permission to do that.");
			has(server.run("perm Alex vystormportals.warp.manage on", "Alex /setwarp bad!", "Alex /delwarp nosuch",
					"tp Alex world 0.5 70 0.5", "Alex /setwarp market"), "Names are 1 to 32", "There is no warp called nosuch.",
					"Stand on solid ground with room above to save a point here.");
			server.config("permission-per-warp: false", "permission-per-warp: true");
			// With permission-per-warp switched on, Alex is told there is no warp called market
			// even right after he ran /setwarp market.
			has(server.run("tp Alex world 0.5 64 0.5", "Alex /setwarp market", "Alex /warp market"), "There is no warp called market.");
			server.config("    max: 3 ", "    max: 0 ");
			has(server.run("perm Alex vystormportals.homes.5 off", "Alex /sethome e"), "You can have at most 0 homes.");
		}
	}

	@Test void gateFormsCarriesHomeAndBackThenCloses() {
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			traveller(server, "Steve");
			// At 20 ticks a second, the 5 s build shows its countdown from 5 s down to 1 s within
			// 99 ticks, and the hundredth tick opens the gate.
			has(server.run("Steve /vportal home", "tick 99", "fx Steve"), "[Steve bar] Gate forming... 5 s",
					"Gate forming... 1 s", "sound minecraft:block.respawn_anchor.charge", "particle PORTAL");
			has(server.run("tick"), "[Steve bar] Gate to home home open for 10 s");
			// Walking 2.5 blocks along z through the open gate lands Steve on the home spot.
			has(server.run("walk Steve 40.5 64 43", "where Steve", "tick 5", "fx Steve"), "[Steve at] world 0.5 64 0.5",
					"minecraft:entity.enderman.teleport", "around 0.5 65.0 -0.5");
			// The return gate stands behind the arrival: out of it and back in.
			has(server.run("walk Steve 0.5 64 3", "walk Steve 0.5 64 -0.8", "where Steve"), "[Steve at] world 40.5 64 41.5");
			// 300 ticks are 15 s, longer than the 10 s the gate was open, so its closing countdown
			// runs out.
			has(server.run("tick 300"), "Gate closes in 3 s", "Gate closes in 1 s");
			has(server.run("fx Steve"), "minecraft:block.respawn_anchor.deplete");
			// Without returns the far end stays empty and the crossing says so.
			server.config("  return: true", "  return: false");
			has(server.run("tp Steve world 40.5 64 40.5 0 0", "Steve /home", "tick 100", "walk Steve 40.5 64 43", "where Steve"),
					"No room for a return gate at the far end; this trip is one-way.", "[Steve at] world 0.5 64 0.5");
		}
	}

	@Test void gateRefusesOnCooldownRidingAndWithoutRoom() {
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			traveller(server, "Steve");
			has(server.run("Steve /home", "Steve /home"), "Wait 3 s before opening another gate.");
			// Walled in: no wall two high ahead, no free doorway anywhere.
			server.run("fill world 37 64 37 44 67 44 STONE", "fill world 40 64 40 40 65 40 AIR", "set world 40 65 41 AIR",
					"tick 60");
			has(server.run("Steve /home"), "There is no room for a gate here.");
			traveller(server, "Alex");
			String cart = spawned(server.run("spawn minecart world 60.5 64 60.5"));
			has(server.run("ride Alex " + cart, "Alex /warp market"), "[Alex] [VystormPortals] Get off your mount to travel.");
		}
	}

	@Test void leashedAndFollowingAnimalsComeAlong() {
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			traveller(server, "Steve");
			String pig = spawned(server.run("spawn pig world 42 64 40.5"));
			server.run("leash Steve " + pig, "Steve /home", "tick 100", "walk Steve 40.5 64 43");
			has(server.run("where " + pig), "world 0.5 64 0.5");
			// A pig after the carrot in Steve's hand follows him through the shared warp gate.
			String follower = spawned(server.run("spawn pig world 61 64 61"));
			// 60 ticks clear the cooldown of the first trip, and 100 more let the shared gate form
			// before Steve walks through.
			server.run("hold Steve CARROT", "tp Steve world 60.5 64 60.5", "tick 60", "Steve /warp market", "tick 100",
					"walk Steve 60.5 64 63", "fx Steve");
			has(server.run("tick 20", "fx Steve"), "particle reverse_portal at 0.5 64 0.5 x6");
			// Taking field 3 as x assumes the "[name at] world x y z" shape seen for Steve. A
			// value under 10 means the pig reached the market side at x 0.5 rather than staying
			// near its spawn at x 61.
			assertTrue(Double.parseDouble(server.run("where " + follower).split(" ")[3]) < 10);
		}
	}

	@Test void energyPaysRefundsAndRunsOut() throws Exception {
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			server.config("    enabled: false", "    enabled: true");
			traveller(server, "Steve");
			has(server.run("tp Steve world 5000.5 64 0.5", "Steve /vportal energy"), "Energy: 100/100, full in 0s.");
			// The trip home costs 56, leaving 44, which the hud draws as four of ten marks.
			has(server.run("Steve /home"), "[Steve hud] Gate energy 44/100 [####------] -56");
			// At the 5 per minute this test recharges, the missing 56 take 11.2 minutes, shown as
			// 11m.
			has(server.run("Steve /vportal energy"), "Energy: 44/100, full in 11m ");
			// Within 400 ticks, that is 20 s, the unused gate gives back the 56, so energy is full
			// again.
			has(server.run("tick 400"), "The gate was not used; 56 energy refunded.");
			// A block on the home spot: the arrival is raised.
			has(server.run("set world 0 64 0 STONE", "Steve /home", "tick 100", "walk Steve 5000.5 64 3", "where Steve"),
					"The exit was moved 1 blocks up or down to a safe spot.", "[Steve at] world 0.5 65 0.5");
			has(server.run("tp Steve world 5000.5 64 0.5", "tick 60", "Steve /home"),
					"Not enough energy: needs 56, you have 44. Enough in 2m ");
			server.config("recharge-per-minute: 5", "recharge-per-minute: 0");
			has(server.run("tick 60", "Steve /home", "Steve /vportal energy"), "Not enough energy: needs 56, you have 44.\n",
					"Energy: 44/100, full in -.");
			server.run("tick 100");
			has(Files.readString(server.data("energy.yml")), "value: 44.0");
		}
	}

	@Test void upgradesPayLevelsAndChangeTheGate() throws Exception {
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			traveller(server, "Steve");
			server.run("perm Steve vystormportals.upgrades on");
			has(server.run("Steve /vportal upgrades size"), "Gate size costs 10 levels; you have 0.");
			// Size goes to 2x2 for 10 levels and to 3x3 for 30, and later calls are refused at the
			// maximum.
			has(server.run("xp Steve 65", "Steve /vportal upgrades size", "Steve /vportal upgrades size",
					"Steve /vportal upgrades size", "Steve /vportal upgrades size"),
					"Gate size upgraded to 2x2 for 10 levels.", "Gate size upgraded to 3x3 for 30 levels.",
					"Gate size is already at its maximum.");
			// open is accepted for open-time, which raises the open time to 15 s; an unknown name
			// lists the three upgrades.
			has(server.run("Steve /vportal upgrades open", "Steve /vportal upgrades build-time", "Steve /vportal upgrades x"),
					"Open time upgraded to 15 for 5 levels.", "Build time costs 5 levels; you have 0.",
					"Unknown upgrade x. Use size, build-time or open-time.");
			has(Files.readString(server.data("upgrades.yml")), "size: 3", "open-time: 1");
			// The open-time upgrade shows on the next gate: open for 15 s, where the traveller's
			// gate was 10 s.
			has(server.run("Steve /home", "tick 100"), "Gate to home home open for 15 s");
			server.config("look: portal", "look: door");
			has(server.run("Steve /vportal upgrades size"), "This feature is switched off.");
		}
	}
}
