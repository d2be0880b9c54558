// Replacement of Vystorm Core for the console server: the controls and layouts panels are built from.
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import org.bukkit.Material;

public final class Ui {
    private Ui() {}

    public enum TextStyle { NORMAL, MUTED }

    public record Icon(Material material) {
        @Override public String toString() { return "{" + material + "}"; }
    }

    @FunctionalInterface
    public interface Click { Result click(PanelAction action); }

    @FunctionalInterface
    public interface Change<V> { Result change(PanelAction action, V value); }

    public static ListView list(String id) { return new ListView().id(id); }

    public static Item listItem(String id, String title) { return new Item(id, title); }

    public static Icon item(Material material) { return new Icon(material); }

    public static Box col() { return new Box("col"); }

    public static Box row() { return new Box("row"); }

    public static Text heading(String text) { return new Text("heading", text); }

    public static Text badge(String text) { return new Text("badge", text); }

    public static Text text(String text) { return new Text("text", text); }

    public static Kv kv() { return new Kv(); }

    public static Button button(String id) { return new Button().id(id); }

    public static Toggle toggle(String id, String label) { return new Toggle(label).id(id); }

    public static NumberField number(String id, String label) { return new NumberField(label).id(id); }

    public static Input input(String id, String label) { return new Input(label).id(id); }

    public static Select select(String id, String label) { return new Select(label).id(id); }

    public static Section section(String title) { return new Section(title); }

    public static Tabs tabs(String id) { return new Tabs().id(id); }

    static String quote(String text) { return text == null ? "" : " \"" + text + "\""; }

    static String number(double value) {
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? Long.toString((long) value) : String.format(Locale.ROOT, "%s", value);
    }

    /** Every element of a panel; the setters return the element's own type. */
    public abstract static class Node<S extends Node<S>> {
        String id, tooltip;
        int grow;

        @SuppressWarnings("unchecked")
        final S self() { return (S) this; }

        public S id(String id) {
            this.id = id;
            return self();
        }

        public S grow(int share) {
            grow = share;
            return self();
        }

        public S tooltip(String text) {
            tooltip = text;
            return self();
        }

        Node<?> find(String wanted) { return wanted.equals(id) ? this : null; }

        /** This element's line (kind, id, label, value) and its children below it. */
        abstract void print(List<String> out, String indent);

        String name(String kind) { return kind + (id == null ? "" : " " + id); }
    }

    /** A node holding children. */
    abstract static class Container<S extends Container<S>> extends Node<S> {
        final List<Node<?>> children = new ArrayList<>();

        public S child(Node<?> node) {
            children.add(node);
            return self();
        }

        public S children(Node<?>... nodes) {
            children.addAll(List.of(nodes));
            return self();
        }

        /** A child sharing the container's id wins: the control is what gets pressed. */
        @Override Node<?> find(String wanted) {
            for (Node<?> child : children) {
                Node<?> found = child.find(wanted);
                if (found != null) return found;
            }
            return wanted.equals(id) ? this : null;
        }

        void printChildren(List<String> out, String indent) {
            for (Node<?> child : children) child.print(out, indent + "  ");
        }
    }

    public static final class Box extends Container<Box> {
        private final String kind;
        int gap;

        Box(String kind) { this.kind = kind; }

        public Box gap(int pixels) {
            gap = pixels;
            return this;
        }

        @Override void print(List<String> out, String indent) {
            out.add(indent + name(kind));
            printChildren(out, indent);
        }
    }

    public static final class Section extends Container<Section> {
        private final String title;
        boolean list;

        Section(String title) { this.title = title; }

        /** Lays the children out as list rows. */
        public Section list() {
            list = true;
            return this;
        }

        @Override void print(List<String> out, String indent) {
            out.add(indent + name("section") + quote(title));
            printChildren(out, indent);
        }
    }

    public static final class Tabs extends Node<Tabs> {
        private final Map<String, Node<?>> tabs = new LinkedHashMap<>();
        private final Map<String, String> labels = new LinkedHashMap<>();

        public Tabs tab(String id, String label, Node<?> content) {
            tabs.put(id, content);
            labels.put(id, label);
            return this;
        }

        @Override Node<?> find(String wanted) {
            if (wanted.equals(id)) return this;
            for (Node<?> content : tabs.values()) {
                Node<?> found = content.find(wanted);
                if (found != null) return found;
            }
            return null;
        }

        @Override void print(List<String> out, String indent) {
            out.add(indent + name("tabs"));
            tabs.forEach((tab, content) -> {
                out.add(indent + "  tab " + tab + quote(labels.get(tab)));
                content.print(out, indent + "    ");
            });
        }
    }

    public static final class Kv extends Node<Kv> {
        private final List<String[]> rows = new ArrayList<>();

        public Kv row(String key, Object value) {
            rows.add(new String[] {key, String.valueOf(value)});
            return this;
        }

        @Override void print(List<String> out, String indent) {
            out.add(indent + name("kv"));
            for (String[] row : rows) out.add(indent + "  " + row[0] + ": " + row[1]);
        }
    }

    public static final class Text extends Node<Text> {
        private final String kind, text;
        TextStyle style = TextStyle.NORMAL;

        Text(String kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        public Text style(TextStyle style) {
            this.style = style;
            return this;
        }

        @Override void print(List<String> out, String indent) {
            out.add(indent + name(kind) + quote(text) + (style == TextStyle.MUTED ? " [muted]" : ""));
        }
    }

    /** One row of a list: id, title, icon, subtitle and right-aligned text. */
    public static final class Item {
        final String id, title;
        Icon icon;
        String subtitle, right;

