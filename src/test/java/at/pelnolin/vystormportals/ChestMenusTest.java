/*
 * Each test starts a console server in its own folder with Steve joined as an operator on a chest
 * client and a given number of portals, then feeds it console lines (clicks, ticks, chat answers,
 * commands) and checks that the printed text contains expected fragments. Several tests also read
 * the plug-in's data files to confirm that a menu action was saved, not just shown. The
 * try-with-resources block stops the server at the end of every test.
 */
package at.pelnolin.vystormportals;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Menus issue: a chest client (no panels, no dialogs) gets each panel's chest fallback, used with click; questions come in chat. */
class ChestMenusTest {
	/**
	 * JUnit gives each test method a fresh directory, so data files never carry over from one test
	 * to the next.
	 */
	@TempDir Path dir;


	/** Clicks a slot and runs the tick the chest action waits for. */
	private static String click(ConsoleServer server, String slot) {
		// "gui Steve" runs last, so the returned text holds both the click's messages and the
		// panel as it looks afterwards.
		return server.run("click Steve " + slot, "tick", "gui Steve");
	}

	private static void has(String out, String... parts) {
		// Plain substring matching: order and position of the fragments are not checked, and the
		// whole output goes into the failure message.
		for (String part : parts) assertTrue(out.contains(part), part + " missing in\n" + out);
	}

	private static String file(ConsoleServer server, String name) throws IOException {
		// Files.readString throws if the plug-in never wrote the file.
		return Files.readString(server.data(name));
	}

	@Test void portalListAndDetailPage() throws IOException {
		// With two portals the list fits on one page, 1/1.
		try (ConsoleServer server = ConsoleServer.steve(dir, "op chest", 2)) {
			has(server.run("Steve /vportal", "gui Steve"), "[Steve chest] Portals (1/1) (54 slots)", "0: p1 | Open, Public",
					"1: p2 |", "47: Travel", "48: Trips", "49: Main menu", "52: Door portal", "53: Create portal");
			has(click(server, "0"), "[Steve chest] Portal p1 (27 slots)", "10: Access: public", "15: Pause", "16: Delete");
			click(server, "10");
			click(server, "15");
			// Slot 10 made the portal private and 15 paused it; shift-clicking 13 raises the
			// warmup to 50 ticks.
			has(click(server, "13 shift"), "Size 3x3, Private, Paused | Warmup: 50 ticks", "15: Resume");
			// The keys match what PortalStore.write sets for each portal.
			has(file(server, "portals.yml"), "public: false", "warmup: 50", "paused: true");
			has(click(server, "13 right"), "Warmup: 40 ticks");
			// A plain click on Delete only warns; the shift-click then asks for confirmation in
			// chat.
			has(click(server, "16"), "Shift-click to delete portal p1.");
			has(click(server, "16 shift"), "[Steve] Delete portal p1?", "[Steve] Answer yes or no.");
			// After deletion only p2 is left, and it is unlinked.
			has(server.run("answer Steve yes", "Steve /vportal list"), "Portal p1 deleted.", "Portals: [p2 -> -]");
			has(server.run("Steve /vmenu", "gui Steve"), "[Steve chest] Menu (27 slots)", "0: Portals", "1: Travel");
			has(click(server, "0"), "[Steve chest] Portals (1/1)");
		}
	}

	@Test void linkPickerLinksAndPages() {
		// Ids sort as text (p1, p10..p19, p2, p20.., p4, p40..p47, p5, p6, p7, p8, p9), so the
		// first page's 45 entries end at p7 and page 2 opens with p8.
		try (ConsoleServer server = ConsoleServer.steve(dir, "op chest", 47)) {
			server.run("Steve /vportal");
			has(server.run("gui Steve"), "Portals (1/2)", "51: Next page");
			has(click(server, "51"), "Portals (2/2)", "0: p8 |", "45: Previous page");
			click(server, "45");
			click(server, "0");
			// In the target picker p1 itself is absent, so p10, next in text order, sits at slot
			// 0.
			has(click(server, "11"), "[Steve chest] Choose a target (1/2)", "0: p10 |", "47: Back");
			// Without "gui Steve" the output holds only the link message.
			has(server.run("click Steve 0", "tick"), "p1 and p10 are linked both ways.");
			click(server, "47");
			has(click(server, "12"), "Portal p1 is no longer linked.", "11: Link | Target: -");
		}
	}

