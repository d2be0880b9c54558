/*
 * Drives the plug-in's panels from the console: gui prints what a player has open, press works a
 * button, toggle, input or choice by its id with an optional value, and answer replies to a
 * confirm or prompt dialog. Most tests start from ConsoleServer.steve, which, by the output
 * asserted, gives an op Steve with the requested number of portals p1, p2 and so on. Each step is
 * checked against the printed panel, the chat messages and the YAML files the change is written
 * to.
 */
package at.pelnolin.vystormportals;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Menus issue: the core panels (portals, travel, portal-picker, portal-access) used with gui, press and answer. */
class PanelsTest {
	@TempDir Path dir;


	/**
	 * Every part must occur in the output; a failure names the missing part and prints the whole
	 * output.
	 */
	private static void has(String out, String... parts) {
		for (String part : parts) assertTrue(out.contains(part), part + " missing in\n" + out);
	}

	/**
	 * Reads one of the plug-in's data files as it stands at that moment, so a test can check that
	 * a press was written to disk.
	 */
	private static String file(ConsoleServer server, String name) throws IOException {
		return Files.readString(server.data(name));
	}

	@Test void portalPanelPagesNineAndShowsDetails() {
		try (ConsoleServer server = ConsoleServer.steve(dir, "op", 10)) {
			String out = server.run("Steve /vportal", "gui Steve");
			// With ten portals the list spans two pages: p1 is marked with * as selected, p8 is
			// shown, and the details of p1 include its position 10 64 0.
			has(out, "[Steve panel] open: Portals", "Portals - Portals (1/2)", "* p1 \"p1\"", "- p8 \"p8\"",
					"button page-next", "button create", "button door", "button travel \"Travel\" {RED_BED} [-> travel]",
					"button close", "button open-hub", "button open-trips", "Position: 10 64 0", "button locate");
			// p9's entry must not appear on the first page.
			assertFalse(out.contains("p9\" {ENDER_PEARL} - world | Open"), out);
			out = server.run("press Steve page-next", "gui Steve");
			has(out, "Portals (2/2)", "* p9 \"p9\"", "button page-previous");
			has(server.run("press Steve portals p9", "press Steve locate"), "[Steve] Portal p9 is at 90 64 0, 10 blocks away.");
			// The 48 END_ROD particles centre half a block inside p9's position at 90 64 0 and one
			// and a half blocks above it.
			has(server.run("fx Steve"), "particle END_ROD x48 around 90.5 65.5 0.5");
			// close leaves nothing open, while /vmenu opens a menu whose portals button and the
			// panel's open-hub button lead from one panel to the other.
			has(server.run("Steve /vportal menu", "press Steve close", "gui Steve"), "[Steve gui] nothing open");
			has(server.run("Steve /vmenu", "gui Steve"), "button portals \"Portals\"", "button travel \"Travel\"");
			has(server.run("press Steve portals"), "[Steve panel] open: Portals");
			has(server.run("press Steve open-hub"), "[Steve panel] open: Menu");
		}
	}

	@Test void portalPanelSettingsChangeThePortal() throws IOException {
		try (ConsoleServer server = ConsoleServer.steve(dir, "op", 1)) {
			server.run("Steve /vportal");
			has(server.run("press Steve public off", "press Steve paused on", "press Steve warmup 40", "gui Steve"),
					"toggle public \"Public\" = off", "toggle paused \"Paused\" = on", "number warmup \"Warmup (ticks)\" = 40");
			// Each press is written to portals.yml at once, with no separate save step.
			has(file(server, "portals.yml"), "public: false", "warmup: 40", "paused: true");
			has(server.run("press Steve rename gate", "Steve /vportal list"), "Portal p1 is now called gate.", "Portals: [gate -> -]");
			server.run("Steve /vportal");
			// delete only asks; answering no keeps gate, and only a second delete answered yes
			// removes it.
			has(server.run("press Steve delete", "gui Steve"), "[Steve dialog] confirm: Delete", "Delete portal gate?");
			has(server.run("answer Steve no", "Steve /vportal list"), "Portals: [gate -> -]");
			server.run("Steve /vportal", "press Steve delete");
			has(server.run("answer Steve yes", "Steve /vportal list"), "Portal gate deleted.", "Portals: []");
		}
	}

