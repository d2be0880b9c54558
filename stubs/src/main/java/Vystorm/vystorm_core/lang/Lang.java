// Replacement of Vystorm Core for the console server: one plug-in's translations (lang/en.yml from its jar).
package Vystorm.vystorm_core.lang;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** Nested keys are joined with dots; a list value is several lines; {name} is filled from name/value pairs. */
public final class Lang {
    /** Prefix of a reference that core services resolve per viewer: "lang:Owner:key". */
    public static final String REF = "lang:";
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)}");
    private final String owner;
    private final Map<String, Object> texts = new HashMap<>();

    private Lang(String owner) { this.owner = owner; }

    /** Reads lang/en.yml from the plug-in's jar; throws IllegalStateException when it has none. */
    public static Lang load(JavaPlugin plugin) {
        Lang lang = new Lang(plugin.getName());
        try (InputStream in = plugin.getResource("lang/en.yml")) {
            if (in == null) throw new IllegalStateException(plugin.getName() + " has no lang/en.yml");
            Object root = new Yaml().load(in);
            if (root instanceof Map<?, ?> map) lang.flatten("", map);
        } catch (IOException | YAMLException broken) {
            throw new IllegalStateException("Cannot read lang/en.yml of " + plugin.getName() + ": " + broken.getMessage(), broken);
        }
        return lang;
    }

    private void flatten(String prefix, Map<?, ?> map) {
        map.forEach((k, v) -> {
            String key = prefix + k;
            if (v instanceof Map<?, ?> inner) flatten(key + ".", inner);
            else if (v instanceof List<?> list) texts.put(key, list.stream().map(String::valueOf).toList());
            else if (v != null) texts.put(key, String.valueOf(v));
        });
    }

    public String owner() { return owner; }

    public boolean has(String key) { return texts.containsKey(key); }

    /** A reference other core services translate later, or null when the key is missing. */
    public String ref(String key) { return has(key) ? REF + owner + ":" + key : null; }

    public String plain(CommandSender viewer, String key, Object... pairs) {
        Object text = texts.get(key);
        if (text == null) return key;
        return text instanceof List<?> list ? String.join("\n", lines(list, pairs)) : fill((String) text, pairs);
    }

    public Component component(CommandSender viewer, String key, Object... pairs) {
        return Component.text(plain(viewer, key, pairs));
    }

    public String text(Player viewer, String key, Object... pairs) { return plain(viewer, key, pairs); }

    public List<Component> lines(Player viewer, String key, Object... pairs) {
        Object text = texts.get(key);
        List<?> raw = text == null ? List.of(key) : text instanceof List<?> list ? list : List.of(((String) text).split("\n", -1));
        return lines(raw, pairs).stream().<Component>map(Component::text).toList();
    }

    public void send(Player viewer, String key, Object... pairs) {
        for (String line : plain(viewer, key, pairs).split("\n", -1)) viewer.sendMessage(line);
    }

    private static List<String> lines(List<?> raw, Object[] pairs) {
        List<String> out = new ArrayList<>(raw.size());
        for (Object line : raw) out.add(fill(String.valueOf(line), pairs));
        return out;
    }

    /** Fills {name} from the alternating name/value pairs in one pass; unknown placeholders stay as written. */
    public static String fill(String text, Object... pairs) {
        if (pairs == null || pairs.length < 2 || text.indexOf('{') < 0) return text;
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            values.put(String.valueOf(pairs[i]), value instanceof Component c ? plain(c) : String.valueOf(value));
        }
        return PLACEHOLDER.matcher(text).replaceAll(m -> Matcher.quoteReplacement(values.getOrDefault(m.group(1), m.group())));
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
