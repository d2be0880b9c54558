// Stand-in of Paper/Bukkit for the console server: a section of keys and values, addressed by dotted paths.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    Map<String, Object> getValues(boolean deep);
    boolean isSet(String path);
    String getName();
    Object get(String path);
    Object get(String path, Object def);
    void set(String path, Object value);
    ConfigurationSection createSection(String path);
    ConfigurationSection createSection(String path, Map<?, ?> values);
    ConfigurationSection getConfigurationSection(String path);
    String getString(String path);
    String getString(String path, String def);
    boolean isString(String path);
    int getInt(String path);
    int getInt(String path, int def);
    boolean isInt(String path);
    boolean getBoolean(String path, boolean def);
    double getDouble(String path);
    double getDouble(String path, double def);
    long getLong(String path);
    long getLong(String path, long def);
    List<?> getList(String path);
    List<?> getList(String path, List<?> def);
    boolean isList(String path);
    List<String> getStringList(String path);
    List<Integer> getIntegerList(String path);
}
