/*
 * Starts the plug-in on a console server in a fresh folder and checks start-up end to end: the
 * portal command and its tab completion answer, portals and their settings survive a restart, and
 * a broken config or portals file leaves the plug-in running. Each server is closed by
 * try-with-resources even when an assertion fails. Tests drive it with console lines and search
 * the returned output or the data files.
 */
package at.pelnolin.vystormportals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Build issue: the plug-in enables fully and its first commands work from the console. */
class StartTest {
	@TempDir Path dir;

	@Test void enablesWithoutFallbacks() {
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			String log = server.run("join Steve op", "Steve /vportal list");
			assertTrue(log.contains("[Steve] [VystormPortals] Portals:"), log);
			// None of the four fallback messages may appear in the start-up text that restart
			// returns.
			String started = server.restart();
			for (String fallback : new String[] {"Core panels unavailable",
					"Placeholders not registered", "Player menu entry unavailable", "Portal itineraries unavailable"})
				assertFalse(started.contains(fallback), started);
		}
	}

	@Test void tabListsVisibleSubcommands() {
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			// The trailing space asks for completions of the first argument, and the asserts also
			// fix their order.
			String out = server.run("join Steve op", "tab Steve /vportal ");
			assertTrue(out.contains("[Steve tab] list, nearby,"), out);
			assertTrue(out.contains(" create, link,"), out);
		}
	}

	@Test void portalsSurviveARestart() {
		try (ConsoleServer server = ConsoleServer.steve(dir, "op", 1)) {
			server.run("join Alex", "Steve /vportal create hub", "Steve /vportal link hub p1", "Steve /vportal access hub private",
					"Steve /vportal warmup hub 40", "Steve /vportal pause hub", "Steve /vportal trust hub Alex");
			server.restart();
			String out = server.run("join Steve op", "Steve /vportal info hub", "Steve /vportal info p1", "Steve /vportal trust hub");
			for (String part : new String[] {"hub: world at 10 64 0, size 3x3, Private, warmup 40 ticks, target p1",
					"Portal hub is paused.", "Trusted on hub: Alex"})
				assertTrue(out.contains(part), out);
		}
	}

	@Test void aBrokenConfigRunsOnTheLastGoodSettings() throws Exception {
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			// Instant travel off (vanilla delay 80) becomes the last good configuration.
			server.config("instant-travel: true", "instant-travel: false");
			String delay = "gamerule world playersNetherPortalDefaultDelay";
			// The unclosed list makes the file unparsable, so its instant-travel: true must not
			// apply: the delay stays 80 after reload and after restart.
			Files.writeString(server.data("config.yml"), "instant-travel: true\nviews: [\n");
			assertTrue(server.run("reload", delay).endsWith("Delay 80"));
			server.restart();
			assertTrue(server.run(delay).endsWith("Delay 80"));
			assertTrue(server.run("join Steve op", "Steve /vportal list").contains("Portals:"));
		}
	}

	@Test void aBrokenPortalsFileKeepsPortalsReadOnly() throws Exception {
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			server.run("join Steve op", "Steve /vportal create hub");
			Files.writeString(server.data("portals.yml"), "  bad: 3\n", StandardOpenOption.APPEND);
			server.restart();
			// This snapshot is taken after the restart; the failed create below must leave the
			// file byte for byte as it was.
			String before = Files.readString(server.data("portals.yml"));
			assertTrue(server.run("join Steve op", "tp Steve world 20 64 0", "Steve /vportal create far")
					.contains("[Steve] [VystormPortals] Saving failed. The previous state is kept"));
			assertEquals(before, Files.readString(server.data("portals.yml")));
		}
	}
}