	@Test void panelRefusesBadValuesAndOthersPortals() {
		try (ConsoleServer server = ConsoleServer.steve(dir, "op", 1)) {
			server.run("Steve /vportal");
			// Turning always off shows the hours fields, so the time inputs can be pressed.
			server.run("press Steve always off");
			for (String bad : new String[] {"warmup 205", "warmup 20.5", "time-open 7:30", "time-close 24:00"})
				has(server.run("press Steve " + bad), "[Steve] You don't have permission to do that.");
			// After the refused values for warmup (205, 20.5) and the times (7:30, 24:00), warmup
			// still reads 0 and the closing time still reads 22:00.
			has(server.run("gui Steve"), "number warmup \"Warmup (ticks)\" = 0", "time-close \"Closes at 22:00");
			String alex = server.run("join Alex", "Alex /vportal", "gui Alex");
			// Alex, who is not op, sees the public p1 with only its details tab; after p1 is made
			// private his list is empty.
			has(alex, "* p1 \"p1\"", "tab details");
			for (String hidden : new String[] {"tab edit", "tab links", "section settings", "button create"})
				assertFalse(alex.contains(hidden), hidden + " shown to Alex\n" + alex);
			server.run("Steve /vportal access p1 private");
			has(server.run("Alex /vportal", "gui Alex"), "(empty) \"No portals yet\"");
		}
	}

	@Test void linksTabLinksAndUnlinksWithConfirm() {
		try (ConsoleServer server = ConsoleServer.steve(dir, "op", 11)) {
			server.run("Steve /vportal", "press Steve portals p1");
			// p1's target chooser has two pages: p10 is on the first, and p9 is reached only after
			// target-page-next.
			has(server.run("gui Steve"), "text \"Choose a target (1/2)\"", "* p10 \"p10\"", "button target-page-next");
			server.run("press Steve target-page-next");
			// Linking from the panel links both portals to each other, while unlinking first asks
			// for a confirm.
			has(server.run("press Steve targets p9", "press Steve link"), "p1 and p9 are linked both ways.");
			server.run("Steve /vportal", "press Steve portals p1");
			has(server.run("press Steve unlink"), "[Steve dialog] confirm: Unlink", "Unlink portal p1?");
			has(server.run("answer Steve yes", "Steve /vportal info p1"), "Portal p1 is no longer linked.", "target -");
		}
	}

	@Test void styleTabWritesStylesAndPreviews() throws IOException {
		try (ConsoleServer server = ConsoleServer.steve(dir, "op", 1)) {
			server.run("Steve /vportal", "press Steve particle flame", "press Steve sound hum", "press Steve arrival burst");
			// Style choices are stored under the portal id in styles.yml; an unknown option such
			// as glitter is refused by name, and preview plays the chosen effects so that fx can
			// list them.
			has(file(server, "styles.yml"), "p1:", "particle: flame", "sound: hum", "arrival: burst");
			has(server.run("gui Steve"), "select particle \"Particles\" = flame");
			has(server.run("press Steve particle glitter"), "particle: no option glitter");
			server.run("press Steve preview");
			has(server.run("fx Steve"), "particle FLAME x48", "sound minecraft:block.portal.ambient");
		}
	}

	@Test void hoursTabWritesHours() throws IOException {
		try (ConsoleServer server = ConsoleServer.steve(dir, "op", 1)) {
			server.run("Steve /vportal");
			has(server.run("press Steve always off", "gui Steve"), "toggle day-0 \"Monday\" = on", "input time-open");
			server.run("press Steve day-0 off", "press Steve time-open 08:30", "press Steve time-close 20:15");
			// day-0 is Monday and the first character of days, so turning it off writes 0111111.
			// The quotes follow YAML: unquoted, 0111111 and 20:15 would be read as numbers, and
			// 08:30 would not.
			has(file(server, "hours.yml"), "p1:", "days: '0111111'", "open: 08:30", "close: '20:15'");
			// Setting always on again removes p1's entry from hours.yml.
			server.run("press Steve always on");
			assertFalse(file(server, "hours.yml").contains("p1:"));
		}
	}

