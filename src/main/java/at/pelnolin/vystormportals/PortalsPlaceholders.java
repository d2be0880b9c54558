package at.pelnolin.vystormportals;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderValue;
import Vystorm.vystorm_core.lang.Lang;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Registers Portals under its own namespace ({@code portals}). Every value is computed when it is read.
 *
 * Separate from {@code PortalsRankings}: placeholders describe one player or the server, rankings list the top players.
 */
final class PortalsPlaceholders {

    /** The namespace. */
    static final String NAMESPACE = "portals";

    /** Every placeholder key. */
    static final List<String> KEYS = List.of("energy", "energy_max", "energy_percent", "energy_full_in", "energy_enabled",
            "homes_count", "homes_max", "warps_count", "portals_owned", "portals_total", "portal_open");

    /**
     * Holds only static members and is never instantiated.
     */
    private PortalsPlaceholders() {
    }

    /** Everything the placeholders read. */
    interface Source {
        boolean gatesOn();

        boolean energyOn();

        boolean homesOn();

        boolean warpsOn();

        boolean manualOn();

        /** A player's stored energy. */
        double energy(UUID player);

        /** The server-wide maximum. */
        double energyMax();

        /** Seconds until full; zero or less when there is nothing to show. */
        long secondsUntilFull(UUID player);

        /** A player's own home count. */
        int homes(UUID player);

        /** The home allowance for an online player. */
        int maxHomes(Player player);

        /** The server-wide warp count. */
        int warps();

        /** Every portal, by key. */
        Map<String, Portal> portals();

        /** Whether a portal is currently open. */
        boolean open(Portal portal);
    }

    /**
     * Register the namespace. Each placeholder's description is looked up in {@code lang} when one is given.
     */
    static PlaceholderNamespace register(PlaceholderInterface placeholders, Plugin owner, Lang lang, Source s) {
        PlaceholderNamespace ns = placeholders.register(owner, NAMESPACE);

        // Energy is floored to a whole number, so 12.9 shows as 12. Every energy value is empty
        // while gates or energy are off.
        add(ns, lang, PlaceholderValue.viewer("energy",
                p -> !energy(s) ? "" : Long.valueOf((long) Math.floor(s.energy(p.getUniqueId())))));
        add(ns, lang, PlaceholderValue.global("energy_max", () -> !energy(s) ? "" : Long.valueOf((long) s.energyMax())));
        // The divisor is at least 1, so a zero maximum cannot divide by zero. For example, energy
        // 45 with a maximum of 60 rounds to 75.
        add(ns, lang, PlaceholderValue.viewer("energy_percent", p -> !energy(s) ? ""
                : Long.valueOf(Math.round(s.energy(p.getUniqueId()) * 100.0 / Math.max(1.0, s.energyMax())))));
        add(ns, lang, PlaceholderValue.viewer("energy_full_in", p -> {
            if (!energy(s)) return "";
            long seconds = s.secondsUntilFull(p.getUniqueId());
            // Zero or less means nothing to count down, so the value is empty instead of a zero
            // time.
            return seconds <= 0 ? "" : TravelGates.time(seconds);
        }));
        // Returns a Boolean even when off, so this one is never empty.
        add(ns, lang, PlaceholderValue.global("energy_enabled", () -> energy(s)));

        add(ns, lang, PlaceholderValue.viewer("homes_count",
                p -> s.gatesOn() && s.homesOn() ? Integer.valueOf(s.homes(p.getUniqueId())) : ""));
        add(ns, lang, PlaceholderValue.player("homes_max",
                p -> s.gatesOn() && s.homesOn() ? Integer.valueOf(s.maxHomes(p)) : ""));
        add(ns, lang, PlaceholderValue.global("warps_count",
                () -> s.gatesOn() && s.warpsOn() ? Integer.valueOf(s.warps()) : ""));

        // Derived on the read, so no stored counters exist to drift out of sync with reality.
        add(ns, lang, PlaceholderValue.viewer("portals_owned",
                p -> !s.manualOn() ? "" : Long.valueOf(
                        s.portals().values().stream().filter(portal -> portal.owner().equals(p.getUniqueId())).count())));
        add(ns, lang, PlaceholderValue.global("portals_total",
                () -> !s.manualOn() ? "" : Integer.valueOf(s.portals().size())).asyncSafe());

        // Takes a portal name as its argument; without one there is no value.
        add(ns, lang, PlaceholderValue.of("portal_open", context -> {
            String id = context.rest(0);
            if (id == null || id.isBlank()) return null;
            if (!s.manualOn()) return "";
            // Lookup uses the lower-cased argument with Locale.ROOT, so the name matches
            // regardless of case and of the server locale. Portal keys must therefore be stored
            // lower-case.
            Portal portal = s.portals().get(id.toLowerCase(Locale.ROOT));
            return portal == null ? null : Boolean.valueOf(s.open(portal));
        }).arguments("<portal>"));

        return ns;
    }

    /**
     * Offers the rankings when the core supports them; a failure to do so is logged and otherwise ignored.
     */
    static void rankings(PlaceholderInterface placeholders, Plugin owner, boolean coreHasRankings, boolean rankingsOn,
            boolean manualOn, PlayerCounts counts, Supplier<Map<String, Portal>> portals, Function<UUID, String> names, Lang lang,
            Logger logger) {
        // Returns silently when the core has no rankings or a registry or counts is missing.
        if (!coreHasRankings || placeholders == null || counts == null) return;
        // LinkageError is caught too, so a core lacking the ranking classes or methods at runtime
        // leaves a warning instead of failing startup.
        try {
            // Travels needs only rankingsOn. Built also needs manual portals. Without lang the raw
            // key is used as the text.
            PortalsRankings.apply(owner, placeholders, rankingsOn, rankingsOn && manualOn, counts, portals, names,
                    key -> lang == null ? key : lang.ref(key));
        } catch (RuntimeException | LinkageError refused) {
            // The logger may be null, and then the failure is silent.
            if (logger != null) logger.warning("Rankings not offered: " + refused);
        }
    }

    private static boolean energy(Source s) {
        // Every energy placeholder is gated on both switches.
        return s.gatesOn() && s.energyOn();
    }

    private static void add(PlaceholderNamespace ns, Lang lang, PlaceholderValue value) {
        // The description key is "placeholder." plus the placeholder key, for example
        // "placeholder.energy_max".
        ns.add(lang == null ? value : value.description(lang.ref("placeholder." + value.key())));
    }
}
