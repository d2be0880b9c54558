/*
 * An IllegalArgumentException carrying a translation key and positional arguments, with the
 * fallback text as its message. translated looks up "errors." plus the key, passing arguments as
 * name/value pairs "0", "1" and so on; without a Lang it returns the fallback.
 */
package at.pelnolin.vystormportals;

import Vystorm.vystorm_core.lang.Lang;

final class PortalInputException extends IllegalArgumentException {
    private final String key;
    private final Object[] arguments;

    PortalInputException(String key, String fallback, Object... arguments) {
        super(fallback);
        this.key = key;
        this.arguments = arguments;
    }

    String translated(Lang lang, org.bukkit.command.CommandSender sender) {
        if (lang == null) return getMessage();
        Object[] pairs = new Object[arguments.length * 2];
        for (int i = 0; i < arguments.length; i++) {
            pairs[i * 2] = Integer.toString(i);
            pairs[i * 2 + 1] = arguments[i];
        }
        return lang.plain(sender, "errors." + key, pairs);
    }
}