        Item(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public Item icon(Icon icon) {
            this.icon = icon;
            return this;
        }

        public Item subtitle(String text) {
            subtitle = text;
            return this;
        }

        public Item right(String text) {
            right = text;
            return this;
        }
    }

    public static final class ListView extends Node<ListView> {
        final List<Item> items = new ArrayList<>();
        String empty, selected;
        Change<Object> onSelect;

        public ListView empty(String text) {
            empty = text;
            return this;
        }

        public <R> ListView items(List<R> rows, Function<? super R, Item> item) {
            for (R row : rows) items.add(item.apply(row));
            return this;
        }

        public ListView selected(String id) {
            selected = id;
            return this;
        }

        /** The handler gets the chosen item's id. */
        public ListView onSelect(Change<Object> handler) {
            onSelect = handler;
            return this;
        }

        @Override void print(List<String> out, String indent) {
            out.add(indent + name("list"));
            if (items.isEmpty() && empty != null) out.add(indent + "  (empty)" + quote(empty));
            for (Item item : items) {
                out.add(indent + "  " + (item.id.equals(selected) ? "* " : "- ") + item.id + quote(item.title)
                        + (item.icon == null ? "" : " " + item.icon) + (item.subtitle == null ? "" : " - " + item.subtitle)
                        + (item.right == null ? "" : " | " + item.right));
            }
        }
    }

    public static final class Button extends Node<Button> {
        String label, confirmTitle, confirmText, navigate, argument, style;
        Icon icon;
        Click onClick;

        public Button label(String text) {
            label = text;
            return this;
        }

        public Button icon(Icon icon) {
            this.icon = icon;
            return this;
        }

        public Button ghost() { return style("ghost"); }

        public Button primary() { return style("primary"); }

        public Button danger() { return style("danger"); }

        private Button style(String style) {
            this.style = style;
            return this;
        }

        /** Asks title/text (yes or no) before the click handler runs. */
        public Button confirm(String title, String text) {
            confirmTitle = title;
            confirmText = text;
            return this;
        }

        public Button onClick(Click handler) {
            onClick = handler;
            return this;
        }

        /** Opens another panel of the same plug-in instead of a click handler. */
        public Button navigate(String panelId, String argument) {
            navigate = panelId;
            this.argument = argument;
            return this;
        }

        @Override void print(List<String> out, String indent) {
            out.add(indent + name("button") + quote(label) + (icon == null ? "" : " " + icon) + (style == null ? "" : " [" + style + "]")
                    + (confirmTitle == null ? "" : " [confirm]") + (navigate == null ? "" : " [-> " + navigate + "]"));
        }
    }

    public static final class Toggle extends Node<Toggle> {
        final String label;
        String description;
        boolean value;
        Change<Boolean> onChange;

        Toggle(String label) { this.label = label; }

        public Toggle description(String text) {
            description = text;
            return this;
        }

        public Toggle value(boolean on) {
            value = on;
            return this;
        }

        public Toggle onChange(Change<Boolean> handler) {
            onChange = handler;
            return this;
        }

        @Override void print(List<String> out, String indent) {
            out.add(indent + name("toggle") + quote(label) + " = " + (value ? "on" : "off") + (description == null ? "" : " - " + description));
        }
    }

    public static final class NumberField extends Node<NumberField> {
        final String label;
        double min = -Double.MAX_VALUE, max = Double.MAX_VALUE, step = 1, value;
        int decimals = 2;
        Change<Double> onChange;

        NumberField(String label) { this.label = label; }

        public NumberField range(double min, double max, double step) {
            this.min = min;
            this.max = max;
            this.step = step;
            return this;
        }

        public NumberField value(double value) {
            this.value = value;
            return this;
        }

        public NumberField decimals(int digits) {
            decimals = digits;
            return this;
        }

        /** The handler gets the entered number as a Double. */
        public NumberField onChange(Change<Double> handler) {
            onChange = handler;
            return this;
        }

        @Override void print(List<String> out, String indent) {
            out.add(indent + name("number") + quote(label) + " = " + number(value)
                    + (min == -Double.MAX_VALUE ? "" : " (" + number(min) + ".." + number(max) + " step " + number(step) + ")"));
        }
    }

    public static final class Input extends Node<Input> {
        final String label;
        String value = "", placeholder;
        int maxLength = 256;
        Change<String> onChange;

        Input(String label) { this.label = label; }

        public Input value(String text) {
            value = text == null ? "" : text;
            return this;
        }

        public Input maxLength(int max) {
            maxLength = max;
            return this;
        }

        public Input placeholder(String hint) {
            placeholder = hint;
            return this;
        }

        /** The handler gets the submitted text. */
        public Input onChange(Change<String> handler) {
            onChange = handler;
            return this;
        }

        @Override void print(List<String> out, String indent) {
            out.add(indent + name("input") + quote(label) + " = \"" + value + "\"" + (placeholder == null ? "" : " (" + placeholder + ")"));
        }
    }

    public static final class Select extends Node<Select> {
        final String label;
        final Map<String, String> options = new LinkedHashMap<>();
        String value;
        Change<String> onChange;

        Select(String label) { this.label = label; }

        public Select value(String selected) {
            value = selected;
            return this;
        }

        public Select option(String value, String label) {
            options.put(value, label);
            return this;
        }

        /** The handler gets the chosen option's value. */
        public Select onChange(Change<String> handler) {
            onChange = handler;
            return this;
        }

        @Override void print(List<String> out, String indent) {
            out.add(indent + name("select") + quote(label) + " = " + value + " (" + String.join(", ", options.keySet()) + ")");
        }
    }
}
