package at.pelnolin.vystormportals;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 6, entity travel: entities crossing a manual upright portal come out at its target. */
class EntityTravelTest {
	@TempDir Path dir;

	/** Portal a at the spawn (plane z 0.5, facing north), b at 20 64 0 facing east; linked. */
	private static ConsoleServer linked(Path dir) {
		ConsoleServer server = ConsoleServer.start(dir);
		server.run("join Steve op", "Steve /vportal create a", "tp Steve world 20 64 0 -90 0", "Steve /vportal create b",
				"Steve /vportal link a b", "tp Steve world 20 64 8");
		return server;
	}

	@Test void itemPigArrowAndMinecartComeOutTurned() {
		try (ConsoleServer server = linked(dir)) {
			server.run("spawn item world 0 64 -1 0 0 0.3", "spawn pig world 0.5 64 -1 0 0 0.3",
					"spawn arrow world -0.5 65 -1 0.1 0 0.4", "spawn minecart world 0 64 -1.5 0 0 0.3", "tick 10");
			String out = server.run("where item", "where pig", "where arrow", "where minecart");
			// Moving south into a, they leave b moving west, facing west.
			assertTrue(out.contains("[item at] world 18.4 64.05 0 90 0 moving -0.3 0 0"), out);
			assertTrue(out.contains("[pig at] world 18.4 64.05 0.5 90 0 moving -0.3 0 0"), out);
			assertTrue(out.contains("[arrow at] world 17.5 65 0.4 90 0 moving -0.4 0 0.1"), out);
			assertTrue(out.contains("[minecart at] world 19 64.05 0 90 0 moving -0.3 0 0"), out);
		}
	}

	@Test void tntAndFallingBlocksOnlyWithTheirSwitch() {
		try (ConsoleServer server = linked(dir)) {
			String out = server.run("spawn tnt world 0 64 -1 0 0 0.3", "spawn falling_block world 0 64 -1 0 0 0.3",
					"tick 10", "where tnt", "where falling_block");
			assertTrue(out.contains("[tnt at] world 0 64 2 0 0 moving 0 0 0.3"), out);
			assertTrue(out.contains("[falling_block at] world 0 64 2 0 0 moving 0 0 0.3"), out);
			server.config("tnt-and-falling-blocks: false", "tnt-and-falling-blocks: true");
			out = server.run("spawn tnt world 0 64 -1 0 0 0.3", "spawn falling_block world 0 64 -1 0 0 0.3",
					"tick 10", "where tnt", "where falling_block");
			assertTrue(out.contains("[tnt at] world 18.4 64.05 0 90 0 moving -0.3 0 0"), out);
			assertTrue(out.contains("[falling_block at] world 18.4 64.05 0 90 0 moving -0.3 0 0"), out);
		}
	}

	@Test void privateRouteCarriesOnlyMobsFollowingTheTraveller() {
		try (ConsoleServer server = linked(dir)) {
			server.config("private-hunters: false", "private-hunters: true");
			server.run("Steve /vportal access a private", "tp Steve world 0 64 -3 0 0", "hold Steve CARROT",
					"spawn pig world 3 64 -6", "spawn cow world 4 64 -6", "spawn item world 0 64 -1 0 0 0.3");
			// The pig follows the carrot; Steve crosses and the pig is led after him.
			String out = server.run("walk Steve 0 64 2", "where Steve", "tick 100", "where pig", "where cow", "where item");
			assertTrue(out.contains("[Steve at] world 19.7 64.05 0 90 0"), out);
			assertTrue(out.contains("[pig at] world 19.9 64.05 0.8"), out);
			assertTrue(out.contains("[cow at] world 4 64 -6 0 0"), out);
			assertTrue(out.contains("[item at] world 0 64 "), out);
		}
	}

	@Test void capAndSwitchesHoldEntitiesBack() {
		try (ConsoleServer server = linked(dir)) {
			// One entity a tick: of two arrows crossing together only one is carried.
			server.config("max-per-tick: 16", "max-per-tick: 1");
			String out = server.run("spawn arrow world 0 65 -0.9 0 0 0.3", "spawn arrow world 1 65 -0.9 0 0 0.3", "tick 10",
					"where arrow");
			assertTrue(out.contains("[arrow at] world 18.4 65 "), out);
			assertTrue(out.contains("[arrow at] world 1 65 2.1 0 0"), out);
			// Mobs switched off: the pig walks on through.
			server.config("  mobs: true", "  mobs: false");
			out = server.run("spawn pig world 0 64 -1 0 0 0.3", "tick 10", "where pig");
			assertTrue(out.contains("[pig at] world 0 64 2 0 0"), out);
		}
	}
}