	@Test void footerCreateAsksSizeThenName() {
		try (ConsoleServer server = ConsoleServer.steve(dir, "op", 0)) {
			server.run("Steve /vportal", "press Steve create");
			has(server.run("gui Steve"), "[Steve panel] New portal", "choice-0 \"Width: 3\"", "choice-2 \"Create portal\"");
			server.run("press Steve choice-0", "press Steve choice-2");
			// After choice-0 the width reads 4, and the next choice-2 asks for the name.
			has(server.run("gui Steve"), "choice-0 \"Width: 4\"");
			has(server.run("press Steve choice-2"), "[Steve dialog] prompt: New portal", "Name of the new portal:");
			// The name "my gate" is stored as my-gate, and the portal keeps the chosen 4x3 size.
			has(server.run("answer Steve my gate", "Steve /vportal info my-gate"), "Portal my-gate created.", "size 4x3");
			has(server.run("Steve /vportal", "press Steve door"), "Look at a door.");
			has(server.run("Steve /vportal", "press Steve travel"), "[Steve panel] open: Travel");
		}
	}

	@Test void travelPanelHomesWarpsAndFilter() throws IOException {
		try (ConsoleServer server = ConsoleServer.steve(dir, "op", 0)) {
			server.run("Steve /sethome base", "Steve /setwarp market", "tick 400", "Steve /vportal", "press Steve travel");
			has(server.run("press Steve set-home cabin"), "Home cabin set.", "[Steve panel] open: Travel");
			has(file(server, "travel.yml"), "cabin:");
			server.run("tick 400");
			String out = server.run("press Steve filter cab", "gui Steve");
			// The filter cab keeps home/cabin and hides home/base.
			has(out, "input filter \"Filter\" = \"cab\"", "button home/cabin", "section homes \"Homes (2/");
			assertFalse(out.contains("home/base"), out);
			has(server.run("press Steve home-delete/cabin", "answer Steve yes"), "Home cabin deleted.");
			assertFalse(file(server, "travel.yml").contains("cabin:"));
			// section switches the tab to Warps, which has a set-warp input and, for each warp, a
			// travel button and a delete button; pressing a warp forms a gate.
			out = server.run("press Steve section", "gui Steve");
			has(out, "tab destinations \"Warps\"", "input set-warp", "button warp/market", "button warp-delete/market");
			has(server.run("press Steve warp/market"), "Gate forming");
			has(server.run("Steve /vportal", "press Steve travel", "press Steve portals"), "open: Portals");
		}
	}

	@Test void travelPanelSpawnAndUpgrades() {
		try (ConsoleServer server = ConsoleServer.steve(dir, "op", 0)) {
			server.run("tp Steve world 30 64 30", "Steve /vportal", "press Steve travel");
			// set-spawn and set-first each ask first; clear-first appears only once a first-join
			// spawn has been set.
			has(server.run("press Steve set-spawn", "answer Steve yes"), "Set the spawn to your position?", "Spawn set in world.");
			has(server.run("press Steve set-first", "answer Steve yes", "gui Steve"), "First-join spawn set in world.",
					"button clear-first");
			has(server.run("press Steve clear-first", "answer Steve yes"), "First-join spawn cleared.");
			has(server.run("press Steve spawn"), "Gate forming");
			server.run("tick 400", "Steve /vportal", "press Steve travel");
			has(server.run("gui Steve"), "section upgrades \"Upgrades (you have 0 levels)\"", "button upgrade/size");
			// With 0 levels, the size upgrade that costs 10 is refused after the confirm.
			has(server.run("press Steve upgrade/size", "answer Steve yes"), "Gate size costs 10 levels; you have 0.");
		}
	}

