// Stand-in of Paper/Bukkit for the console server: a plug-in loaded from a jar (data folder plugins/<name>/, config.yml with the jar's defaults).
package org.bukkit.plugin.java;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.server.StandLogger;
import standin.server.StandPlugins;

public abstract class JavaPlugin implements Plugin {
    private final PluginDescriptionFile description;
    private final File dataFolder, file;
    private final Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    protected JavaPlugin() {
        StandPlugins.Pending p = StandPlugins.takePending();
        description = p.description();
        dataFolder = p.dataFolder();
        file = p.jar();
        logger = StandLogger.of(description.getName());
    }

    @Override public String getName() { return description.getName(); }
    @Override public PluginDescriptionFile getDescription() { return description; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    @Override public Server getServer() { return Bukkit.getServer(); }
    @Override public boolean isEnabled() { return enabled; }
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }
    @Override public void onLoad() {}
    @Override public void onEnable() {}
    @Override public void onDisable() {}

    @Override public InputStream getResource(String name) {
        try (JarFile jar = new JarFile(file)) {
            ZipEntry entry = jar.getEntry(name);
            if (entry == null) return null;
            try (InputStream in = jar.getInputStream(entry)) { return new ByteArrayInputStream(in.readAllBytes()); }
        } catch (IOException e) { return null; }
    }
    public void saveResource(String path, boolean replace) {
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + file);
            // An existing file is kept silently, where Bukkit logs a warning that it already
            // exists.
            if (out.exists() && !replace) return;
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) { logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e); }
    }
    private File configFile() { return new File(dataFolder, "config.yml"); }
    @Override public FileConfiguration getConfig() { if (config == null) reloadConfig(); return config; }
    @Override public void reloadConfig() {
        YamlConfiguration fresh = YamlConfiguration.loadConfiguration(configFile());
        try (InputStream in = getResource("config.yml")) {
            if (in != null) fresh.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (IOException ignored) {}
        config = fresh;
    }
    @Override public void saveDefaultConfig() { if (!configFile().exists()) saveResource("config.yml", false); }
    @Override public String toString() { return description.getFullName(); }
}
