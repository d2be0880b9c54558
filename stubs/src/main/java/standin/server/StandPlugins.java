// Stand-in of Paper/Bukkit for the console server: the plugin manager (loads jars by plugin.yml, events by priority).
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLClassLoader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandPlugins implements PluginManager {
    public record Pending(PluginDescriptionFile description, File dataFolder, File jar) {}
    private static final ThreadLocal<Pending> PENDING = new ThreadLocal<>();
    public static Pending takePending() { Pending p = PENDING.get(); PENDING.remove(); return p; }

    private record Reg(Class<? extends Event> type, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {}
    private final List<Reg> regs = new CopyOnWriteArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();
    private final StandServer server;

    StandPlugins(StandServer server) { this.server = server; }

    /** Loads every jar of the folder by its plugin.yml (the one named first, then by depend), calls onLoad, then enables them. */
    public void loadAll(File folder, String first) {
        Map<String, Object[]> found = new LinkedHashMap<>();
        File[] jars = folder.listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null) jars = new File[0];
        Arrays.sort(jars);
        for (File jar : jars) {
            Map<?, ?> yaml = pluginYml(jar);
            if (yaml == null || yaml.get("name") == null || yaml.get("main") == null) {
                server.getLogger().severe("Could not load '" + jar + "': Jar does not contain a valid plugin.yml");
                continue;
            }
            // A later jar with the same plugin name silently replaces the earlier one in found,
            // whereas Bukkit logs an ambiguous plugin name.
            PluginDescriptionFile d = new PluginDescriptionFile(yaml);
            found.put(d.getName(), new Object[]{d, jar});
        }
        List<String> order = new ArrayList<>();
        if (found.containsKey(first)) order.add(first);
        for (boolean progress = true; progress; ) {
            progress = false;
            for (var e : found.entrySet()) {
                PluginDescriptionFile d = (PluginDescriptionFile) e.getValue()[0];
                // Only depend is weighed here. Softdepend and loadbefore are ignored, unlike
                // Bukkit, which orders plugins by them too.
                if (!order.contains(e.getKey()) && order.containsAll(d.getDepend())) { order.add(e.getKey()); progress = true; }
            }
        }
        found.forEach((name, v) -> {
            if (!order.contains(name)) {
                List<String> missing = ((PluginDescriptionFile) v[0]).getDepend().stream().filter(x -> !order.contains(x)).toList();
                server.getLogger().severe("Could not load '" + v[1] + "': Unknown/missing dependency plugins: " + missing);
            }
        });
        List<Plugin> loaded = new ArrayList<>();
        for (String name : order) {
            PluginDescriptionFile d = (PluginDescriptionFile) found.get(name)[0];
            File jar = (File) found.get(name)[1];
            try {
                // Each jar gets its own loader whose parent is the stub's loader, so a plugin
                // cannot see its dependencies' classes, which Bukkit's plugin loaders share.
                URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, StandPlugins.class.getClassLoader());
                loaders.add(loader);
                Class<?> main = Class.forName(d.getMain(), true, loader);
                PENDING.set(new Pending(d, new File(folder, d.getName()), jar));
                Plugin p = (Plugin) main.getDeclaredConstructor().newInstance();
                plugins.put(name, p);
                loaded.add(p);
                p.getLogger().info("Loading " + d.getFullName());
                p.onLoad();
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "Could not load '" + jar + "'", t instanceof InvocationTargetException i ? i.getCause() : t);
            } finally { PENDING.remove(); }
        }
        // All loaded plugins are enabled together and the load value of plugin.yml is never read,
        // whereas Bukkit enables STARTUP plugins before worlds load and POSTWORLD ones after.
        loaded.forEach(this::enablePlugin);
    }
    private static Map<?, ?> pluginYml(File jar) {
        try (JarFile file = new JarFile(jar)) {
            ZipEntry entry = file.getEntry("plugin.yml");
            if (entry == null) return null;
            try (InputStream in = file.getInputStream(entry)) { return new Yaml().load(in) instanceof Map<?, ?> m ? m : null; }
        } catch (IOException | RuntimeException e) { return null; }
    }

    @Override public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try { ((JavaPlugin) plugin).setEnabled(true); }
        catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", t);
            disablePlugin(plugin);
        }
    }
    @Override public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try { ((JavaPlugin) plugin).setEnabled(false); }
        catch (Throwable t) { server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), t); }
        server.getScheduler().cancelTasks(plugin);
        unregister(plugin);
        server.unregisterCommands(plugin);
    }
    void disableAll() {
        List<Plugin> all = new ArrayList<>(plugins.values());
        for (int i = all.size() - 1; i >= 0; i--) disablePlugin(all.get(i));
        for (URLClassLoader l : loaders) try { l.close(); } catch (IOException ignored) {}
        loaders.clear();
    }
    @Override public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \"" + m + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> type = m.getParameterTypes()[0].asSubclass(Event.class);
            m.setAccessible(true);
            registerEvent(type, listener, h.priority(), (l, e) -> {
                if (!type.isInstance(e)) return;
                try { m.invoke(l, e); }
                catch (InvocationTargetException x) { throw new EventException(x.getCause()); }
                catch (IllegalAccessException x) { throw new EventException(x); }
            }, plugin, h.ignoreCancelled());
        }
    }
    @Override public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + event + " while not enabled");
        // Only abstract event classes are refused, whereas Bukkit looks up the class's static
        // getHandlerList method and fails when none is found.
        if (Modifier.isAbstract(event.getModifiers())) throw new IllegalPluginAccessException("Unable to find handler list for event " + event.getName());
        regs.add(new Reg(event, listener, priority, executor, plugin, ignoreCancelled));
    }
    /** Handlers get the events of exactly their class (as Bukkit's per-class handler lists), by priority. */
    @Override public void callEvent(Event event) {
        // No thread check is made, unlike Bukkit, which throws IllegalStateException when a
        // synchronous event is called off the main thread or an asynchronous one on it.
        List<Reg> matching = new ArrayList<>();
        for (Reg r : regs) if (r.type == event.getClass()) matching.add(r);
        matching.sort(Comparator.comparing(Reg::priority));
        for (Reg r : matching) {
            if (!r.plugin.isEnabled() || r.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try { r.executor.execute(r.listener, event); }
            catch (Throwable t) {
                Throwable cause = t instanceof EventException && t.getCause() != null ? t.getCause() : t;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + r.plugin.getDescription().getFullName(), cause);
            }
        }
    }
    public void unregister(Listener listener) { regs.removeIf(r -> r.listener == listener); }
    public void unregister(Plugin plugin) { regs.removeIf(r -> r.plugin == plugin); }

    /** Whether plugin.yml permissions give this permission by default, with children; null when none says. */
    Map<String, Boolean> permissions(Map<String, Boolean> explicit, boolean op) {
        Map<String, Map<?, ?>> declared = new LinkedHashMap<>();
        for (Plugin p : plugins.values())
            p.getDescription().getPermissionsYaml().forEach((k, v) -> declared.put(String.valueOf(k).toLowerCase(Locale.ROOT), v instanceof Map<?, ?> m ? m : Map.of()));
        Map<String, Boolean> out = new LinkedHashMap<>();
        declared.forEach((name, body) -> {
            String def = String.valueOf(body.get("default") == null ? "op" : body.get("default")).toLowerCase(Locale.ROOT);
            boolean has = switch (def) { case "true" -> true; case "false" -> false; case "not op", "!op", "notop" -> !op; default -> op; };
            if (has) { out.put(name, true); children(declared, name, false, out, 0); }
        });
        explicit.forEach((name, value) -> { out.put(name, value); children(declared, name, !value, out, 0); });
        return out;
    }
    private static void children(Map<String, Map<?, ?>> declared, String name, boolean invert, Map<String, Boolean> out, int depth) {
        Map<?, ?> body = declared.get(name);
        if (body == null || depth > 16) return;
        Object c = body.get("children");
        Map<String, Boolean> kids = new LinkedHashMap<>();
        if (c instanceof Map<?, ?> m) m.forEach((k, v) -> kids.put(String.valueOf(k).toLowerCase(Locale.ROOT), !Boolean.FALSE.equals(v)));
        else if (c instanceof Collection<?> l) l.forEach(k -> kids.put(String.valueOf(k).toLowerCase(Locale.ROOT), true));
        kids.forEach((k, v) -> { boolean value = v ^ invert; out.put(k, value); children(declared, k, !value, out, depth + 1); });
    }
    boolean declared(String node) {
        for (Plugin p : plugins.values())
            for (Object k : p.getDescription().getPermissionsYaml().keySet()) if (String.valueOf(k).equalsIgnoreCase(node)) return true;
        return false;
    }
}
