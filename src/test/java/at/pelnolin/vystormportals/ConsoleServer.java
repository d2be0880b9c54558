package at.pelnolin.vystormportals;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import standin.console.Console;

/** Test helper: the console server with the plug-in (target/classes packed as a jar) in a run folder. */
final class ConsoleServer implements AutoCloseable {
	final Path dir;
	private Console console;

	private ConsoleServer(Path dir) { this.dir = dir; }

	/** Starts a server in dir; a config.yml given here replaces the default one before the start. */
	static ConsoleServer start(Path dir) {
		ConsoleServer server = new ConsoleServer(dir);
		server.boot();
		return server;
	}

	private String boot() {
		try {
			Path plugins = Files.createDirectories(dir.resolve("plugins"));
			Path classes = Path.of("target", "classes");
			try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(plugins.resolve("VystormPortals.jar")));
					Stream<Path> files = Files.walk(classes)) {
				for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
					jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace('\\', '/')));
					Files.copy(file, (OutputStream) jar);
					jar.closeEntry();
				}
			}
		} catch (IOException failure) {
			throw new UncheckedIOException(failure);
		}
		console = new Console(dir);
		return String.join("\n", console.start());
	}

	/** Runs console lines and returns everything printed meanwhile, one string. */
	String run(String... lines) {
		List<String> out = new ArrayList<>();
		for (String line : lines) out.addAll(console.run(line));
		return String.join("\n", out);
	}

	/** Starts a server where Steve joins (with the given join options) and creates portals p1..pn, ten blocks apart. */
	static ConsoleServer steve(Path dir, String join, int portals) {
		ConsoleServer server = start(dir);
		server.run("join Steve " + join);
		for (int i = 1; i <= portals; i++) server.run("tp Steve world " + i * 10 + " 64 0", "Steve /vportal create p" + i);
		return server;
	}

	/** Stops and starts again in the same folder; returns what both printed. */
	String restart() {
		return String.join("\n", console.stop()) + "\n" + boot();
	}

	/** The plug-in's data folder. */
	Path data(String file) { return dir.resolve("plugins/VystormPortals").resolve(file); }

	/** Changes config.yml lines (key: value at any depth, matched by the exact old line) and reloads. */
	String config(String oldLine, String newLine) {
		try {
			Path config = data("config.yml");
			String text = Files.readString(config);
			if (!text.contains(oldLine)) throw new IllegalArgumentException("config.yml has no line " + oldLine);
			Files.writeString(config, text.replace(oldLine, newLine));
		} catch (IOException failure) {
			throw new UncheckedIOException(failure);
		}
		return run("reload");
	}

	@Override public void close() { console.stop(); }
}
