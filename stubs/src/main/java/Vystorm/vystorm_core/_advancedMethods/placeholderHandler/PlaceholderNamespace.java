// Replacement of Vystorm Core for the console server: a plug-in's placeholders (%ns_key%) and rankings (ns:id).
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.plugin.Plugin;

public final class PlaceholderNamespace {
    private final Plugin owner;
    private final String name;
    private final Map<String, PlaceholderValue> values = new ConcurrentHashMap<>();
    private final Map<String, Ranking> rankings = new ConcurrentHashMap<>();

    public record Ranking(String id, RankingInfo info, RankingSource source) {}

    PlaceholderNamespace(Plugin owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    public Plugin owner() { return owner; }

    public String name() { return name; }

    /** Adds or replaces the value with the same key. */
    public void add(PlaceholderValue value) { values.put(value.key(), value); }

    public void ranking(String id, RankingInfo info, RankingSource source) { rankings.put(id, new Ranking(id, info, source)); }

    public void removeRanking(String id) { rankings.remove(id); }

    public Map<String, PlaceholderValue> values() { return values; }

    public Map<String, Ranking> rankings() { return rankings; }
}
