/*
 * Checks saved trips, which are ordered lists of portals that a player previews and then rides hop
 * by hop, against portals a, b and c set 20 blocks apart along x. Trips are saved, listed, shown
 * and deleted through /vportal trip subcommands and trips.yml. A journey is started and confirmed,
 * then advanced by ticks, with real sleeps for the 3 s waits between hops.
 */
package at.pelnolin.vystormportals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Trips issue: saved trips, previews and journeys from portal to portal. */
class TripsTest {
	/**
	 * Prefix of Steve's plug-in chat lines; has prepends it, so a reply without it must be
	 * searched directly.
	 */
	private static final String P = "[Steve] [VystormPortals] ";
	@TempDir Path dir;

	/** Steve (op) with portals a, b and c in a row, back at a. */
	private static ConsoleServer threePortals(Path dir) {
		ConsoleServer server = ConsoleServer.start(dir);
		server.run("join Steve op", "Steve /vportal create a", "tp Steve world 20 64 0", "Steve /vportal create b",
				"tp Steve world 40 64 0", "Steve /vportal create c", "tp Steve world 0.5 64 0.5");
		return server;
	}

	/** Trips journeys run on the wall clock. */
	private static void sleep(long millis) {
		// An interrupt ends the wait early, and the flag is set again on the thread.
		try { Thread.sleep(millis); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
	}

	private static void has(String out, String... lines) {
		for (String line : lines) assertTrue(out.contains(P + line), out);
	}

	@Test void saveListShowDelete() throws Exception {
		try (ConsoleServer server = threePortals(dir)) {
			has(server.run("Steve /vportal trip save tour a b c"), "Trip tour saved.");
			// The stops are stored as a YAML list in the order given.
			assertTrue(Files.readString(server.data("trips.yml")).contains("stops:\n      - a\n      - b\n      - c"));
			has(server.run("Steve /vportal trip list"), "Your trips: tour");
			has(server.run("Steve /vportal trip show tour"), "Trip tour: a → b → c",
					"1. a in world at 0 64 0, warmup 0.0 s", "3. c in world at 40 64 0, warmup 0.0 s");
			has(server.run("Steve /vportal trip delete tour"), "Trip tour deleted.");
			has(server.run("Steve /vportal trip"), "Your trips: ");
			assertFalse(Files.readString(server.data("trips.yml")).contains("tour"));
		}
	}

	@Test void overwritingAnotherTripConfirmsFirst() throws Exception {
		try (ConsoleServer server = threePortals(dir)) {
			server.run("Steve /vportal trip save tour a b");
			// Saving the same stops again opens no dialog; changed stops do, and answering no
			// keeps the old trip.
			assertFalse(server.run("Steve /vportal trip save tour a b").contains("[Steve dialog]"));
			assertTrue(server.run("Steve /vportal trip save tour a c").contains("[Steve dialog] tour → a → c"));
			server.run("answer Steve no");
			has(server.run("Steve /vportal trip show tour"), "Trip tour: a → b");
			server.run("Steve /vportal trip save tour a c");
			has(server.run("answer Steve yes"), "Trip tour saved.");
			has(server.run("Steve /vportal trip show tour"), "Trip tour: a → c");
			server.restart();
			server.run("join Steve op");
			has(server.run("Steve /vportal trip show tour"), "Trip tour: a → c");
		}
	}

	@Test void journeyHopsFromStopToStop() {
		try (ConsoleServer server = threePortals(dir)) {
			server.run("Steve /vportal trip save tour a b c");
			String start = server.run("Steve /vportal trip start tour");
			has(start, "2. b in world at 20 64 0, warmup 0.0 s", "Use /vportal trip confirm within 30 seconds to start.");
			has(server.run("Steve /vportal trip confirm"), "Trip tour started. Stand still between hops.");
			// The first tick after confirm makes the hop to b at once, as each warmup is 0.0 s.
			String hop = server.run("tick", "where Steve");
			has(hop, "Stop 2 of 3: b. Next hop in 3.0 s.");
			assertTrue(hop.contains("[Steve at] world 20.5 64.05 -0.3"), hop);
			// 20 ticks fall well inside the 3 s wait; only after the 3.1 s sleep does the next
			// tick reach c.
			assertFalse(server.run("tick 20").contains("finished"));
			sleep(3_100);
			String done = server.run("tick", "where Steve");
			has(done, "Trip tour finished at c.");
			assertTrue(done.contains("[Steve at] world 40.5 64.05 -0.3"), done);
		}
	}

	@Test void pauseAndResumeAfterTheFirstHop() {
		try (ConsoleServer server = threePortals(dir)) {
			server.run("Steve /vportal trip save tour a b c", "Steve /vportal trip start tour", "Steve /vportal trip confirm");
			// Before the first tick has made the hop to b, pause is refused.
			has(server.run("Steve /vportal trip pause"), "The trip is not available right now.");
			server.run("tick");
			has(server.run("Steve /vportal trip pause"), "Trip paused at b. Stay here and use /vportal trip resume.");
			// Paused: walking off neither cancels nor resumes; sleeping past the hop moves nothing.
			assertFalse(server.run("walk Steve 23 64 0").contains("cancelled"));
			sleep(3_100);
			assertTrue(server.run("tick", "where Steve").contains("[Steve at] world 23 64 0"));
			// Resume away from b only repeats where the trip is paused. Back on b's arrival spot
			// it starts again, and the 3 s wait begins anew, so the first tick does not finish.
			has(server.run("Steve /vportal trip resume"), "Trip paused at b.");
			server.run("walk Steve 20.5 64 -0.3");
			has(server.run("Steve /vportal trip resume"), "Trip tour started.");
			assertFalse(server.run("tick").contains("finished"));
			sleep(3_100);
			has(server.run("tick"), "Trip tour finished at c.");
		}
	}

	@Test void walkingAwayCancelOrTimeoutEndTheJourney() {
		try (ConsoleServer server = threePortals(dir)) {
			server.run("Steve /vportal trip save tour a b c", "Steve /vportal trip start tour", "Steve /vportal trip confirm");
			server.run("tick");
			// Moving 1.5 blocks from b's arrival spot during the wait cancels the trip, and no
			// later tick moves Steve.
			has(server.run("walk Steve 22 64 -0.3"), "Trip cancelled.");
			sleep(3_100);
			assertTrue(server.run("tick", "where Steve").contains("[Steve at] world 22 64 -0.3"));
			server.run("tp Steve world 0.5 64 0.5", "Steve /vportal trip start tour", "Steve /vportal trip confirm");
			has(server.run("Steve /vportal trip cancel"), "Trip cancelled.");
			// Cancel also drops the preview, so confirm has nothing to start.
			has(server.run("Steve /vportal trip confirm"), "The trip preview expired. Start it again.");
			server.run("Steve /vportal trip start tour", "Steve /vportal trip confirm");
			// A leg must end within 15 s of its due time.
			sleep(15_100);
			// No tick ran during the 15.1 s, so the first leg was never made: the journey times
			// out with Steve still at a.
			has(server.run("tick"), "The trip timed out.");
			assertTrue(server.run("where Steve").contains("[Steve at] world 0.5 64 0.5"));
		}
	}

	@Test void refusals() {
		try (ConsoleServer server = threePortals(dir)) {
			has(server.run("Steve /vportal trip save Tour! a b"), "Trip names are 1 to 24 characters: a-z, 0-9, _ or -.");
			has(server.run("Steve /vportal trip save tour a b a"), "Portal a is in the trip twice.");
			has(server.run("Steve /vportal trip save tour a nowhere"), "Portal nowhere is unknown or not usable.");
			// A single stop is not enough for a trip and falls back to the usage text.
			has(server.run("Steve /vportal trip save tour a"), "Usage: /vportal trip list |");
			has(server.run("Steve /vportal trip fly"), "Usage: /vportal trip list |");
			has(server.run("Steve /vportal trip show tour"), "No trip by that name.");
			has(server.run("Steve /vportal trip confirm"), "The trip preview expired. Start it again.");
			for (int i = 1; i <= 16; i++) server.run("Steve /vportal trip save t" + i + " a b");
			has(server.run("Steve /vportal trip save t17 a b"), "Trip limit reached (16).");
			// The limit counts names, so saving over t16 is not refused.
			assertFalse(server.run("Steve /vportal trip save t16 b a").contains("limit"));
			server.run("tp Steve world 10 64 0", "Steve /vportal trip start t1");
			// t1 begins at a; from x 10 the confirm is refused, and from a's spot the still-valid
			// preview starts.
			has(server.run("Steve /vportal trip confirm"), "Stand at portal a, on foot and alone, to start.");
			server.run("tp Steve world 0.5 64 0.5", "Steve /vportal trip confirm");
			has(server.run("Steve /vportal trip start t2"), "A trip is already running; try again later.");
			// Trips belong to their owner.
			String alex = server.run("join Alex", "perm Alex vystormportals.use on", "Alex /vportal trip show t1");
			assertTrue(alex.contains("[Alex] [VystormPortals] No trip by that name."), alex);
			// 16 names give 15 commas and so 16 parts: t1 to t16, with t17 refused.
			assertEquals(16, server.run("Steve /vportal trip list").split(",").length);
			server.config("trips:\n  enabled: true", "trips:\n  enabled: false");
			has(server.run("Steve /vportal trip list"), "This feature is switched off.");
		}
	}

	@Test void aBrokenFileIsKept() throws Exception {
		try (ConsoleServer server = threePortals(dir)) {
			Files.writeString(server.data("trips.yml"), "schema: 2\n");
			server.restart();
			server.run("join Steve op");
			// This reply has no plug-in prefix, so it is matched directly instead of through has.
			assertTrue(server.run("Steve /vportal trip list").contains("[Steve] Saving failed."));
			has(server.run("Steve /vportal rename a start"), "Saving failed.");
			// Even a portal rename fails to save while trips.yml cannot be read, and the file
			// keeps its exact text.
			assertTrue(Files.readString(server.data("trips.yml")).equals("schema: 2\n"));
		}
	}
}
