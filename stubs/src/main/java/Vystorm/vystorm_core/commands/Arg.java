// Replacement of Vystorm Core for the console server: one positional command argument.
package Vystorm.vystorm_core.commands;

import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;

/**
 * Kinds: word (one token), greedy (rest of the line), choice (one of the values), integer (one token; its range only
 * guides the client, the command gets the text as typed and checks it itself).
 */
public final class Arg<T> {
    enum Kind { WORD, GREEDY, CHOICE, INTEGER }

    final String name;
    final Kind kind;
    final List<String> values;
    boolean optional;
    BiFunction<CommandService.Ctx, String, List<String>> suggestions;

    private Arg(String name, Kind kind, List<String> values) {
        this.name = name;
        this.kind = kind;
        this.values = values;
    }

    public static Arg<String> word(String name) { return new Arg<>(name, Kind.WORD, List.of()); }

    public static Arg<String> greedy(String name) { return new Arg<>(name, Kind.GREEDY, List.of()); }

    public static Arg<String> choice(String name, String... values) { return new Arg<>(name, Kind.CHOICE, List.of(values)); }

    public static Arg<Integer> integer(String name) { return new Arg<>(name, Kind.INTEGER, List.of()); }

    public static Arg<Integer> integer(String name, int min, int max) { return integer(name); }

    public Arg<T> optional() {
        optional = true;
        return this;
    }

    /** (context, partial token) → suggestions; without it choices suggest their values. */
    public Arg<T> suggests(BiFunction<CommandService.Ctx, String, List<String>> suggestions) {
        this.suggestions = suggestions;
        return this;
    }

    /** The checked value of a token, or an error text starting with "!". */
    String parse(String token) {
        switch (kind) {
            case CHOICE -> {
                for (String value : values) if (value.equalsIgnoreCase(token)) return value;
                return "!" + name + " must be one of " + String.join(", ", values);
            }
            default -> { return token; }
        }
    }

    List<String> suggest(CommandService.Ctx ctx, String prefix) {
        if (suggestions != null) return suggestions.apply(ctx, prefix);
        String p = prefix.toLowerCase(Locale.ROOT);
        return values.stream().filter(v -> v.toLowerCase(Locale.ROOT).startsWith(p)).toList();
    }

    String usage() { return optional ? "[" + name + "]" : "<" + name + ">"; }
}
