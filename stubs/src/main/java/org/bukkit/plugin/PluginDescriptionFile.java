// Stand-in of Paper/Bukkit for the console server: what plugin.yml says.
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PluginDescriptionFile {
    private final Map<?, ?> yaml;

    /**
     * Nothing is checked, so a missing name or main reads as null where Bukkit throws
     * InvalidDescriptionException, and spaces in the name stay where Bukkit makes them
     * underscores.
     */
    public PluginDescriptionFile(Map<?, ?> yaml) { this.yaml = yaml; }
    private String text(String key) { Object v = yaml.get(key); return v == null ? null : String.valueOf(v); }
    private List<String> list(String key) {
        Object v = yaml.get(key);
        return v instanceof List<?> l ? l.stream().map(String::valueOf).toList() : v == null ? List.of() : List.of(String.valueOf(v));
    }
    public String getName() { return text("name"); }
    public String getMain() { return text("main"); }
    public String getVersion() { return text("version"); }
    public String getFullName() { return getName() + " v" + getVersion(); }
    public List<String> getDepend() { return list("depend"); }
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (yaml.get("commands") instanceof Map<?, ?> m)
            m.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> c ? (Map<String, Object>) c : new LinkedHashMap<>()));
        return out;
    }
    /** The permissions section of plugin.yml as read (name: {default, children, description}). */
    public Map<?, ?> getPermissionsYaml() { return yaml.get("permissions") instanceof Map<?, ?> m ? m : Map.of(); }
}