	@Test void hoursPageWritesHours() throws IOException {
		try (ConsoleServer server = ConsoleServer.steve(dir, "op chest", 1)) {
			server.run("Steve /vportal", "click Steve 0", "tick");
			has(click(server, "9"), "[Steve chest] Opening hours: p1", "1: Mon: closed", "13: Always open");
			// Switching to timed mode shows Monday as open; the click on slot 1 then closes it.
			has(click(server, "13"), "1: Mon: open", "13: Timed");
			click(server, "1");
			click(server, "11 shift");
			has(click(server, "15 right"), "11: Opens at 08:15", "15: Closes at 21:00", "1: Mon: closed");
			// days holds one character per weekday starting with Monday, here '0' for the closed
			// Monday.
			has(file(server, "hours.yml"), "days: '0111111'", "open: 08:15", "close: '21:00'");
			click(server, "13");
			// Returning to always open drops the portal's entry from hours.yml altogether.
			assertFalse(file(server, "hours.yml").contains("p1:"));
		}
	}

	@Test void stylePageCyclesAndPreviews() throws IOException {
		try (ConsoleServer server = ConsoleServer.steve(dir, "op chest", 1)) {
			server.run("Steve /vportal", "click Steve 0", "tick");
			has(click(server, "17"), "[Steve chest] Style: p1", "10: Particles | Now: None");
			// A left-click moves the particle from none to the next option, portal.
			click(server, "10");
			// Right-click goes back from index 0, and floorMod wraps it to the last sound, anchor.
			has(click(server, "12 right"), "10: Particles | Now: Portal", "12: Sound | Now: Respawn anchor");
			// The arrival is still written as none, since a style with any effect is saved whole.
			has(file(server, "styles.yml"), "particle: portal", "sound: anchor", "arrival: none");
			click(server, "16");
			// The preview sound is the key SOUND_KEYS maps anchor to.
			has(server.run("fx Steve"), "particle PORTAL x48", "sound minecraft:block.respawn_anchor.ambient");
		}
	}

	@Test void trustedChoicesAddAndRevoke() throws IOException {
		try (ConsoleServer server = ConsoleServer.steve(dir, "op chest", 1)) {
			// Alex must be online to be offered in the Add player list.
			server.run("join Alex", "Steve /vportal", "click Steve 0", "tick");
			has(click(server, "19"), "[Steve chest] Trusted players (54 slots)", "0: Add player", "49: Back");
			has(click(server, "0"), "[Steve chest] Add player", "0: Alex");
			has(click(server, "0"), "Alex may now use p1.", "1: Remove Alex");
			// PortalStore writes the trusted key only while the list has someone in it.
			has(file(server, "portals.yml"), "trusted:");
			has(click(server, "1"), "Alex may no longer use p1.");
			has(click(server, "49"), "[Steve chest] Portal p1 (27 slots)");
		}
	}

	@Test void renameAndCreateAskInChat() {
		try (ConsoleServer server = ConsoleServer.steve(dir, "op chest", 1)) {
			server.run("Steve /vportal", "click Steve 0", "tick");
			has(click(server, "18"), "[Steve] Rename portal", "Answer with the text (now \"p1\")");
			has(server.run("answer Steve gate", "Steve /vportal list"), "Portal p1 is now called gate.", "Portals: [gate -> -]");
			server.run("Steve /vportal");
			has(click(server, "53"), "[Steve chest] New portal (54 slots)", "0: Width: 3", "2: Create portal");
			click(server, "1");
			has(click(server, "3"), "1: Height: 5");
			has(click(server, "2"), "[Steve] Name of the new portal:");
			// The width stayed 3 while the height went to 5.
			has(server.run("answer Steve tall", "Steve /vportal info tall"), "Portal tall created.", "size 3x5");
		}
	}

