package at.pelnolin.vystormportals;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Build issue: the plug-in enables fully and its first commands work from the console. */
class StartTest {
	@TempDir Path dir;

	@Test void enablesWithoutFallbacks() {
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			String log = server.run("join Steve op", "Steve /vportal list");
			assertTrue(log.contains("[Steve] [VystormPortals] Portals:"), log);
			String started = server.restart();
			for (String fallback : new String[] {"Config menu unavailable", "Core panels unavailable",
					"Placeholders not registered", "Player menu entry unavailable", "Portal itineraries unavailable"})
				assertFalse(started.contains(fallback), started);
		}
	}

	@Test void tabListsVisibleSubcommands() {
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			String out = server.run("join Steve op", "tab Steve /vportal ");
			assertTrue(out.contains("[Steve tab] list, nearby,"), out);
			assertTrue(out.contains(" create, link,"), out);
		}
	}

	@Test void portalsSurviveARestart() throws Exception {
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			server.run("join Steve op", "Steve /vportal create hub");
			server.restart();
			assertTrue(Files.readString(server.data("portals.yml")).contains("hub:"));
			assertTrue(server.run("join Steve op", "Steve /vportal list").contains("Portals: [hub -> -]"));
		}
	}
}
