package at.pelnolin.vystormportals;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Personal portal energy.
 *
 * <p>The balance recharges with elapsed time, measured from the stored timestamp, so a restart
 * does not refill it.</p>
 */
final class PortalEnergy {
    record Rules(boolean enabled, double max, double perMinute, double base, double per100Blocks, double otherWorld) {
        static Rules read(final ConfigurationSection config) {
            // The maximum is never below 1.
            final double max = Math.max(1D, config.getDouble("travel-gates.energy.max", 100D));

            return new Rules(
                config.getBoolean("travel-gates.energy.enabled", false),
                max,
                Math.max(0D, config.getDouble("travel-gates.energy.recharge-per-minute", 5D)),
                Math.max(0D, config.getDouble("travel-gates.energy.base-cost", 5D)),
                Math.max(0D, config.getDouble("travel-gates.energy.cost-per-100-blocks", 1D)),
                Math.max(0D, config.getDouble("travel-gates.energy.other-world-cost", 25D)));
        }

        /** Cost in energy units, rounded up and capped at {@code max}; a negative distance means another world. */
        double cost(final double distance) {
            // Example: base 5, 1 per 100 blocks and 250 blocks give 7.5, rounded up to 8. Another
            // world costs 5 + 25 = 30.
            final double raw = base + (distance < 0 ? otherWorld : per100Blocks * distance / 100D);

            // The cap means a full balance always pays for any trip.
            return Math.min(max, Math.ceil(raw));
        }

        double recharge(final double value, final long millis) {
            // A negative elapsed time counts as none. Example: 5 per minute over 90 s adds 7.5.
            return Math.min(max, value + perMinute * Math.max(0L, millis) / 60_000D);
        }

        /** Seconds until {@code value} reaches {@code needed}, or -1 if it never will because recharging is off. */
        long secondsUntil(final double value, final double needed) {
            if (value >= needed) { return 0L; }
            if (perMinute <= 0D) { return -1L; }

            // Example: from 2 to 9 at 5 per minute takes 7 / 5 * 60 = 84 s.
            return (long) Math.ceil((needed - value) / perMinute * 60D);
        }
    }

    private record Saved(double value, long at) {}

    private final Path file;
    private final Map<UUID, Saved> saved = new HashMap<>();
    private Rules rules;
    private boolean dirty;
    private final AtomicFilesInterface files;

    PortalEnergy(final Path file, final Rules rules, final AtomicFilesInterface files) {
        this.files = files; this.file = file;
        this.rules = rules;
        // Without a file, every player starts full.
        if (!Files.isRegularFile(file)) { return; }

        final ConfigurationSection all = YamlCheck.loadData(file, Logger.getLogger("VystormPortals"))
            .getConfigurationSection("energy");
        if (all == null) { return; }

        for (final String key : all.getKeys(false)) {
            try {
                // A missing value reads as 0, and a missing time reads as 0, which is long ago, so
                // the balance recharges.
                saved.put(UUID.fromString(key), new Saved(all.getDouble(key + ".value"), all.getLong(key + ".at")));
            } catch (final IllegalArgumentException ignored) {
                // Keys that are not player ids are skipped.
            }
        }
    }

    Rules rules() { return rules; }

    /**
     * New rules apply to stored balances on their next read, including a lower maximum.
     */
    void rules(final Rules next) { this.rules = next; }

    double current(final UUID player, final long now) {
        final Saved s = saved.get(player);

        // A player with no entry has a full balance.
        return s == null ? rules.max() : rules.recharge(s.value(), now - s.at());
    }

    /** Takes the amount if enough energy is available. */
    boolean take(final UUID player, final double amount, final long now) throws IOException {
        final double value = current(player, now);
        // Floating point must not block an 8.999999999999 against exactly 9 requirement.
        if (value + 1e-9 < amount) { return false; }

        // The recharged value is stored with the current time, so elapsed time is counted only
        // once.
        saved.put(player, new Saved(value - amount, now));
        dirty = true;
        return true;
    }

    /**
     * Credits one amount and charges another in one step; fails without change when the balance
     * plus the credit does not cover the price.
     */
    boolean replace(final UUID player, final double credit, final double price, final long now) {
        // Nothing to do, and the data is not marked as changed.
        if (credit == 0D && price == 0D) { return true; }

        // The credit is capped at the maximum before the price is compared, so any credit above
        // the maximum is lost.
        final double available = Math.min(rules.max(), current(player, now) + credit);
        if (available + 1e-9 < price) { return false; }

        saved.put(player, new Saved(available - price, now));
        dirty = true;
        return true;
    }

    /** Gives energy back, capped at the maximum. */
    void refund(final UUID player, final double amount, final long now) throws IOException {
        saved.put(player, new Saved(Math.min(rules.max(), current(player, now) + amount), now));
        dirty = true;
    }

    void flush(final long now) throws IOException {
        if (!dirty) { return; }

        // Cleared before saving so a change made during the save is not lost.
        dirty = false;
        try {
            save(now);
        } catch (final IOException failure) {
            // A failed save leaves the data marked as unsaved.
            dirty = true;
            throw failure;
        }
    }

    boolean dirty() { return dirty; }

    int stored() { return saved.size(); }

    private void save(final long now) throws IOException {
        // Players recharged to full are dropped; a missing entry reads as full.
        saved.entrySet().removeIf(e -> rules.recharge(e.getValue().value(), now - e.getValue().at()) >= rules.max());
        final YamlConfiguration data = new YamlConfiguration();
        saved.forEach((id, s) -> {
            data.set("energy." + id + ".value", s.value());
            data.set("energy." + id + ".at", s.at());
        });
        Files.createDirectories(file.getParent());
        files.write(file, data);
    }
}