	@Test void tripsChooserBuildsAndStarts() throws IOException {
		try (ConsoleServer server = ConsoleServer.steve(dir, "op chest", 2)) {
			server.run("tp Steve world 10 64 0", "Steve /vportal");
			has(click(server, "48"), "[Steve chest] Trips (54 slots)", "0: New trip", "1: Cancel trip");
			click(server, "0");
			click(server, "0");
			// Repeated clicks on slot 0 build the stop list shown.
			has(click(server, "0"), "Stops: p1 → p2", "0: Save trip");
			click(server, "0");
			has(server.run("answer Steve tour"), "Trip tour saved.");
			has(file(server, "trips.yml"), "id: tour");
			has(server.run("gui Steve"), "1: tour");
			click(server, "1");
			// Starting a saved trip asks for confirmation in chat first.
			has(click(server, "1"), "Trip tour: p1 → p2", "[Steve] Start trip", "Answer yes or no.");
			has(server.run("answer Steve yes"), "Trip tour started.");
		}
	}

	@Test void travelChestSetsDeletesAndFilters() throws IOException {
		try (ConsoleServer server = ConsoleServer.steve(dir, "op chest", 0)) {
			server.run("Steve /sethome base", "tick 300", "Steve /vportal");
			has(click(server, "47"), "[Steve chest] Travel (1/1)", "0: Home base", "43: Filter", "44: Warps", "46: Spawn",
					"47: Set home | 1/", "49: Gate upgrades", "51: Set spawn");
			has(click(server, "47"), "[Steve] Name of the new home:");
			has(server.run("answer Steve cabin", "gui Steve"), "Home cabin set.", "1: Home cabin");
			// Deleting a home needs a second right-click on the same entry.
			has(click(server, "1 right"), "1: Home cabin | Right-click again to delete cabin");
			// A click on another entry clears the pending delete, so cabin needs two right-clicks
			// again.
			has(click(server, "0 right"), "1: Home cabin | Left-click: travel | Right-click: delete");
			click(server, "1 right");
			has(click(server, "1 right"), "Home cabin deleted.");
			assertFalse(file(server, "travel.yml").contains("cabin:"));
			server.run("tick 300", "Steve /sethome cave");
			click(server, "43");
			// The filter text comes as a chat answer; "cav" keeps cave and hides base.
			String out = server.run("answer Steve cav", "gui Steve");
			has(out, "0: Home cave");
			assertFalse(out.contains("Home base"), out);
			has(click(server, "51"), "[Steve] Set the spawn to your position?");
			has(server.run("answer Steve yes"), "Spawn set in world.");
		}
	}

	@Test void upgradeChestOffersAndRefuses() {
		try (ConsoleServer server = ConsoleServer.steve(dir, "op chest", 0)) {
			has(server.run("Steve /vportal upgrades", "gui Steve"), "[Steve chest] Gate upgrades (27 slots)", "4: You have 0 levels",
					"11: Gate size 1x2 -> 2x2 (10 levels)", "22: Back");
			has(click(server, "11"), "[Steve] Gate size 1x2 -> 2x2 (10 levels)", "Answer yes or no.");
			// With 0 levels the upgrade is refused after the confirmation and the upgrades page
			// opens again.
			has(server.run("answer Steve yes", "gui Steve"), "Gate size costs 10 levels; you have 0.", "[Steve chest] Gate upgrades");
			has(click(server, "22"), "[Steve chest] Travel (1/1)");
		}
	}

	@Test void trustPickerThroughThePlayerMenu() throws IOException {
		try (ConsoleServer server = ConsoleServer.steve(dir, "op chest", 2)) {
			server.run("join Alex");
			has(server.run("inspect Steve Alex", "gui Steve"), "[Steve chest] Alex (27 slots)", "0: Portal access: Alex");
			has(server.run("click Steve 0", "gui Steve"), "[Steve chest] Portal access: Alex (54 slots)", "0: p1 |", "1: p2 |");
			has(click(server, "1"), "Alex may now use p2.", "1: p2 | Alex may use it.");
			has(file(server, "portals.yml"), "trusted:");
			has(click(server, "1"), "Alex may no longer use p2.", "1: p2 | Alex may not use it while private.");
			// Back here closes the picker instead of returning to another panel.
			has(click(server, "49"), "[Steve gui] nothing open");
		}
	}
}
