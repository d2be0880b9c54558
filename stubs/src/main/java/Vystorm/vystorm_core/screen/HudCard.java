// Replacement of Vystorm Core for the console server: a small on-screen card (icon, title, value, bar, detail).
package Vystorm.vystorm_core.screen;

import java.util.Locale;
import org.bukkit.Material;

public record HudCard(Material icon, String title, String value, double progress, String detail, Accent accent) {
    public enum Accent { WHITE, PURPLE }

    /** progress runs from 0 to 1. */
    public static HudCard of(Material icon, String title, String value, double progress, String detail) {
        return new HudCard(icon, title, value, progress, detail, Accent.WHITE);
    }

    public HudCard withAccent(Accent accent) { return new HudCard(icon, title, value, progress, detail, accent); }

    /** One line: title value [bar] detail. */
    public String line() {
        double p = Double.isFinite(progress) ? Math.clamp(progress, 0.0, 1.0) : 0.0;
        int filled = (int) Math.round(p * 10);
        return String.format(Locale.ROOT, "%s %s [%s%s] %s", title, value, "#".repeat(filled), "-".repeat(10 - filled),
                detail == null ? "" : detail).strip();
    }
}
