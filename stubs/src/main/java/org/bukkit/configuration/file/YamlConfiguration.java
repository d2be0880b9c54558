// Stand-in of Paper/Bukkit for the console server: a configuration in YAML, read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() { return options; }

    /**
     * SafeConstructor leaves maps that carry Bukkit's '==' type key as plain sections, whereas
     * Bukkit's own constructor rebuilds them as ConfigurationSerializable objects such as item
     * stacks or locations.
     */
    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setIndicatorIndent(2);
        dump.setIndentWithIndicator(true);
        dump.setWidth(4096);
        LoaderOptions load = new LoaderOptions();
        load.setMaxAliasesForCollections(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }

    @Override public String saveToString() {
        StringBuilder out = new StringBuilder();
        for (String line : options.getHeader()) out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        if (!options.getHeader().isEmpty()) out.append('\n');
        Map<String, Object> values = plain(this);
        if (!values.isEmpty()) out.append(yaml().dump(values));
        return out.toString();
    }
    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        section.getValues(false).forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? plain(s) : v));
        return out;
    }

    /**
     * Comments in the text are discarded and the header is not read back from it, whereas Bukkit
     * keeps them when its parseComments option is on, as it is by default.
     */
    @Override public void loadFromString(String contents) throws InvalidConfigurationException {
        Object data;
        try { data = yaml().load(contents); }
        catch (YAMLException e) { throw new InvalidConfigurationException(e); }
        catch (ClassCastException e) { throw new InvalidConfigurationException("Top level is not a Map."); }
        map.clear();
        if (data == null) return;
        if (!(data instanceof Map<?, ?> m)) throw new InvalidConfigurationException("Top level is not a Map.");
        m.forEach((k, v) -> set(String.valueOf(k), v));
    }

    /**
     * Bukkit.getLogger() needs a server, so this falls back to a plain "Server" logger when none
     * is set.
     */
    private static Logger log() { return org.bukkit.Bukkit.getServer() != null ? org.bukkit.Bukkit.getLogger() : Logger.getLogger("Server"); }
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try { config.load(file); }
        catch (FileNotFoundException ignored) {}
        catch (IOException | InvalidConfigurationException e) { log().log(Level.SEVERE, "Cannot load " + file, e); }
        return config;
    }
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringBuilder text = new StringBuilder();
            char[] buf = new char[4096];
            for (int n; (n = reader.read(buf)) > 0; ) text.append(buf, 0, n);
            config.loadFromString(text.toString());
        } catch (IOException | InvalidConfigurationException e) { log().log(Level.SEVERE, "Cannot load configuration from stream", e); }
        return config;
    }
}
