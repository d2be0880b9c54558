// Replacement of Vystorm Core for the console server: the config editor's registrations (reload tells the plug-ins).
package Vystorm.vystorm_core._uiMethods.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigEditorInterface {
    /** A declared setting: a toggleable feature or a labelled key, and when it takes effect. */
    public record Setting(String path, boolean feature, String label, String description, SettingPolicy.Activation activation) {}

    private final Map<JavaPlugin, Runnable> owners = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Setting>> settings = new ConcurrentHashMap<>();

    /** Exposes the plug-in's config.yml; onChange runs after every edit or reload. */
    public void registerAll(JavaPlugin owner, Runnable onChange) {
        owners.put(owner, onChange);
        settings.computeIfAbsent(owner.getName(), n -> new ConcurrentHashMap<>());
    }

    public void feature(Plugin owner, String path, String label, String description) {
        put(owner, path, s -> new Setting(path, true, label, description, s == null ? SettingPolicy.Activation.LIVE : s.activation()));
    }

    public void label(Plugin owner, String path, String label, String description) {
        put(owner, path, s -> new Setting(path, s != null && s.feature(), label, description, s == null ? SettingPolicy.Activation.LIVE : s.activation()));
    }

    public void activation(Plugin owner, String path, SettingPolicy.Activation activation) {
        put(owner, path, s -> s == null ? new Setting(path, false, null, null, activation)
                : new Setting(path, s.feature(), s.label(), s.description(), activation));
    }

    private void put(Plugin owner, String path, UnaryOperator<Setting> change) {
        settings.computeIfAbsent(owner.getName(), n -> new ConcurrentHashMap<>()).compute(path, (p, s) -> change.apply(s));
    }

    /**
     * After config.yml changed on disk: tells every registered plug-in, whose callback re-reads the file itself
     * (so it can compare with the settings still in memory and keep them when the file is broken).
     * Returns the names of the plug-ins told.
     */
    public List<String> reload() {
        List<String> done = new ArrayList<>();
        owners.forEach((owner, onChange) -> {
            if (!owner.isEnabled()) return;
            onChange.run();
            done.add(owner.getName());
        });
        return done;
    }
}
