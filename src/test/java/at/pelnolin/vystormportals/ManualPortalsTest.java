/*
 * Drives manual portal commands and walking through portals by feeding console lines to a
 * ConsoleServer and checking its combined text output. Most tests start from linkedPair, with
 * Steve as op and two portals linked both ways, then change access, warmup, trust, pause state or
 * config switches and check both the chat replies and the resulting positions. Positions are read
 * back with where, and walking is done with walk, so a crossing shows up as the player's
 * coordinates jumping to the partner portal.
 */
package at.pelnolin.vystormportals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 3: the /vportal portal commands and walking through manual portals, from the console. */
class ManualPortalsTest {
	@TempDir Path dir;

	/** Steve (op) with hub at 0 64 0 and b2 at 20 64 0, both facing south, linked. */
	private static ConsoleServer linkedPair(Path dir) {
		// The player is at the spawn when hub is created, so hub stands at 0 64 0; b2 is made
		// after teleporting to 20 64 0.
		ConsoleServer server = ConsoleServer.start(dir);
		server.run("join Steve op", "Steve /vportal create hub", "tp Steve world 20 64 0", "Steve /vportal create b2",
				"Steve /vportal link hub b2");
		return server;
	}

	/**
	 * Checks that every part occurs in out; the message is built lazily and quotes the missing
	 * part.
	 */
	private static void has(String out, String... parts) {
		for (String part : parts) assertTrue(out.contains(part), () -> "no \"" + part + "\" in\n" + out);
	}

