package at.pelnolin.vystormportals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 6, flat portals (floor holes lit with flint and steel) and door portals. */
class FlatDoorPortalsTest {
	@TempDir Path dir;

	/** The console lines laying an obsidian ring at y 64 around the cells x1..x2, z1..z2 (on the stone ground). */
	private static String[] ring(int x1, int z1, int x2, int z2) {
		return new String[] {"fill world " + (x1 - 1) + " 64 " + z1 + " " + (x1 - 1) + " 64 " + z2 + " OBSIDIAN",
				"fill world " + (x2 + 1) + " 64 " + z1 + " " + (x2 + 1) + " 64 " + z2 + " OBSIDIAN",
				"fill world " + x1 + " 64 " + (z1 - 1) + " " + x2 + " 64 " + (z1 - 1) + " OBSIDIAN",
				"fill world " + x1 + " 64 " + (z2 + 1) + " " + x2 + " 64 " + (z2 + 1) + " OBSIDIAN"};
	}

	/** Two floor holes, flat-1 (x 10..11, z 10..11) and flat-2 (x 30..32, z 10..11), lit by Steve. */
	private static ConsoleServer twoHoles(Path dir) {
		ConsoleServer server = ConsoleServer.start(dir);
		server.run(ring(10, 10, 11, 11));
		server.run(ring(30, 10, 32, 11));
		server.run("join Steve op", "hold Steve FLINT_AND_STEEL", "tp Steve world 8 64 8");
		return server;
	}

	/** The surface displays standing in the world now. */
	private static int surfaces(ConsoleServer server) {
		return server.run("where block_display").split("\\[block_display at\\]", -1).length - 1;
	}

	private String unlit(ConsoleServer server) throws IOException {
		return Files.readString(server.data("unlit.yml"));
	}

	@Test void lightingTwoHolesLinksThemAndDroppingInTeleports() {
		try (ConsoleServer server = twoHoles(dir)) {
			assertTrue(server.run("use Steve 10 63 10 up").contains("Flat portal flat-1 lit."));
			assertTrue(server.run("use Steve 30 63 10 up").contains("Flat portal flat-2 lit and linked with flat-1."));
			assertTrue(server.run("block world 10 64 10").contains("minecraft:air"));
			String out = server.run("tp Steve world 11 65.5 11", "walk Steve 11 64.2 11", "where Steve");
			assertTrue(out.contains("[Steve at] world 31.5 65 12.5"), out);
			// A hole of the largest size, 8 by 8, is a hole too.
			server.run(ring(50, 10, 57, 17));
			assertTrue(server.run("use Steve 50 63 10 up").contains("Flat portal flat-3 lit."));
		}
	}

	@Test void surfaceShowsNearAndBrokenFramesGoOutUntilRelit() throws IOException {
		try (ConsoleServer server = twoHoles(dir)) {
			server.run("use Steve 10 63 10 up", "use Steve 30 63 10 up", "tick 20");
			assertEquals(10, surfaces(server));
			server.run("tp Steve world 100 64 100", "tick 20");
			assertEquals(0, surfaces(server));
			server.run("tp Steve world 8 64 8", "tick 20", "break Steve 9 64 10", "tick 20");
			assertTrue(unlit(server).contains("- flat-1"));
			assertEquals(6, surfaces(server));
			// A lit hole whose partner is out takes nobody.
			assertTrue(server.run("tp Steve world 31 65.5 11", "walk Steve 31 64.2 11", "where Steve")
					.contains("[Steve at] world 31 64.2 11"));
			String out = server.run("place Steve 9 64 10 OBSIDIAN", "tp Steve world 8 64 8", "use Steve 10 63 10 up", "tick 20", "fx Steve");
			assertTrue(out.contains("sound minecraft:block.portal.trigger at 11 64.75 11"), out);
			assertFalse(unlit(server).contains("flat-1"));
			assertEquals(10, surfaces(server));
			// TNT next to flat-2 puts it out too.
			server.run("spawn tnt world 31 65 13", "tick 100");
			assertTrue(unlit(server).contains("- flat-2"));
			assertEquals(4, surfaces(server));
		}
	}

	@Test void waterCannotFlowIntoALitHole() {
		try (ConsoleServer server = twoHoles(dir)) {
			server.run("use Steve 10 63 10 up", "tick 20", "set world 10 66 10 WATER", "tick 30");
			String out = server.run("block world 10 65 10", "block world 10 64 10", "block world 30 64 10");
			assertTrue(out.contains("[block] world 10 65 10 minecraft:water"), out);
			assertTrue(out.contains("[block] world 10 64 10 minecraft:air"), out);
			// The unlit hole of flat-2's ring fills.
			out = server.run("set world 30 66 10 WATER", "tick 30", "block world 30 64 10");
			assertTrue(out.contains("[block] world 30 64 10 minecraft:water"), out);
		}
	}

