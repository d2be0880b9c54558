// Replacement of Vystorm Core for the console server: version, features and the running core's API.
package Vystorm.vystorm_core;

import java.util.Optional;
import java.util.Set;

public final class CoreApi {
    public static final String VERSION = "0.84.0";
    private static final Set<String> FEATURES = Set.of("area-flags", "placeholder-rankings", "panels", "dialogs",
            "player-menu", "hud", "event-stages", "atomic-files", "client-blocks", "client-biomes");
    private static volatile API api;

    private CoreApi() {}

    /** Whether this core is the given version or newer (numeric parts compared in order). */
    public static boolean atLeast(String version) {
        try {
            String[] have = VERSION.split("\\."), want = version.strip().split("\\.");
            for (int i = 0; i < Math.max(have.length, want.length); i++) {
                int h = i < have.length ? Integer.parseInt(have[i]) : 0;
                int w = i < want.length ? Integer.parseInt(want[i].replaceAll("\\D.*", "")) : 0;
                if (h != w) return h > w;
            }
            return true;
        } catch (RuntimeException unreadable) {
            return false;
        }
    }

    public static boolean has(String feature) { return FEATURES.contains(feature); }

    /** The API while the core plug-in is enabled. */
    public static Optional<API> api() { return Optional.ofNullable(api); }

    static void install(API running) { api = running; }
}
