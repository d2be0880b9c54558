/*
 * Tests /spawn and /setspawn in the server and world scopes, the teleports on first join, join and
 * respawn, and that a spawn label claimed by another plug-in is left to that plug-in. Settings are
 * switched with config between runs, and players' positions are read with where.
 */
package at.pelnolin.vystormportals;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 4: /spawn, /setspawn and the spawn on join and respawn. */
class SpawnTest {
	@TempDir Path dir;

	/** Another plug-in that declares /spawn in its plugin.yml. */
	public static class Other extends JavaPlugin {}

	private static void has(String out, String... parts) {
		for (String part : parts) assertTrue(out.contains(part), part + " missing in:\n" + out);
	}

	@Test void spawnAndSetspawnInBothScopes() throws Exception {
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			has(server.run("join Steve op", "tp Steve world 20.5 64 20.5", "Steve /setspawn"), "[Steve] [VystormPortals] Spawn set in world.");
			// With a gate, /spawn opens it for 10 s, and walking into it lands Steve on the spawn
			// set at 20.5 64 20.5.
			has(server.run("tp Steve world 40.5 64 40.5", "Steve /spawn", "tick 100"), "Gate to the spawn open for 10 s");
			has(server.run("walk Steve 40.5 64 43", "where Steve"), "[Steve at] world 20.5 64 20.5");
			// first sets the first-join spawn, clear clears it, a second clear finds none, and
			// bogus in either place gets the usage line.
			has(server.run("Steve /setspawn first", "Steve /vportal setspawn first clear", "Steve /setspawn first clear",
					"Steve /setspawn bogus", "Steve /setspawn first bogus"),
					"First-join spawn set in world.", "First-join spawn cleared.", "No first-join spawn is set.",
					"Usage: /setspawn [first [clear]]");
			has(Files.readString(server.data("spawn.yml")), "server:", "x: 20.5");
			server.config("  scope: server ", "  scope: world ");
			// In world scope the spawns are stored per world, under worlds and first-worlds.
			has(server.run("world other", "tp Steve other 5.5 64 5.5", "Steve /setspawn", "Steve /vportal setspawn first"),
					"Spawn of world other set.", "First-join spawn of world other set.");
			has(Files.readString(server.data("spawn.yml")), "worlds:", "first-worlds:");
			// Without a gate the spawn is a direct teleport to the spawn of the world the player is in.
			server.config("  use-gate: true", "  use-gate: false");
			has(server.run("tp Steve other 50.5 64 50.5", "tick 60", "Steve /vportal spawn", "where Steve"), "[Steve at] other 5.5 64 5.5");
			// world has no world-scope spawn, so the direct teleport uses world's own spawn at 0.5
			// 64 0.5.
			has(server.run("tp Steve world 50.5 64 50.5", "tick 60", "Steve /spawn", "where Steve"), "[Steve at] world 0.5 64 0.5");
			has(server.run("join Alex", "Alex /setspawn", "Alex /spawn"), "[Alex] [VystormPortals] You don't have permission to do that.");
		}
	}

	@Test void spawnOnFirstJoinJoinAndRespawn() {
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			server.run("join Steve op", "tp Steve world 20.5 64 20.5", "Steve /setspawn", "tp Steve world 30.5 64 30.5",
					"Steve /setspawn first", "join Alex", "tick", "quit Alex");
			server.config("  on-first-join: false", "  on-first-join: true");
			// Alex joined before on-first-join was on, so only the new player Bob goes to the
			// first-join spawn.
			has(server.run("join Bob", "tick", "where Bob", "quit Bob", "join Alex", "tick", "where Alex"),
					"[Bob at] world 30.5 64 30.5", "[Alex at] world 0.5 64 0.5");
			server.config("  on-join: false", "  on-join: true");
			// With on-join on, a join sends Alex to the spawn set at 20.5 64 20.5.
			has(server.run("quit Alex", "join Alex", "tick", "where Alex"), "[Alex at] world 20.5 64 20.5");
			// Leaving the End is a respawn.
			String respawn = "world end the_end|tp Alex end 0.5 64 0.5|set end 0 64 2 END_PORTAL|walk Alex 0.5 64 2.5|where Alex";
			// The commands are kept in one string split at each |; stepping into the End portal in
			// end counts as a respawn and lands at world's own spawn until on-respawn is on.
			has(server.run(respawn.split("\\|")), "[Alex at] world 0.5 64 0.5");
			server.config("  on-respawn: false", "  on-respawn: true");
			has(server.run("tick 20", "tp Alex end 0.5 64 0.5", "walk Alex 0.5 64 2.5", "where Alex"), "[Alex at] world 20.5 64 20.5");
		}
	}

	@Test void aSpawnLabelOfAnotherPlugInIsLeftToIt() throws Exception {
		Path plugins = Files.createDirectories(dir.resolve("plugins"));
		// A plug-in jar whose hub command takes spawn as an alias is placed in plugins before the
		// server starts.
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(plugins.resolve("Other.jar")))) {
			jar.putNextEntry(new JarEntry("plugin.yml"));
			((OutputStream) jar).write(("name: Other\nversion: 1\nmain: " + Other.class.getName()
					+ "\ncommands:\n  hub:\n    aliases: [spawn]\n").getBytes(StandardCharsets.UTF_8));
		}
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			// /spawn is then not this plug-in's command, while /setspawn and /vportal spawn still
			// work.
			has(server.run("join Steve op", "Steve /spawn", "Steve /setspawn", "Steve /vportal spawn", "tick 100"),
					"[Steve] Unknown or incomplete command: /spawn", "Spawn set in world.", "Gate to the spawn open for 10 s");
		}
	}
}