	@Test void createMakesAnUprightPortalAtThePlayer() {
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			String out = server.run("join Steve op", "tp Steve world 5 64 7", "Steve /vportal create tall 2 4",
					"Steve /vportal info tall");
			// Without a link the portal reports no usable target, and the new portal's outline
			// particle shows in Steve's effects.
			has(out, "Portal tall created.", "tall: world at 6 64 7, size 2x4, Public, warmup 0 ticks, target -, owner Steve",
					"Portal tall has no usable target.");
			has(server.run("fx Steve"), "particle END_ROD");
		}
	}

	@Test void createRefusesBadInput() {
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			server.run("join Steve op");
			// Both a width above 8 and a height below 2 give the same range message.
			has(server.run("Steve /vportal create big 9 3", "Steve /vportal create big 3 1"),
					"Invalid input: Width and height must be 2 to 8.");
			has(server.run("Steve /vportal create big x"), "Invalid input: Not a whole number: x");
			has(server.run("Steve /vportal create Bad!"), "Invalid input: Names are 1 to 40 characters");
			// A stone block placed inside the default opening blocks creation.
			has(server.run("set world 1 65 0 STONE", "Steve /vportal create big"),
					"Invalid input: The opening must be clear and loaded.");
			// The empty list confirms that none of the refused creates left a portal behind.
			has(server.run("Steve /vportal list"), "Portals: []");
			has(server.run("tp Steve world 20 64 0", "Steve /vportal create hub", "Steve /vportal create hub"),
					"Invalid input: That name already exists.");
			has(server.run("join Alex", "Alex /vportal create other"), "[Alex] [VystormPortals] You don't have permission to do that.");
		}
	}

	@Test void linkConfirmsBeforeBreakingALinkAndUnlinkClears() {
		try (ConsoleServer server = linkedPair(dir)) {
			server.run("tp Steve world 40 64 0", "Steve /vportal create c3");
			// Relinking hub would break its link with b2, so a confirm dialog opens that names
			// both portals of that link.
			has(server.run("Steve /vportal link hub c3"), "[Steve dialog] confirm: Link", "b2, hub");
			// Answering no leaves every link as it was.
			has(server.run("answer Steve no", "Steve /vportal list"), "Portals: [b2 -> hub, c3 -> -, hub -> b2]");
			String out = server.run("Steve /vportal link hub c3", "answer Steve yes", "Steve /vportal list");
			// After yes, b2 loses its target because its partner hub now points at c3.
			has(out, "hub and c3 are linked both ways.", "Portals: [b2 -> -, c3 -> hub, hub -> c3]");
			has(server.run("Steve /vportal unlink c3", "Steve /vportal list"), "Portal c3 is no longer linked.",
					"Portals: [b2 -> -, c3 -> -, hub -> -]");
			// Unlinking twice is refused, since c3 no longer has a target.
			has(server.run("Steve /vportal unlink c3"), "Invalid input: Portal c3 is not linked.");
			has(server.run("Steve /vportal link hub hub"), "Invalid input: A portal cannot target itself.");
			has(server.run("Steve /vportal link hub nosuch"), "Invalid input: Unknown portal: nosuch");
		}
	}

	@Test void deleteConfirmsAndUnlinksThePartner() {
		try (ConsoleServer server = linkedPair(dir)) {
			// The delete dialog names hub, the partner that will lose its link.
			has(server.run("Steve /vportal delete b2"), "[Steve dialog] confirm: Delete", "[Steve dialog] hub");
			has(server.run("answer Steve no", "Steve /vportal list"), "Portals: [b2 -> hub, hub -> b2]");
			// Once deleted, b2 is gone and hub is left without a target.
			has(server.run("Steve /vportal delete b2", "answer Steve yes", "Steve /vportal list"),
					"Portal b2 deleted.", "Portals: [hub -> -]");
		}
	}

	@Test void confirmedActionsWaitForAnUnchangedMap() {
		try (ConsoleServer server = linkedPair(dir)) {
			// A change while the dialog is open makes yes ask again instead of acting.
			String out = server.run("Steve /vportal delete b2", "tp Steve world 40 64 0", "Steve /vportal create c3",
					"answer Steve yes", "Steve /vportal list");
			has(out, "Portals: [b2 -> hub, c3 -> -, hub -> b2]");
			// Splitting with limit -1 keeps trailing pieces, so the piece count minus one is the
			// number of confirm prompts, here 2.
			assertEquals(2, out.split("confirm: Delete", -1).length - 1, out);
			// The second yes comes with the map unchanged since the new prompt, so the delete goes
			// ahead.
			has(server.run("answer Steve yes"), "Portal b2 deleted.");
		}
	}

	@Test void accessWarmupPauseAndResumeShowInInfo() {
		try (ConsoleServer server = linkedPair(dir)) {
			// Steve, as owner, can still use the private hub, so info shows its target and that it
			// is open.
			has(server.run("Steve /vportal access hub private", "Steve /vportal warmup hub 40", "Steve /vportal info hub"),
					"Portal hub updated.", "hub: world at 0 64 0, size 3x3, Private, warmup 40 ticks, target b2",
					"Portal hub is open.");
			has(server.run("Steve /vportal warmup hub 201"), "Invalid input: Warmup must be 0 to 200 ticks.");
			has(server.run("Steve /vportal warmup hub soon"), "Invalid input: Not a whole number: soon");
			// shared is not one of the access values, so the command's argument parsing rejects
			// it.
			has(server.run("Steve /vportal access hub shared"), "Invalid argument");
			// hub's info reflects the state of its target, so pausing b2 shows up when asking
			// about hub.
			has(server.run("Steve /vportal pause b2", "Steve /vportal info hub"), "Portal b2 is paused.");
			has(server.run("Steve /vportal resume b2", "Steve /vportal info hub"), "Portal hub is open.");
			// With maintenance switched off in the config, pause is refused as a disabled feature.
			server.config("maintenance:\n  enabled: true", "maintenance:\n  enabled: false");
			has(server.run("Steve /vportal pause hub"), "This feature is switched off.");
		}
	}

	@Test void infoHidesARouteThePlayerMayNotUse() {
		try (ConsoleServer server = linkedPair(dir)) {
			server.run("Steve /vportal access b2 private", "join Alex");
			// b2 is private and Alex is not trusted, so hub's target is shown as - and the route
			// as unusable.
			has(server.run("Alex /vportal info hub"), "target -, owner Steve", "Portal hub has no usable target.");
			// For Alex, the private b2 is reported exactly like a portal that does not exist.
			has(server.run("Alex /vportal info b2", "Alex /vportal info nosuch"), "Invalid input: Unknown portal: b2",
					"Invalid input: Unknown portal: nosuch");
		}
	}

	@Test void renameCarriesLinksHoursStylesAndTripStops() throws Exception {
		try (ConsoleServer server = linkedPair(dir)) {
			// The saved trip tour makes trips.yml list hub and b2 as stops.
			server.run("Steve /vportal trip save tour hub b2");
			server.restart();
			// hours.yml and styles.yml are written while the server is down, and the restart that
			// follows loads them, so rename has entries in all three files to carry over.
			Files.writeString(server.data("hours.yml"), "hours:\n  hub:\n    days: '1111111'\n    open: '00:00'\n    close: '23:59'\n");
			Files.writeString(server.data("styles.yml"), "styles:\n  hub:\n    particle: flame\n    sound: hum\n    arrival: burst\n");
			server.restart();
			has(server.run("join Steve op", "Steve /vportal rename hub center", "Steve /vportal list"),
					"Portal hub is now called center.", "Portals: [b2 -> center, center -> b2]");
			for (String file : new String[] {"hours.yml", "styles.yml", "trips.yml"}) {
				String text = Files.readString(server.data(file));
				// Each file must name center and must no longer contain hub anywhere.
				assertTrue(text.contains("center") && !text.contains("hub"), file + ":\n" + text);
			}
			has(server.run("Steve /vportal rename center center"), "Invalid input: Portal center already has that name.");
			has(server.run("Steve /vportal rename center b2"), "Invalid input: That name already exists.");
			has(server.run("Steve /vportal rename center Big!"), "Invalid input: Names are 1 to 40 characters");
		}
	}

	@Test void trustTellsThePlayerAndLists() {
		try (ConsoleServer server = linkedPair(dir)) {
			server.run("join Alex");
			// An empty trust list prints as -.
			has(server.run("Steve /vportal trust hub"), "Trusted on hub: -");
			has(server.run("Steve /vportal trust hub Alex"), "[Steve] [VystormPortals] Alex may now use hub.",
					"[Alex] [VystormPortals] Steve gave you access to portal hub.");
			has(server.run("Steve /vportal trust hub"), "Trusted on hub: Alex");
			has(server.run("Steve /vportal untrust hub Alex"), "Alex may no longer use hub.",
					"[Alex] [VystormPortals] Steve removed your access to portal hub.");
		}
	}

	@Test void trustRefusals() {
		try (ConsoleServer server = linkedPair(dir)) {
			server.run("join Alex", "join Bob");
			// Lowers the per-portal trust limit to 1, so trusting Alex fills it and Bob is
			// refused.
			server.config("max-per-portal: 16", "max-per-portal: 1");
			has(server.run("Steve /vportal trust hub Steve"), "Invalid input: The owner can always use hub.");
			has(server.run("Steve /vportal trust hub Nobody"), "Invalid input: Unknown player: Nobody");
			has(server.run("Steve /vportal untrust hub Alex"), "Invalid input: Not trusted on hub.");
			server.run("Steve /vportal trust hub Alex");
			has(server.run("Steve /vportal trust hub Alex"), "Invalid input: Already trusted on hub.");
			has(server.run("Steve /vportal trust hub Bob"), "Invalid input: At most 1 trusted players per portal.");
			// Only the owner may change trust; Alex is trusted, not the owner.
			has(server.run("Alex /vportal trust hub Bob"), "[Alex] [VystormPortals] Invalid input: Not your portal.");
			server.config("trust:\n  enabled: true", "trust:\n  enabled: false");
			has(server.run("Steve /vportal trust hub"), "This feature is switched off.");
		}
	}

	@Test void nearbyListsUsablePortalsNearestFirst() {
		try (ConsoleServer server = linkedPair(dir)) {
			server.run("Steve /vportal access hub private", "join Alex", "tp Alex world 0.5 64 0.5");
			// Steve still stands at b2's spot from linkedPair, so b2 is listed first and hub
			// second.
			has(server.run("Steve /vportal nearby"), "Portals nearby:", "b2: 1 blocks, target hub", "hub: 20 blocks, target b2");
			String alex = server.run("Alex /vportal nearby");
			has(alex, "b2: 20 blocks, target hub");
			// hub is private and Alex is untrusted, so it is left out of Alex's list entirely.
			assertFalse(alex.contains("hub:"), alex);
			server.run("world w2", "tp Alex w2 0 64 0");
			// Portals in another world are not nearby, so Alex's list in w2 is empty.
			has(server.run("Alex /vportal nearby"), "[Alex] [VystormPortals] No portals nearby.");
		}
	}

	@Test void menuPreferencesSetTheirTags() {
		try (ConsoleServer server = linkedPair(dir)) {
			server.run("tp Steve world 20.5 64 4", "fx Steve");
			// The outline of a linked portal nearby shows every second unless particles are muted.
			has(server.run("tick 20", "fx Steve"), "particle END_ROD");
			has(server.run("Steve /vportal menu effects particles off", "tick 20", "fx Steve"), "[Steve] particles off",
					"[Steve fx] (none)");
			has(server.run("Steve /vportal menu effects particles on", "tick 20", "fx Steve"), "particle END_ROD");
			// Two homes are set at different places so that defaulthome has a choice and /home
			// then uses b.
			server.run("tp Steve world 30 64 0", "Steve /vportal sethome a", "tp Steve world 40 64 0",
					"Steve /vportal sethome b");
			has(server.run("Steve /vportal home"), "Homes (2/");
			has(server.run("Steve /vportal menu defaulthome nope"), "You have no home called nope.");
			has(server.run("Steve /vportal menu defaulthome b", "Steve /vportal home"), "[Steve] /home → b",
					"[Steve bar] Gate forming");
		}
	}

	@Test void walkingThroughLandsInFrontOfThePartner() {
		try (ConsoleServer server = linkedPair(dir)) {
			// Walking south from z 3 across hub's plane lands Steve just in front of b2, at z 1.3,
			// lifted to y 64.05.
			has(server.run("tp Steve world 0.5 64 3 180 0", "walk Steve 0.5 64 -3", "where Steve"),
					"[Steve at] world 20.5 64.05 1.3 0 0");
			// Just arrived: walking back through b2 does not send the player back.
			has(server.run("walk Steve 20.5 64 -1", "where Steve"), "[Steve at] world 20.5 64 -1");
			// From the back, a step that ends exactly on hub's plane (z 0.5) crosses too.
			has(server.run("tp Steve world 0.5 64 3.5 0 0", "walk Steve 0.5 64 -2.5", "where Steve"),
					"[Steve at] world 20.5 64.05 1.3 180 0");
			// hub linked to a portal in a second world instead.
			server.run("world w2", "tp Steve w2 0 64 0 0 0", "Steve /vportal create far", "Steve /vportal link hub far",
					"answer Steve yes", "tp Steve world 0.5 64 3 180 0");
			// The crossing now moves Steve into w2, to the same offset in front of far.
			has(server.run("walk Steve 0.5 64 -3", "where Steve"), "[Steve at] w2 0.5 64.05 1.3 0 0");
		}
	}

	@Test void walkingRefusesUntrustedAndPausedRoutes() {
		try (ConsoleServer server = linkedPair(dir)) {
			server.run("Steve /vportal access hub private", "join Alex", "tp Alex world 0.5 64 3 180 0");
			// Refused, Alex is held at z 0.6, just short of hub's plane at z 0.5.
			has(server.run("walk Alex 0.5 64 -3", "where Alex"), "[Alex] [VystormPortals] You don't have permission",
					"[Alex at] world 0.5 64 0.6");
			server.run("Steve /vportal trust hub Alex");
			has(server.run("walk Alex 0.5 64 -3", "where Alex"), "[Alex at] world 20.5 64.05 1.3");
			server.run("Steve /vportal pause hub", "tp Steve world 0.5 64 3 180 0");
			has(server.run("walk Steve 0.5 64 -3", "where Steve"), "[Steve] [VystormPortals] This route is paused.",
					"[Steve at] world 0.5 64 0.6");
		}
	}

	@Test void warmupHoldsThePlayerAndWalkingOffCancels() {
		try (ConsoleServer server = linkedPair(dir)) {
			// Instant travel is switched off so the warmup applies to walking players.
			server.config("instant-travel: true", "instant-travel: false");
			server.run("Steve /vportal warmup hub 40", "tp Steve world 0.5 64 3 180 0");
			// A 40-tick warmup is shown as 2.0 seconds; after 30 ticks Steve is still held before
			// the plane.
			has(server.run("walk Steve 0.5 64 -3", "tick 30", "where Steve"), "[Steve bar] Portal opens in 2.0 seconds.",
					"[Steve at] world 0.5 64 0.6");
			// Fifteen more ticks make 45, past the 40-tick warmup, so Steve arrives at b2.
			has(server.run("tick 15", "where Steve"), "[Steve at] world 20.5 64.05 1.3");
			server.run("tp Steve world 0.5 64 3 180 0", "walk Steve 0.5 64 -3");
			// Leaving the portal during the warmup cancels it, and Steve stays where the walk
			// ended.
			has(server.run("walk Steve 0.5 64 5", "tick 60", "where Steve"), "[Steve bar] You moved away",
					"[Steve at] world 0.5 64 5");
		}
	}

	@Test void crossingsAreCountedInPlayersYml() throws Exception {
		try (ConsoleServer server = linkedPair(dir)) {
			// The 1200 ticks run before players.yml is read, and the file then shows one crossing.
			server.run("tp Steve world 0.5 64 3 180 0", "walk Steve 0.5 64 -3", "tick 1200");
			has(Files.readString(server.data("players.yml")), "name: Steve", "travels: 1");
			// Walking north through b2 and back south again counts one more crossing, which the
			// restart makes visible as travels 2.
			server.run("walk Steve 20.5 64 -6", "walk Steve 20.5 64 3");
			server.restart();
			has(Files.readString(server.data("players.yml")), "travels: 2");
			// With rankings off nothing is counted.
			server.config("rankings:\n  enabled: true", "rankings:\n  enabled: false");
			// With rankings off the crossing still happens, but the count in players.yml stays at
			// 2.
			has(server.run("join Steve op", "tp Steve world 0.5 64 3 180 0", "walk Steve 0.5 64 -3", "where Steve"),
					"[Steve at] world 20.5");
			server.restart();
			has(Files.readString(server.data("players.yml")), "travels: 2");
		}
	}

	@Test void reloadSwitchesManualPortalsOff() {
		try (ConsoleServer server = linkedPair(dir)) {
			// The config helper's output includes the reload notice, showing that the change took
			// effect without a restart.
			has(server.config("manual-portals:\n  enabled: true", "manual-portals:\n  enabled: false"),
					"config reloaded: VystormPortals");
			String tab = server.run("tab Steve /vportal ");
			// The portal subcommands also vanish from tab completion for /vportal.
			assertFalse(tab.contains("create") || tab.contains("list") || tab.contains("info"), tab);
			for (String line : new String[] {"Steve /vportal create x", "Steve /vportal info hub", "Steve /vportal"})
				has(server.run(line), "[Steve] [VystormPortals] This feature is switched off.");
			// With manual portals off, the walk goes straight through hub and ends at z -3 without
			// teleporting.
			has(server.run("tp Steve world 0.5 64 3 180 0", "walk Steve 0.5 64 -3", "where Steve"),
					"[Steve at] world 0.5 64 -3");
		}
	}
}
