package at.pelnolin.vystormportals;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingInfo;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingSource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.bukkit.plugin.Plugin;

/**
 * Portals' two rankings: travels and built portals.
 *
 * <p>Each ranking is gated by its own flag, and a ranking that is off is removed, not left blank.
 *
 * <p>Travels comes off the shared {@link PlayerCounts}.
 */
final class PortalsRankings {

    static final String TRAVELS = "travels";

    static final String BUILT = "built";

    private PortalsRankings() {
    }

    /**
     * Register what is on and remove what is off.
     */
    static void apply(Plugin owner, PlaceholderInterface registry, boolean travelsOn, boolean builtOn,
                      PlayerCounts counts, Supplier<Map<String, Portal>> portals, Function<UUID, String> names,
                      UnaryOperator<String> ref) {
        // With both off, rankings are only removed from an existing namespace. Using namespace()
        // instead of register() avoids creating one just to empty it.
        if (!travelsOn && !builtOn) {
            registry.namespace(PortalsPlaceholders.NAMESPACE).ifPresent(ns -> {
                ns.removeRanking(TRAVELS);
                ns.removeRanking(BUILT);
            });
            return;
        }
        // At least one ranking is on here, so the namespace is obtained through register().
        PlaceholderNamespace ns = registry.register(owner, PortalsPlaceholders.NAMESPACE);

        if (travelsOn) {
            // The row list is built on each request, up to n rows, from the shared counts.
            ns.ranking(TRAVELS,
                    RankingInfo.of(ref.apply("rankings.travels.label"), ref.apply("rankings.travels.description")),
                    n -> counts.topTravels(n).stream()
                            .map(e -> new RankingSource.Row(e.getKey(), name(e.getValue().name), e.getValue().travels))
                            .toList());
        } else {
            ns.removeRanking(TRAVELS);
        }

        if (builtOn) {
            ns.ranking(BUILT,
                    RankingInfo.of(ref.apply("rankings.built.label"), ref.apply("rankings.built.description")),
                    n -> built(portals.get(), names, n));
        } else {
            ns.removeRanking(BUILT);
        }
    }

    /** Portals per owner, counted on the read so there is no stored counter to drift out of sync with reality. */
    static List<RankingSource.Row> built(Map<String, Portal> portals, Function<UUID, String> names, int n) {
        // Insertion order is first-seen owner order. List.sort is stable, so owners with equal
        // counts keep that order.
        Map<UUID, Integer> owned = new LinkedHashMap<>();
        // For example, two portals owned by A and one by B give A=2 and B=1.
        for (Portal portal : portals.values()) owned.merge(portal.owner(), 1, Integer::sum);
        List<RankingSource.Row> rows = new ArrayList<>(owned.size());
        owned.forEach((player, count) -> rows.add(new RankingSource.Row(player, name(names.apply(player)), count)));
        // Highest count first.
        rows.sort(Comparator.comparingDouble(RankingSource.Row::value).reversed());
        // With 5 owners and n=3, the top 3 are returned as a view of the sorted list. When n is at
        // least the size, the whole list is returned.
        return rows.size() > n ? rows.subList(0, n) : rows;
    }

    private static String name(String known) {
        // A null or blank name shows as "?" so a row never has an empty label.
        return known == null || known.isBlank() ? "?" : known;
    }
}
