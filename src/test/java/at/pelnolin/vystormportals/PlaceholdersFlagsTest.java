/*
 * Reads the plug-in's placeholder values, its two rankings and its area flags through the console
 * commands placeholder, ranking and flag. Each value is checked again after pauses, travels,
 * config switches and a restart. Flags are set on rectangles of x and z, and the tests walk
 * players and mobs through portals and gates inside and outside those areas to see what is
 * refused.
 */
package at.pelnolin.vystormportals;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Trips issue: placeholders of the namespace portals, the two rankings and the five area flags. */
class PlaceholdersFlagsTest {
	@TempDir Path dir;

	private static void has(String out, String... lines) {
		// On failure the whole output is printed, not the missing line.
		for (String line : lines) assertTrue(out.contains(line), out);
	}

	/** Prints each placeholder of the player (a key may carry its argument after a space). */
	private static String placeholders(ConsoleServer server, String player, String... keys) {
		StringBuilder out = new StringBuilder();
		// Each key gets the prefix portals_, so the key portals_owned asks for
		// portals_portals_owned, and in portal_open a the a is passed as the argument.
		for (String key : keys) out.append(server.run("placeholder " + player + " portals_" + key)).append('\n');
		return out.toString();
	}

	@Test void portalAndTravelPlaceholders() {
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			server.run("join Steve op", "Steve /vportal create a", "tp Steve world 20 64 0", "Steve /vportal create b",
					"Steve /setwarp market", "join Alex", "perm Alex vystormportals.home on", "Alex /sethome");
			// Alex owns none of the 2 portals, an unknown portal gives no value, and energy prints
			// blank while it is disabled.
			has(placeholders(server, "Alex", "portals_owned", "portals_total", "portal_open a", "portal_open nowhere",
					"homes_count", "homes_max", "warps_count", "energy", "energy_enabled"),
					"portals_portals_owned = 0", "portals_portals_total = 2", "portals_portal_open a = true",
					"portals_portal_open nowhere = (no value)", "portals_homes_count = 1", "portals_homes_max = 3",
					"portals_warps_count = 1", "portals_energy = \n", "portals_energy_enabled = false");
			server.run("Steve /vportal pause a");
			// Steve owns both portals; portal_open A matches portal a despite the different case,
			// and reads false because a is paused.
			has(placeholders(server, "Steve", "portals_owned", "portal_open A"),
					"portals_portals_owned = 2", "portals_portal_open A = false");
			server.config("  energy:\n    enabled: false", "  energy:\n    enabled: true");
			server.run("tp Alex world 300 64 0", "Alex /home", "tick 5");
			// After travelling home from x 300 with energy enabled, Alex has 91 of 100 left.
			has(placeholders(server, "Alex", "energy", "energy_max", "energy_percent", "energy_full_in", "energy_enabled"),
					"portals_energy = 91", "portals_energy_max = 100", "portals_energy_percent = 91",
					"portals_energy_full_in = 1m 4", "portals_energy_enabled = true");
		}
	}

	@Test void rankingsCountTravelsAndBuiltPortals() throws Exception {
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			server.run("join Steve op", "Steve /vportal create a", "tp Steve world 20 64 0", "Steve /vportal create b",
					"Steve /vportal link a b", "join Alex", "perm Alex vystormportals.use on",
					"perm Alex vystormportals.create on", "tp Alex world 40 64 0", "Alex /vportal create c");
			// built counts the portals each player created, highest count first.
			has(server.run("ranking portals:built"), "[ranking] portals:built - Portals built", "1. Steve 2", "2. Alex 1");
			has(server.run("ranking portals:travels"), "[ranking] (empty)");
			// Walking from z -2 to z 2 through portal a at the spawn counts one travel: Steve does
			// it twice and Alex once, and the counts survive the restart.
			server.run("tp Steve world 0.5 64 -2", "walk Steve 0.5 64 2", "tp Alex world 0.5 64 -2", "walk Alex 0.5 64 2",
					"tp Steve world 0.5 64 -2", "walk Steve 0.5 64 2");
			has(server.run("ranking portals:travels"), "[ranking] portals:travels - Portal travels", "1. Steve 2", "2. Alex 1");
			server.restart();
			has(server.run("ranking portals:travels"), "1. Steve 2", "2. Alex 1");
			// With rankings off, both rankings are unknown.
			server.config("rankings:\n  enabled: true", "rankings:\n  enabled: false");
			has(server.run("ranking portals:travels", "ranking portals:built"),
					"[ranking] portals:travels: unknown", "[ranking] portals:built: unknown");
		}
	}

	@Test void areaFlagsRefuseInsideAndAllowOutside() throws Exception {
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			server.run("join Steve op", "flag portals-create deny world -10 -10 10 10");
			has(server.run("Steve /vportal create a"), "[Steve] Not allowed here: Create portals");
			// The && lets the check pass when portals.yml was never written.
			assertFalse(Files.exists(server.data("portals.yml")) && Files.readString(server.data("portals.yml")).contains("a:"));
			server.run("tp Steve world 20 64 0", "Steve /vportal create b", "tp Steve world 40 64 0",
					"Steve /vportal create c", "Steve /vportal link b c", "flag portals-use deny world 15 -10 25 10");
			// b at x 20 lies in the portals-use area, so Steve is refused and stays at z 2; c at x
			// 40 lies outside it, and using c still brings Steve to b.
			has(server.run("tp Steve world 20.5 64 -2", "walk Steve 20.5 64 2", "where Steve"),
					"[Steve bar] Not allowed in this area (portals-use).", "[Steve at] world 20.5 64 2");
			has(server.run("tp Steve world 40.5 64 -2", "walk Steve 40.5 64 2", "where Steve"), "[Steve at] world 20.5 64.05");
			server.run("Steve /vportal trip save tour b c", "tp Steve world 20.5 64 0.5", "Steve /vportal trip start tour");
			// The trip starts inside b's area, so its confirm is refused.
			has(server.run("Steve /vportal trip confirm"), "[Steve] Not allowed here: Use portals");
			// A pig pushed into c still arrives at b; once entity-travel is denied around c, the
			// cow stays where it walked.
			has(server.run("spawn pig world 40.5 64 -1 0 0 0.3", "tick 10", "where pig"), "[pig at] world 20.5 64.05");
			server.run("flag entity-travel deny world 35 -10 45 10");
			has(server.run("spawn cow world 40.5 64 -1 0 0 0.3", "tick 10", "where cow"), "[cow at] world 40.5 64 2");

			server.run("tp Steve world 100.5 64 0.5", "Steve /sethome", "flag teleport-commands deny world 95 -10 105 10");
			// teleport-commands is judged where the command is given: /home is refused at x 100,
			// yet from x 300 the gate still leads to the home at x 100.
			has(server.run("Steve /home"), "[Steve] Not allowed here: Teleport commands");
			server.run("flag travel-gates deny world 195 -10 205 10", "tp Steve world 200.5 64 0.5 0 0", "Steve /home", "tick 110");
			// A gate opened inside the travel-gates area refuses Steve when he enters it.
			has(server.run("walk Steve 200.5 64 3", "where Steve"),
					"[Steve bar] Not allowed in this area (travel-gates).", "[Steve at] world 200.5 64 3");
			server.run("tp Steve world 300.5 64 0.5 0 0", "Steve /home", "tick 110");
			has(server.run("walk Steve 300.5 64 3", "where Steve"), "[Steve at] world 100.5 64 0.5");
		}
	}
}
