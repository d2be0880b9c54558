/*
 * Checks, through console commands on a ConsoleServer, how the plug-in treats vanilla portals: the
 * nether-portal delay gamerules it sets to 0 and later restores, the Nether counterpart it
 * prepares when a frame is lit, and the previews of that counterpart, of the End arrival platform
 * and of a gateway exit. Each test starts its own server in a fresh temporary directory and judges
 * only the text that run returns and the files saved to disk.
 */
package at.pelnolin.vystormportals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 6, native portals: instant travel, Nether counterparts and previews, End and gateway previews. */
class NativePortalsTest {
	@TempDir Path dir;

	/** Steve lights an obsidian frame in the overworld, inner w x h from (x, 65, 40), standing 4 blocks south of it. */
	private static String light(ConsoleServer server, int x, int w, int h) {
		// For x 81, w 3, h 4 the obsidian spans x 80..84 and y 64..69, and the air opening spans x
		// 81..83 and y 65..68. The flint and steel strikes the frame's bottom at (81, 64, 40) from
		// z 36, and after 40 ticks the returned text ends with Steve's view.
		return server.run("fill world " + (x - 1) + " 64 40 " + (x + w) + " " + (65 + h) + " 40 OBSIDIAN",
				"fill world " + x + " 65 40 " + (x + w - 1) + " " + (64 + h) + " 40 AIR", "hold Steve FLINT_AND_STEEL",
				"tp Steve world " + x + " 64 36 0 0", "use Steve " + x + " 64 40 up", "tick 40", "view Steve");
	}

	private static String block(ConsoleServer server, String world, int x, int y, int z) {
		// The greedy pattern drops everything up to the last " minecraft:", so "[block] world 0 63
		// -3 minecraft:stone" comes back as stone, and block states such as [axis=x] are kept.
		return server.run("block " + world + " " + x + " " + y + " " + z).replaceFirst(".* minecraft:", "");
	}

