/*
 * Keeps a weekly opening window per portal in memory, loaded from a YAML file at construction and
 * rewritten whole on every change. A Schedule holds a seven-bit weekday mask and open and close
 * minutes of the day; close at or before open wraps past midnight, and equal times mean all day. A
 * portal with no schedule counts as open. Static helpers format and parse HH:MM clocks and
 * readable durations, and convert between the file's day strings and the mask.
 */
package at.pelnolin.vystormportals;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/** Opening hours per portal, stored in a YAML file. */
final class PortalHours {
    record Schedule(int days, int open, int close) {
        static final Schedule DEFAULT = new Schedule(127, 480, 1320);

        /**
         * Masks to seven days and wraps minutes into 0..1439, so -60 becomes 1380 and 1440 becomes
         * 0.
         */
        Schedule {
            days &= 127;
            open = Math.floorMod(open, 1440);
            close = Math.floorMod(close, 1440);
        }

        boolean day(LocalDate date) {
            // getValue runs 1 (Monday) to 7 (Sunday), so bit 0 is Monday.
            return ((days >> (date.getDayOfWeek().getValue() - 1)) & 1) == 1;
        }

        boolean openAt(LocalDateTime time) {
            int minute = time.getHour() * 60 + time.getMinute();
            LocalDate date = time.toLocalDate();
            if (open == close) return day(date);
            if (open < close) return day(date) && minute >= open && minute < close;
            // Overnight window: with open 1320 and close 120, 01:00 Tuesday is open if Monday's
            // bit is set, because the window began the previous day; && binds tighter than ||.
            return day(date) && minute >= open || day(date.minusDays(1)) && minute < close;
        }

        Optional<Duration> untilChange(LocalDateTime now) {
            boolean state = openAt(now);
            LocalDateTime base = now.withSecond(0).withNano(0);
            List<LocalDateTime> edges = new ArrayList<>();
            // Candidate edges over nine days are open, close and midnight, since a day-mask change
            // flips the state at midnight; the first later edge whose state differs wins. An empty
            // result means the state never changes, as with a zero mask.
            for (int d = 0; d <= 8; d++) {
                LocalDate date = base.toLocalDate().plusDays(d);
                edges.add(date.atStartOfDay().plusMinutes(open));
                edges.add(date.atStartOfDay().plusMinutes(close));
                edges.add(date.atStartOfDay());
            }
            return edges.stream().filter(edge -> edge.isAfter(now)).sorted()
                    .filter(edge -> openAt(edge) != state).findFirst()
                    .map(edge -> Duration.between(now, edge));
        }

        Schedule toggleDay(int index) {
            // Index 0 is Monday; flips that day on or off.
            return new Schedule(days ^ (1 << index), open, close);
        }

        Schedule open(int minute) {
            return new Schedule(days, minute, close);
        }

        Schedule close(int minute) {
            return new Schedule(days, open, minute);
        }
    }

    static String clock(int minute) {
        // 90 gives "01:30".
        return String.format(Locale.ROOT, "%02d:%02d", minute / 60, minute % 60);
    }

    static int parseClock(String text, int fallback) {
        try {
            // "7" parses to 420 and "7:30:15" to 450; "24:00", non-numbers and null all give the
            // fallback.
            String[] parts = text.strip().split(":");
            int hour = Integer.parseInt(parts[0]);
            int minute = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            return hour < 0 || hour > 23 || minute < 0 || minute > 59 ? fallback : hour * 60 + minute;
        } catch (RuntimeException invalid) {
            return fallback;
        }
    }

    static String duration(Duration d) {
        // Rounds up to whole minutes, at least one: 61 s gives 2 min, 1500 minutes "1 d 1 h", 75
        // minutes "1 h 15 min".
        long minutes = Math.max(1, (d.getSeconds() + 59) / 60);
        if (minutes >= 1440) return (minutes / 1440) + " d " + ((minutes % 1440) / 60) + " h";
        if (minutes >= 60) return (minutes / 60) + " h " + String.format(Locale.ROOT, "%02d", minutes % 60)
                + " min";
        return minutes + " min";
    }

    private final Path file;
    private final AtomicFilesInterface files;
    /**
     * Sorted keys make the written file list portals in id order.
     */
    private final Map<String, Schedule> hours = new TreeMap<>();

    PortalHours(Path file, AtomicFilesInterface files) {
        this.files = files;
        this.file = file;
        hours.putAll(load(file));
    }

    Optional<Schedule> of(String portal) {
        return Optional.ofNullable(hours.get(portal));
    }

    boolean openAt(String portal, LocalDateTime time) {
        Schedule schedule = hours.get(portal);
        return schedule == null || schedule.openAt(time);
    }

    void set(String portal, Schedule schedule) throws IOException {
        // A null schedule removes the portal, making it always open.
        if (schedule == null) hours.remove(portal);
        else hours.put(portal, schedule);
        write(files, file, hours);
    }

    void retain(Set<String> portals) {
        // retainAll reports a change only when entries were dropped, so the file is rewritten only
        // then.
        if (hours.keySet().retainAll(portals))
            try {
                write(files, file, hours);
            } catch (IOException ignored) {
            }
    }

    static Map<String, Schedule> load(Path file) {
        Map<String, Schedule> out = new TreeMap<>();
        if (file == null || !Files.exists(file)) return out;
        var all = YamlCheck.loadData(file, Logger.getLogger("VystormPortals"))
                .getConfigurationSection("hours");
        if (all != null) for (String id : all.getKeys(false)) {
            var s = all.getConfigurationSection(id);
            // Entries whose id breaks the pattern or that are not sections are skipped.
            if (s != null && id.matches("[a-z0-9_-]{1,40}")) {
                String days = s.getString("days", "1111111");
                int mask = 0;
                // Character i sets bit i; anything but '1' means closed, and characters past the
                // seventh are ignored.
                for (int i = 0; i < Math.min(7, days.length()); i++)
                    if (days.charAt(i) == '1') mask |= 1 << i;
                out.put(id, new Schedule(mask, parseClock(s.getString("open", "08:00"), 480),
                        parseClock(s.getString("close", "22:00"), 1320)));
            }
        }
        return out;
    }

    static void write(AtomicFilesInterface files, Path file,
            Map<String, Schedule> hours) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of(
                "Portal opening hours (portal menu -> Opening hours). days: Monday..Sunday, 1 = open.",
                "A window whose close time is not after its open time runs past midnight; open = close means the whole day."));
        yaml.createSection("hours");
        hours.forEach((id, s) -> {
            StringBuilder days = new StringBuilder();
            // Writes the mask back as the same Monday-first digit string that load reads.
            for (int i = 0; i < 7; i++) days.append(((s.days() >> i) & 1) == 1 ? '1' : '0');
            yaml.set("hours." + id + ".days", days.toString());
            yaml.set("hours." + id + ".open", clock(s.open()));
            yaml.set("hours." + id + ".close", clock(s.close()));
        });
        Files.createDirectories(file.getParent());
        files.write(file, yaml);
    }
}
