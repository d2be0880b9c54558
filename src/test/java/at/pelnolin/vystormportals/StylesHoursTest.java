/*
 * Checks portal styles from styles.yml and opening hours from hours.yml on two linked portals, a
 * at the spawn and b at x 20. Each test writes its side file and restarts, then moves Steve with
 * tp, walk and tick and reads the fx, bar and where output. Styles give ambient and arrival
 * effects that a player can mute. Hours show a closed bar near a portal and refuse crossings.
 */
package at.pelnolin.vystormportals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 6, portal styles (styles.yml, mute tags) and opening hours (hours.yml). */
class StylesHoursTest {
	@TempDir Path dir;

	/** Portals a (at the spawn) and b (x 20) linked, then the side file written and the server restarted. */
	private static ConsoleServer linkedWith(Path dir, String file, String text) throws IOException {
		ConsoleServer server = ConsoleServer.start(dir);
		server.run("join Steve op", "Steve /vportal create a", "tp Steve world 20 64 0", "Steve /vportal create b",
				"Steve /vportal link a b");
		// The restart follows the file write, and Steve is joined again after it, so each test
		// begins with both portals, the file and an op Steve.
		Files.writeString(server.data(file), text);
		server.restart();
		server.run("join Steve op");
		return server;
	}

	private static String clock(int minutesFromNow) {
		// LocalTime wraps past midnight, so at 23:30 clock(120) gives 01:30; the surrounding
		// quotes make YAML keep the time as text.
		LocalTime at = LocalTime.now().plusMinutes(minutesFromNow);
		return "\"" + String.format("%02d:%02d", at.getHour(), at.getMinute()) + "\"";
	}

	@Test void stylesShowAmbientEffectsAndArrivalUntilMuted() throws IOException {
		try (ConsoleServer server = linkedWith(dir, "styles.yml", """
				styles:
				  a: {particle: flame, sound: chime, arrival: none}
				  b: {arrival: sparkle}
				""")) {
			// Five blocks in front of a and facing it, after 80 ticks Steve sees a's flame and
			// hears chime as the amethyst sound at half volume.
			String fx = server.run("tp Steve world 0 64 5 180 0", "tick 80", "fx Steve");
			assertTrue(fx.contains("[Steve fx] particle flame at 2 64 0.5 x1"), fx);
			assertTrue(fx.contains("[Steve fx] sound minecraft:block.amethyst_block.chime at 0.5 64 0.5 volume 0.5"), fx);
			// b has only an arrival effect, played for everyone near after the crossing.
			fx = server.run("walk Steve 0 64 -1.2", "fx Steve");
			// The style sparkle shows as 30 end_rod particles plus a full-volume chime at b's
			// exit.
			assertTrue(fx.contains("[Steve fx] particle end_rod at 21 65.05 1.3 x30"), fx);
			assertTrue(fx.contains("[Steve fx] sound minecraft:block.amethyst_block.chime at 21 64.05 1.3 volume 1"), fx);
			assertTrue(server.run("Steve /vportal menu effects particles off").contains("[Steve] particles off"));
			// With particles muted only the sound stays; muting sound as well leaves fx with
			// nothing, which is checked exactly.
			fx = server.run("tp Steve world 0 64 5 180 0", "tick 80", "fx Steve");
			assertFalse(fx.contains("particle"), fx);
			assertTrue(fx.contains("sound minecraft:block.amethyst_block.chime"), fx);
			server.run("Steve /vportal menu effects sound off", "tick 80");
			assertEquals("[Steve fx] (none)", server.run("fx Steve"));
		}
	}

	@Test void closedHoursShowInTheBarAndStopTheCrossing() throws IOException {
		// Opening two hours from now and closing three hours from now, with every day flag set,
		// puts a in its closed window at test time.
		try (ConsoleServer server = linkedWith(dir, "hours.yml", "hours:\n  a: {days: \"1111111\", open: "
				+ clock(120) + ", close: " + clock(180) + "}\n")) {
			String out = server.run("tp Steve world 0 64 3 180 0", "tick 20");
			assertTrue(out.contains("[Steve bar] a is closed, opens in "), out);
			// The bar is sent again only when its state changes.
			assertFalse(server.run("tick 20").contains("[Steve bar]"));
			out = server.run("walk Steve 0 64 -1.2", "where Steve");
			assertTrue(out.contains("[Steve] Portal a is closed now. Next change in "), out);
			assertTrue(out.contains("[Steve at] world 0 64 0.7"), out);
			// Farther than 6 blocks there is no bar.
			assertFalse(server.run("tp Steve world 0 64 9", "tick 20").contains("[Steve bar]"));
		}
	}

	@Test void hoursOpenAllDayOrNeverAndSwitchedOff() throws IOException {
		try (ConsoleServer server = linkedWith(dir, "hours.yml", """
				hours:
				  a: {days: "1111111", open: "08:00", close: "08:00"}
				  b: {days: "0000000"}
				""")) {
			// Standing by a, the bar names b: a, whose open and close times are equal, is not
			// reported, while b, with no day set, is.
			assertTrue(server.run("tp Steve world 0 64 3 180 0", "tick 20").contains("[Steve bar] b is closed"));
			String out = server.run("walk Steve 0 64 -1.2");
			assertTrue(out.contains("Portal b is closed now. Next change in -."), out);
			server.run("tp Steve world 20 64 3 180 0", "tick 40");
			// After this config call turns hours off, the walk through b ends on a's side, at x 1.
			server.config("  enabled: true\n  timezone", "  enabled: false\n  timezone");
			assertTrue(server.run("walk Steve 20 64 -1.2", "where Steve").contains("[Steve at] world 1 64.05 1.3"));
		}
	}
}