	@Test void pickerPagesTripsAndBuildsATrip() throws IOException {
		try (ConsoleServer server = ConsoleServer.steve(dir, "op", 10)) {
			server.run("Steve /vportal", "press Steve open-trips");
			has(server.run("gui Steve"), "[Steve panel] Trips", "choice-0 \"New trip\"", "button back");
			server.run("press Steve choice-0");
			String out = server.run("gui Steve");
			// The stop picker shows choices up to choice-8 on its first page, with p8 last, and p9
			// only on the next page.
			has(out, "choice-8 \"p8\"", "button next");
			assertFalse(out.contains("\"p9\""), out);
			has(server.run("press Steve next", "gui Steve"), "choice-0 \"p9\"", "button previous");
			server.run("press Steve choice-0", "press Steve choice-0");
			// After p9 is picked on page two, the next choice-0 picks p1, giving the stops p9 →
			// p1.
			has(server.run("gui Steve"), "Stops: p9 → p1", "choice-0 \"Save trip\"");
			// A name with a space and ! is refused with the trip usage line.
			has(server.run("press Steve choice-0", "answer Steve bad name!"), "Usage: /vportal trip");
			server.run("press Steve choice-0", "press Steve choice-0", "press Steve choice-0", "press Steve choice-0");
			has(server.run("answer Steve tour"), "Trip tour saved.", "[Steve panel] open: Trips");
			// The saved trip tour lists the stops p1 and p10 in trips.yml.
			has(file(server, "trips.yml"), "id: tour", "- p1\n      - p10");
			// choice-1 opens the saved trip, a second choice-1 asks to start it, and no cancels
			// it.
			has(server.run("press Steve choice-1", "press Steve choice-1"), "Trip tour: p1 → p10", "[Steve dialog] confirm: Start trip");
			has(server.run("answer Steve no"), "Trip cancelled.");
		}
	}

	@Test void portalAccessTrustsAndUntrusts() throws IOException {
		try (ConsoleServer server = ConsoleServer.steve(dir, "op", 2)) {
			server.run("join Alex");
			// Inspecting Alex opens a 27-slot chest whose slot 0 leads to Steve's portal access
			// panel for Alex.
			has(server.run("inspect Steve Alex", "gui Steve"), "[Steve chest] Alex (27 slots)", "0: Portal access: Alex");
			has(server.run("click Steve 0", "gui Steve"), "open: Portal access: Alex", "* p1 \"p1\" {GRAY_DYE}",
					"toggle trusted \"Portal access: Alex\" = off");
			// Untrusted portals carry GRAY_DYE and trusted ones LIME_DYE; trusting a portal tells
			// Alex and writes a trusted list to portals.yml.
			has(server.run("press Steve trust-portals p2", "press Steve trusted on"), "Alex may now use p2.",
					"[Alex] [VystormPortals] Steve gave you access to portal p2.");
			has(file(server, "portals.yml"), "trusted:");
			has(server.run("gui Steve"), "* p2 \"p2\" {LIME_DYE}");
			has(server.run("press Steve trusted off"), "Alex may no longer use p2.");
			// Inspecting Steve as Alex offers no portal access entry.
			assertFalse(server.run("inspect Alex Steve", "gui Alex").contains("Portal access"));
		}
	}

	@Test void worldLinksPickerWritesConfig() throws IOException {
		try (ConsoleServer server = ConsoleServer.steve(dir, "op", 0)) {
			server.run("world nether nether", "world end the_end");
			has(server.run("Steve /vportal menu worlds", "gui Steve"), "choice-0 \"world\"", "choice-1 \"nether\"", "choice-2 \"end\"");
			server.run("press Steve choice-1");
			String out = server.run("gui Steve");
			// Choosing nether lists world as its target but not end, and the pick is saved under
			// the name-based UUID of world:nether as overworld: world.
			has(out, "[Steve panel] nether →", "choice-0 \"world\"");
			assertFalse(out.contains("\"end\""), out);
			has(server.run("press Steve choice-0"), "[Steve] nether → world");
			has(file(server, "config.yml"), "world-links:\n  " + java.util.UUID.nameUUIDFromBytes("world:nether".getBytes())
					+ ":\n    overworld: world");
			// Alex, who is not op, is refused the worlds menu.
			has(server.run("join Alex", "Alex /vportal menu worlds"), "[Alex] [VystormPortals] You don't have permission");
		}
	}
}
