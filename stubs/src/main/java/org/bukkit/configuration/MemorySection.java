// Stand-in of Paper/Bukkit for the console server: sections kept in memory (ordered maps), with defaults looked up by full path.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each section keeps its own entries in an insertion-ordered map, and each dotted path is walked
 * one segment at a time through nested sections. The separator is always '.' here, whereas Bukkit
 * reads it from the root configuration's options.
 */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String name, fullPath;

    protected MemorySection() { root = this; name = ""; fullPath = ""; }
    protected MemorySection(MemorySection parent, String name) {
        this.root = parent.root; this.name = name;
        this.fullPath = parent.fullPath.isEmpty() ? name : parent.fullPath + "." + name;
    }

    /** The root's defaults (the jar's config.yml for a plug-in's config); null when none. */
    protected ConfigurationSection rootDefaults() { return root == this ? null : root.rootDefaults(); }
    private String full(String path) { return fullPath.isEmpty() ? path : fullPath + "." + path; }
    private Object defaultValue(String path) {
        ConfigurationSection d = root.rootDefaults();
        return d == null ? null : d.get(full(path), null);
    }

    @Override public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(getValues(deep).keySet()); }
    @Override public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        collect(out, "", deep);
        return out;
    }
    private void collect(Map<String, Object> out, String prefix, boolean deep) {
        map.forEach((k, v) -> {
            out.put(prefix + k, v);
            if (deep && v instanceof MemorySection s) s.collect(out, prefix + k + ".", true);
        });
    }
    @Override public boolean isSet(String path) { return get(path, null) != null; }
    @Override public String getName() { return name; }

    @Override public Object get(String path) { return get(path, defaultValue(path)); }
    @Override public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        int dot = path.indexOf('.');
        if (dot < 0) { Object v = map.get(path); return v != null ? v : def; }
        return map.get(path.substring(0, dot)) instanceof MemorySection s ? s.get(path.substring(dot + 1), def) : def;
    }
    /**
     * A Map value becomes a nested section through createSection, whereas Bukkit's set stores a
     * Map value unchanged and getConfigurationSection then returns null for it.
     */
    @Override public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            MemorySection child = map.get(head) instanceof MemorySection s ? s : null;
            if (child == null) {
                if (value == null) return;
                child = (MemorySection) createSection(head);
            }
            child.set(path.substring(dot + 1), value);
        } else if (value == null) map.remove(path);
        else if (value instanceof Map<?, ?> m) createSection(path, m);
        else map.put(path, value);
    }
    @Override public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            MemorySection child = map.get(head) instanceof MemorySection s ? s : (MemorySection) createSection(head);
            return child.createSection(path.substring(dot + 1));
        }
        MemorySection s = new MemorySection(this, path);
        map.put(path, s);
        return s;
    }
    @Override public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection s = createSection(path);
        values.forEach((k, v) -> { if (v instanceof Map<?, ?> m) s.createSection(String.valueOf(k), m); else s.set(String.valueOf(k), v); });
        return s;
    }
    @Override public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path, null);
        if (v != null) return v instanceof ConfigurationSection s ? s : null;
        return defaultValue(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override public String getString(String path) { Object d = defaultValue(path); return getString(path, d == null ? null : d.toString()); }
    @Override public String getString(String path, String def) { Object v = get(path, def); return v != null ? v.toString() : def; }
    @Override public boolean isString(String path) { return get(path) instanceof String; }
    @Override public int getInt(String path) { return getInt(path, defaultValue(path) instanceof Number n ? n.intValue() : 0); }
    @Override public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    @Override public boolean isInt(String path) { return get(path) instanceof Integer; }
    @Override public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }
    @Override public double getDouble(String path) { return getDouble(path, defaultValue(path) instanceof Number n ? n.doubleValue() : 0); }
    @Override public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }
    @Override public long getLong(String path) { return getLong(path, defaultValue(path) instanceof Number n ? n.longValue() : 0); }
    @Override public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }
    @Override public List<?> getList(String path) { return getList(path, defaultValue(path) instanceof List<?> l ? l : null); }
    @Override public List<?> getList(String path, List<?> def) { return get(path, def) instanceof List<?> l ? l : def; }
    @Override public boolean isList(String path) { return get(path) instanceof List; }
    @Override public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) for (Object o : list) if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        return out;
    }
    /**
     * Character elements are skipped here, whereas Bukkit adds their char code to the list.
     */
    @Override public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) for (Object o : list) {
            if (o instanceof Number n) out.add(n.intValue());
            else if (o instanceof String s) try { out.add(Integer.valueOf(s.trim())); } catch (NumberFormatException ignored) {}
        }
        return out;
    }
    @Override public String toString() { return "MemorySection[path='" + fullPath + "']"; }
}