	@Test void createWhileLookingAtAHoleAndTheLimits() {
		try (ConsoleServer server = twoHoles(dir)) {
			String out = server.run("tp Steve world 10.5 66 7.5 0 45", "Steve /vportal create pit");
			assertTrue(out.contains("Flat portal pit (2x2) created."), out);
			assertTrue(server.run("Steve /vportal create pit2").contains("That hole is already portal pit."));
			// Facing away from the hole makes an upright portal as usual.
			assertTrue(server.run("tp Steve world 10.5 64 7.5 180 0", "Steve /vportal create wall").contains("Portal wall created."));
			server.config("max-per-player: 4", "max-per-player: 1");
			server.run(ring(50, 10, 51, 11));
			server.run("join Alex", "hold Alex FLINT_AND_STEEL", "tp Alex world 8 64 8", "perm Alex vystormportals.flat off");
			assertTrue(server.run("use Alex 30 63 10 up").contains("[Alex] [VystormPortals] You don't have permission to do that."));
			server.run("perm Alex vystormportals.flat on");
			assertTrue(server.run("use Alex 30 63 10 up").contains("[Alex] [VystormPortals] Flat portal flat-1 lit."));
			out = server.run("use Alex 50 63 10 up", "block world 50 64 10");
			assertTrue(out.contains("[Alex] [VystormPortals] You already have 1 flat portals."), out);
			// The click is taken either way: no fire is placed.
			assertTrue(out.contains("[block] world 50 64 10 minecraft:air"), out);
			// Switched off, flint and steel on the ring is a plain click.
			server.config("flat-portals:\n  enabled: true", "flat-portals:\n  enabled: false");
			assertFalse(server.run("use Alex 50 63 10 up").contains("[Alex]"));
		}
	}

	@Test void doorsLinkWorkWhileOpenAndAreRelitByTheCommand() throws IOException {
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			server.run("join Steve op");
			assertTrue(server.run("tp Steve world 5.5 64 17.5 0 20", "Steve /vportal door")
					.contains("Invalid input: Look at a door."));
			// door-1 is a double door (x 5 and 6, hinges apart), door-2 a single one.
			for (int x = 5; x <= 6; x++) for (String half : new String[] {"64 20 oak_door[half=lower", "65 20 oak_door[half=upper"})
				server.run("set world " + x + " " + half + ",facing=south,hinge=" + (x == 5 ? "left]" : "right]"));
			String out = server.run("Steve /vportal door", "Steve /vportal info door-1",
					"tp Steve world 25.5 64 17.5 0 20", "place Steve 25 64 20 OAK_DOOR", "Steve /vportal door");
			assertTrue(out.contains("Door portal door-1 is ready."), out);
			assertTrue(out.contains("door-1: world at 6 64 20, size 2x2"), out);
			assertTrue(out.contains("Door portal door-2 is ready and linked with door-1."), out);
			assertTrue(server.run("Steve /vportal door").contains("That door is already portal door-2."));
			// Shut, the door is just a door.
			assertTrue(server.run("tp Steve world 5.5 64 22.5 180 0", "walk Steve 5.5 64 18.7", "where Steve")
					.contains("[Steve at] world 5.5 64 18.7"));
			// One open wing is enough.
			server.run("hold Steve AIR", "use Steve 6 65 20 north");
			assertTrue(server.run("tp Steve world 5.5 64 22.5 180 0", "walk Steve 5.5 64 18.7", "where Steve")
					.contains("[Steve at] world 26 64.05 21.3"));
			// From the other side the exit touches the door block only at its edge.
			String back = server.run("tp Steve world 5.5 64 17.5 0 0", "walk Steve 5.5 64 21.3", "where Steve");
			assertTrue(back.contains("[Steve at] world 26 64.05 19.7"), back);
			server.run("break Steve 25 64 20", "tick 20");
			assertTrue(unlit(server).contains("- door-2"));
			out = server.run("place Steve 25 64 20 OAK_DOOR", "tp Steve world 25.5 64 17.5 0 20", "Steve /vportal door");
			assertTrue(out.contains("Door portal door-2 is ready."), out);
			assertFalse(unlit(server).contains("door-2"));
			server.config("doors:\n  enabled: true", "doors:\n  enabled: false");
			assertTrue(server.run("Steve /vportal door").contains("This feature is switched off."));
		}
	}
}
