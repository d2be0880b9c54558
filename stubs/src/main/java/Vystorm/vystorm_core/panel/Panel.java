// Replacement of Vystorm Core for the console server: one rendered panel page (title, body, footer buttons).
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.List;

public final class Panel {
    public enum Size { MEDIUM, LARGE }

    final String title;
    String subtitle;
    Ui.Icon icon;
    Size size = Size.MEDIUM;
    final List<Ui.Node<?>> body = new ArrayList<>(), footer = new ArrayList<>();

    private Panel(String title) { this.title = title; }

    public static Panel page(String title) { return new Panel(title); }

    public Panel subtitle(String text) {
        subtitle = text;
        return this;
    }

    public Panel icon(Ui.Icon icon) {
        this.icon = icon;
        return this;
    }

    public Panel size(Size size) {
        this.size = size;
        return this;
    }

    public Panel child(Ui.Node<?> node) {
        body.add(node);
        return this;
    }

    public Panel footer(Ui.Node<?> node) {
        footer.add(node);
        return this;
    }

    /** The control with this id, depth first, footer last; null when none. */
    Ui.Node<?> find(String id) {
        for (List<Ui.Node<?>> part : List.of(body, footer))
            for (Ui.Node<?> node : part) {
                Ui.Node<?> found = node.find(id);
                if (found != null) return found;
            }
        return null;
    }

    /** The tree, one node per line, children indented by two spaces. */
    List<String> lines() {
        List<String> out = new ArrayList<>();
        out.add(title + (subtitle == null ? "" : " - " + subtitle) + (icon == null ? "" : " " + icon));
        for (Ui.Node<?> node : body) node.print(out, "  ");
        if (!footer.isEmpty()) {
            out.add("  footer");
            for (Ui.Node<?> node : footer) node.print(out, "    ");
        }
        return out;
    }
}
