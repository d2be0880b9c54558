package at.pelnolin.vystormportals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 6, live previews: looking through a linked upright portal, protected preview blocks, closing. */
class PreviewsTest {
	@TempDir Path dir;

	private static final String HINT = "[Steve bar] This is only a portal preview; those blocks are not really here.";

	/** Portal a at the spawn and b at x 20, both facing north, linked; an obsidian wall south of b. */
	private static ConsoleServer linked(Path dir) {
		ConsoleServer server = ConsoleServer.start(dir);
		server.run("join Steve op", "Steve /vportal create a", "tp Steve world 20 64 0", "Steve /vportal create b",
				"Steve /vportal link a b", "fill world 19 64 4 21 66 4 OBSIDIAN");
		return server;
	}

	@Test void showsTheDestinationAndFollows() {
		try (ConsoleServer server = linked(dir)) {
			String view = server.run("tp Steve world 0 64 5 180 0", "tick 3", "view Steve");
			// The destination's wall south of b is seen through a, north of it, with the rim and the biomes.
			assertTrue(view.contains("z -11..0: AIR"), view);
			assertTrue(view.contains("BLACK_CONCRETE"), view);
			assertTrue(view.contains("OBSIDIAN"), view);
			assertTrue(view.contains("[Steve view] biomes (VystormPortals):"), view);
			String closer = server.run("walk Steve 0 64 3", "tick 3", "view Steve");
			assertNotEquals(view, closer);
			// From the other side of a the view shows what lies north of b: no wall.
			String behind = server.run("tp Steve world 0 64 -4 0 0", "tick 3", "view Steve");
			assertTrue(behind.contains("z 0.."), behind);
			assertFalse(behind.contains("OBSIDIAN"), behind);
			// More than 12 blocks away nothing is shown.
			assertTrue(server.run("tp Steve world 0 64 14 180 0", "tick", "view Steve").contains("[Steve view] nothing"));
		}
	}

	@Test void shownBlocksCannotBeChangedAndTheHintShowsOnce() {
		try (ConsoleServer server = linked(dir)) {
			server.run("tp Steve world 0 64 5 180 0", "tick 3");
			String out = server.run("break Steve 0 63 -3", "block world 0 63 -3");
			assertTrue(out.contains(HINT), out);
			assertTrue(out.contains("[block] world 0 63 -3 minecraft:stone"), out);
			out = server.run("hold Steve STONE", "use Steve 0 63 -3 up", "use Steve 0 64 -3 down", "block world 0 64 -3");
			assertFalse(out.contains(HINT), out);
			assertTrue(out.contains("[block] world 0 64 -3 minecraft:air"), out);
			// Outside the preview the player builds as usual.
			out = server.run("break Steve 0 63 8", "block world 0 63 8");
			assertTrue(out.contains("[block] world 0 63 8 minecraft:air"), out);
		}
	}

	@Test void atMost32PlayersSeePreviewsAtOnce() {
		try (ConsoleServer server = linked(dir)) {
			StringBuilder out = new StringBuilder();
			for (int i = 1; i <= 33; i++) server.run("join P" + i, "tp P" + i + " world 0 64 5 180 0");
			out.append(server.run("tp Steve world 100 64 100", "tick 100"));
			for (int i = 1; i <= 33; i++) out.append(server.run("view P" + i)).append('\n');
			String all = out.toString();
			assertEquals(1, all.split("Too many portal previews right now", -1).length - 1, all);
			assertEquals(1, all.split("view] nothing", -1).length - 1, all);
		}
	}

	@Test void theShellFollowsTheConfig() {
		try (ConsoleServer server = linked(dir)) {
			server.config("shell-block: BLACK_CONCRETE", "shell-block: DIRT");
			String view = server.run("tp Steve world 0 64 5 180 0", "tick 3", "view Steve");
			assertTrue(view.contains("DIRT"), view);
			server.config("shell: true", "shell: false");
			view = server.run("tick 20", "view Steve");
			assertFalse(view.contains("DIRT"), view);
			assertTrue(view.contains("BLACK_CONCRETE"), view);
		}
	}

	@Test void teleportClosesTheViewAndLeavingForgetsRefusals() {
		try (ConsoleServer server = linked(dir)) {
			server.run("world nether nether");
			assertTrue(server.run("tp Steve world 0 64 5 180 0", "tick", "view Steve").contains("OBSIDIAN"));
			assertEquals("[Steve view] nothing", server.run("tp Steve world 40 64 40", "view Steve"));
			// A paused route is refused once from one spot; a world change or a quit forgets that.
			server.run("Steve /vportal pause b");
			for (String away : new String[] {"tick", "tp Steve nether 0 64 0", "quit Steve"}) {
				server.run(away);
				if (away.startsWith("quit")) server.run("join Steve op");
				String approach = "tp Steve world 0.5 64 3 180 0";
				assertTrue(server.run(approach, "walk Steve 0.5 64 -1").contains("This route is paused."), away);
				assertFalse(server.run(approach, "walk Steve 0.5 64 -1").contains("This route is paused."), away);
			}
		}
	}
}