	@Test void instantTravelSparesDelayWorldsAndIsUndoneOnStop() throws Exception {
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			server.run("world world_nether nether");
			String rule = "gamerule %s playersNetherPortal%sDelay";
			// Without a value the gamerule command prints the current one, and both delay rules
			// must read 0 in every world until a world is listed for native delay.
			assertTrue(server.run(rule.formatted("world", "Default")).endsWith("world playersNetherPortalDefaultDelay 0"));
			assertTrue(server.run(rule.formatted("world", "Creative")).endsWith("Delay 0"));
			assertTrue(server.run(rule.formatted("world_nether", "Default")).endsWith("Delay 0"));
			server.config("native-delay-worlds: []", "native-delay-worlds: [world_nether]");
			// Listing world_nether brings its delay back to 80 at once, while world keeps its 0.
			assertTrue(server.run(rule.formatted("world_nether", "Default")).endsWith("Delay 80"));
			assertTrue(server.run(rule.formatted("world", "Default")).endsWith("Delay 0"));
			// A rule changed meanwhile is left as it is.
			server.run(rule.formatted("world", "Creative") + " 5");
			// The restart stops the plug-in, and the saved file then holds 80 for Default, which
			// the plug-in had set to 0, but still 5 for Creative.
			server.restart();
			String saved = Files.readString(dir.resolve("world/gamerules.properties"));
			assertTrue(saved.contains("playersNetherPortalDefaultDelay=80"), saved);
			assertTrue(saved.contains("playersNetherPortalCreativeDelay=5"), saved);
		}
	}

	@Test void unloadingAWorldGivesBackItsRulesAndChunkTickets() throws Exception {
		Path rules = Files.createDirectories(dir.resolve("world_nether")).resolve("gamerules.properties");
		Files.writeString(rules, "playersNetherPortalDefaultDelay=120\n");
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			// Steve sees a preview of far, in the nether world, through hub.
			server.run("world world_nether nether", "join Steve op", "tp Steve world_nether 0 64 0", "Steve /vportal create far",
					"tp Steve world 0 64 0", "Steve /vportal create hub", "Steve /vportal link hub far", "tp Steve world 0 64 5 180 0", "tick 3");
			// While the plug-in runs, the 120 from the file reads as 0.
			assertTrue(server.run("gamerule world_nether playersNetherPortalDefaultDelay").endsWith("Delay 0"));
			// The unload reports chunk tickets per plug-in: the preview of far held 9 in
			// world_nether before the event and none after it, and the file then holds 120 again.
			String out = server.run("unload world_nether");
			assertTrue(out.endsWith("before the event: {VystormPortals=9}, left after it: none"), out);
			assertTrue(Files.readString(rules).contains("playersNetherPortalDefaultDelay=120"));
		}
	}

	@Test void lightingPreparesAMatchedCounterpartAndShowsIt() {
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			server.run("world world_nether nether", "join Steve op");
			String view = light(server, 81, 3, 4);
			assertTrue(view.contains("minecraft:nether_wastes"), view);
			// 81.5..84.5 / 8 lands at 10 65 5: a 3x4 opening in an obsidian frame.
			for (int x = 10; x <= 12; x++) for (int y = 65; y <= 68; y++)
				assertEquals("nether_portal[axis=x]", block(server, "world_nether", x, y, 5));
			// x 13 is the frame column right of the 3-wide opening at x 10..12, and y 69 is the
			// row above the 4-high opening at y 65..68.
			assertEquals("obsidian", block(server, "world_nether", 13, 68, 5));
			assertEquals("obsidian", block(server, "world_nether", 11, 69, 5));
			// Beyond 12 blocks the preview closes.
			assertTrue(server.run("tp Steve world 82 64 20", "tick 5", "view Steve").contains("[Steve view] nothing"));
			// Back in reach, but without the nether-view permission.
			assertTrue(server.run("tp Steve world 82 64 36", "tick 5", "view Steve").contains("nether_wastes"));
			// The view is checked with the permission still on first, so the later nothing comes
			// from the permission alone.
			assertTrue(server.run("perm Steve vystormportals.nether-view off", "tick 5", "view Steve").contains("[Steve view] nothing"));
		}
	}

	@Test void counterpartIsFoundOrVanillaSizedOrInTheLinkedWorld() {
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			server.run("world world_nether nether", "world hell nether", "join Steve op");
			server.config("match-size: true", "match-size: false");
			light(server, 81, 3, 4);
			// With match-size off the counterpart no longer copies the 3x4 opening: (12, 66) and
			// (11, 67), which are open in the matched case, are obsidian here.
			assertEquals("nether_portal[axis=x]", block(server, "world_nether", 11, 66, 5));
			assertEquals("obsidian", block(server, "world_nether", 12, 66, 5));
			assertEquals("obsidian", block(server, "world_nether", 11, 67, 5));
			// A portal already within reach of 401 / 8 is taken instead of building one.
			server.run("fill world_nether 44 64 5 47 68 5 OBSIDIAN", "fill world_nether 45 65 5 46 67 5 NETHER_PORTAL[axis=x]");
			// 401 / 8 is 50.125, so a new counterpart would start at x 50; the existing portal at
			// x 45..46 is used instead, and (50, 65, 5) stays air.
			assertTrue(light(server, 401, 2, 3).contains("nether_wastes"));
			assertEquals("air", block(server, "world_nether", 50, 65, 5));
			// A world link sends the overworld to hell instead of world_nether.
			UUID world = UUID.nameUUIDFromBytes("world:world".getBytes());
			server.config("world-links: {}", "world-links: {" + world + ": {nether: hell}}");
			light(server, 801, 2, 3);
			// 801 / 8 puts the counterpart at x 100, which is built in hell and not in
			// world_nether.
			assertEquals("nether_portal[axis=x]", block(server, "hell", 100, 65, 5));
			assertEquals("air", block(server, "world_nether", 100, 65, 5));
		}
	}

	@Test void endPortalShowsTheArrivalAndLaysThePlatform() {
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			server.run("world world_the_end the_end", "join Steve op", "fill world 20 63 20 22 63 22 END_PORTAL");
			assertEquals("air", block(server, "world_the_end", 100, 48, 0));
			// Yaw -90 and pitch 60 turn Steve from x 19 down toward the portal blocks at x 20..22.
			String view = server.run("tp Steve world 19 64 21 -90 60", "tick 30", "view Steve");
			assertTrue(view.contains("OBSIDIAN") && view.contains("minecraft:the_end"), view);
			// Samples three points of the platform's diagonal at y 48: (98, -2), (100, 0) and
			// (102, 2).
			for (int x = 98; x <= 102; x += 2) assertEquals("obsidian", block(server, "world_the_end", x, 48, x - 100));
		}
	}

	@Test void gatewayShowsItsExit() {
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			server.run("join Steve op", "fill world 192 70 196 199 71 204 GLOWSTONE", "set world 30 64 30 END_GATEWAY 200 70 200");
			String view = server.run("tp Steve world 32 64 30 90 0", "tick 30", "view Steve");
			assertTrue(view.contains("GLOWSTONE"), view);
			// At 2 blocks the exit is shown, and at 6 blocks nothing is shown.
			assertTrue(server.run("tp Steve world 36 64 30", "tick 30", "view Steve").contains("[Steve view] nothing"));
		}
	}
}
