/*
 * Tests the import of another plugin's saved homes and warps into this plugin's travel data, once
 * from a SQLite file and once from a MariaDB server. The tables helper builds the same four linked
 * tables in either database, and husk writes the source plugin's config.yml, which tells the
 * import which database type and table names to read. Each test then starts a console server in
 * the same folder, runs /vportal import, and checks the summary line, the written travel.yml, and
 * the huskhomes-import.txt report.
 */
package at.pelnolin.vystormportals;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 4: /vportal import huskhomes from HuskHomes's SQLite file and from MariaDB. */
class HuskHomesImportTest {
	@TempDir Path dir;

	/**
	 * Name-based (MD5) UUIDs built from fixed strings, so the inserted rows refer to the same
	 * player and world ids on every run.
	 */
	static final String STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)).toString();
	static final String WORLD = UUID.nameUUIDFromBytes("world:world".getBytes(StandardCharsets.UTF_8)).toString();

	/**
	 * Asserts that every part occurs in out, and names the missing part in the failure message.
	 */
	private static void has(String out, String... parts) {
		for (String part : parts) assertTrue(out.contains(part), part + " missing in:\n" + out);
	}

	/** HuskHomes's tables (with the given prefix) and rows: homes found by world uuid, by world name, in no world; one warp. */
	private static void tables(Connection db, String p) throws SQLException {
		try (Statement s = db.createStatement()) {
			// Dropping any earlier tables first lets the method run again against a database that
			// outlives the test, as the MariaDB one does.
			for (String t : new String[] {"position_data", "saved_positions", "homes", "warps"}) s.execute("DROP TABLE IF EXISTS " + p + t);
			s.execute("CREATE TABLE " + p + "position_data (id INT PRIMARY KEY, x DOUBLE, y DOUBLE, z DOUBLE, yaw FLOAT,"
					+ " pitch FLOAT, world_name VARCHAR(64), world_uuid VARCHAR(36))");
			s.execute("CREATE TABLE " + p + "saved_positions (id INT PRIMARY KEY, position_id INT, name VARCHAR(64))");
			s.execute("CREATE TABLE " + p + "homes (saved_position_id INT, owner_uuid VARCHAR(36))");
			s.execute("CREATE TABLE " + p + "warps (saved_position_id INT)");
			// Position 1 matches the world by uuid under a changed name, position 2 has a bad uuid
			// and only the name 'world', and position 3 names a world that is not loaded; position
			// 1 also carries yaw 90, which travel.yml must keep as 90.0.
			s.execute("INSERT INTO " + p + "position_data VALUES (1, 10.5, 64, 10.5, 90, 0, 'renamed', '" + WORLD + "'),"
					+ " (2, 20.5, 64, 20.5, 0, 0, 'world', 'not-a-uuid'), (3, 5, 64, 5, 0, 0, 'gone', NULL)");
			s.execute("INSERT INTO " + p + "saved_positions VALUES (1, 1, 'My Base!'), (2, 2, 'base'), (3, 3, 'lost'),"
					+ " (4, 1, 'Market Place'), (5, 2, 'home')");
			// Home rows point at saved positions 1, 2, 3 and 5; the warp row points at saved
			// position 4, which reuses position 1.
			s.execute("INSERT INTO " + p + "homes VALUES (1, '" + STEVE + "'), (2, '" + STEVE + "'), (3, '" + STEVE + "'),"
					+ " (5, '" + STEVE + "'), (1, 'nobody')");
			s.execute("INSERT INTO " + p + "warps VALUES (4)");
		}
	}

	/**
	 * Creates plugins/HuskHomes under the server folder if needed and overwrites its config.yml,
	 * so a test can change the database type between runs.
	 */
	private static Path husk(Path dir, String config) throws Exception {
		Path folder = Files.createDirectories(dir.resolve("plugins/HuskHomes"));
		Files.writeString(folder.resolve("config.yml"), config);
		return folder;
	}

	@Test void importsFromTheSqliteFile() throws Exception {
		Path folder = husk(dir, "database:\n  type: SQLITE\n");
		// The database file sits next to config.yml in the same folder, which is where the SQLite
		// import looks for it.
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("HuskHomesData.db"))) {
			tables(db, "huskhomes_");
		}
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			server.run("join Steve op", "Steve /sethome");
			// Steve's /sethome made a home called home, so the row named home is counted as
			// already existing and kept, and the row in world gone is counted as having no world.
			has(server.run("console /vportal import huskhomes", "tick"),
					"[console] [VystormPortals] Importing HuskHomes homes and warps...",
					"Import done: 2 homes, 1 warps; 1 already existed, 1 had no world. See huskhomes-import.txt.");
			has(Files.readString(server.data("travel.yml")), "my_base_:", "base:", "market_place:", "yaw: 90.0");
			has(Files.readString(server.data("huskhomes-import.txt")), "| lost | gone (null) | lost | Load this world",
					"| home | world (not-a-uuid) | home | Existing entry kept.");
			// The imported home works at once: its sanitized name my_base_ opens a gate.
			has(server.run("Steve /home my_base_", "tick 100"), "Gate to home my_base_ open for 10 s");
			// A second import finds my_base_, base, home and market_place already present and adds
			// nothing.
			has(server.run("Steve /vportal import huskhomes", "tick"), "Import done: 0 homes, 0 warps; 4 already existed, 1 had no world.");
		}
	}

	@Test void aMissingDatabaseFails() throws Exception {
		try (ConsoleServer server = ConsoleServer.start(dir)) {
			// Each failure is reached in turn: no config file, then a SQLite config without its
			// data file, then an unsupported type.
			has(server.run("console /vportal import huskhomes", "tick"), "Import failed: plugins/HuskHomes/config.yml not found");
			husk(dir, "database:\n  type: SQLITE\n");
			has(server.run("console /vportal import huskhomes", "tick"), "Import failed: HuskHomesData.db not found");
			husk(dir, "database:\n  type: H2\n");
			has(server.run("console /vportal import huskhomes", "tick"), "Import failed: HuskHomes database type H2 is not supported");
			has(server.run("join Alex", "Alex /vportal import huskhomes"), "[Alex] You don't have permission to use /vportal import");
		}
	}

	@Test void importsFromMariaDb() throws Exception {
		Connection db;
		try {
			// The test is skipped, not failed, when no local MariaDB server accepts these
			// credentials.
			db = DriverManager.getConnection("jdbc:mysql://localhost:3306/huskhomes", "husk", "husk");
		} catch (SQLException noServer) {
			Assumptions.abort("no MariaDB server with database huskhomes for husk/husk: " + noServer.getMessage());
			return;
		}
		try (db) {
			tables(db, "vp_");
			// The table_names entries point the import at the vp_ tables built above instead of
			// the default prefix.
			husk(dir, "database:\n  type: MARIADB\n  credentials:\n    host: localhost\n    port: 3306\n    database: huskhomes\n"
					+ "    username: husk\n    password: husk\n    parameters: '?useSSL=false&allowPublicKeyRetrieval=true'\n"
					+ "  table_names:\n    HOME_DATA: vp_homes\n    WARP_DATA: vp_warps\n"
					+ "    SAVED_POSITION_DATA: vp_saved_positions\n    POSITION_DATA: vp_position_data\n");
			// No /sethome has run here, so home is imported as a new home and nothing already
			// exists.
			try (ConsoleServer server = ConsoleServer.start(dir)) {
				has(server.run("console /vportal import huskhomes", "tick"),
						"Import done: 3 homes, 1 warps; 0 already existed, 1 had no world.");
				has(Files.readString(server.data("travel.yml")), "my_base_:", "market_place:");
			}
		}
	}
}
