// Replacement of Vystorm Core for the console server: the core's services, one instance per running server.
package Vystorm.vystorm_core;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core._uiMethods.autoGui.GuiService;
import Vystorm.vystorm_core._uiMethods.settings.ConfigEditorInterface;
import Vystorm.vystorm_core.commands.CommandService;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.compat.WorldCompatInterface;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.packet.ClientBiomesInterface;
import Vystorm.vystorm_core.panel.Screens;
import Vystorm.vystorm_core.region.AreaFlags;
import Vystorm.vystorm_core.schedule.TaskGroup;
import Vystorm.vystorm_core.visual.ParticlePathsInterface;
import Vystorm.vystorm_core.visual.VisualsInterface;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class API {
    private final Map<String, Lang> langs = new ConcurrentHashMap<>();
    private final Set<String> tutorials = ConcurrentHashMap.newKeySet();
    private final Admin admin = new Admin();
    private final Languages lang = new Languages();
    private final Settings settings = new Settings();
    private final Data data = new Data();
    private final Priority priority = new Priority();
    private final CommandService command = new CommandService();
    private final Compat compat = new Compat();
    private final PlaceholderInterface placeholders = new PlaceholderInterface();
    private final Tasks tasks = new Tasks();
    private final Screens screens;
    private final GuiService gui;
    private final Particles particle = new Particles();
    private final Packets packages = new Packets();
    private final Area area = new Area(new AreaFlags(this::text));

    API(JavaPlugin core) {
        screens = new Screens(this::text, core.getLogger());
        gui = new GuiService(core, screens, this::text);
    }

    public Admin admin() { return admin; }

    public Languages lang() { return lang; }

    public Settings settings() { return settings; }

    /** Records that the plug-in offers the core's tutorial. */
    public void registerTutorial(JavaPlugin owner) { tutorials.add(owner.getName()); }

    public Data data() { return data; }

    public Priority priority() { return priority; }

    public CommandService command() { return command; }

    public Compat compat() { return compat; }

    public PlaceholderInterface placeholders() { return placeholders; }

    public Tasks tasks() { return tasks; }

    public GuiService gui() { return gui; }

    public Particles particle() { return particle; }

    public Screens dialogs() { return screens; }

    public Packets packages() { return packages; }

    public Area area() { return area; }

    /** Plain text, or a lang ref ("lang:Owner:key") translated for the viewer; null gives "". */
    public String text(CommandSender viewer, String textOrRef) {
        if (textOrRef == null) return "";
        if (!textOrRef.startsWith(Lang.REF)) return textOrRef;
        String[] parts = textOrRef.substring(Lang.REF.length()).split(":", 2);
        Lang owner = parts.length == 2 ? langs.get(parts[0]) : null;
        return owner != null && owner.has(parts[1]) ? owner.plain(viewer, parts[1]) : textOrRef;
    }

    /** Drops what the core shows one player (quit). */
    void forget(UUID player) {
        screens.forget(player);
        particle.visuals.closeAll(player);
        packages.biomes.forget(player);
    }

    public static final class Admin {
        private final Updates updates = new Updates();

        public Updates updates() { return updates; }
    }

    /** Update checks; this server has no network, so checks are only recorded. */
    public static final class Updates {
        private final Map<String, Integer> spigot = new ConcurrentHashMap<>();

        public void spigot(JavaPlugin owner, int resourceId) { spigot.put(owner.getName(), resourceId); }
    }

    public final class Languages {
        /** Reads lang/en.yml from the plug-in's jar; IllegalStateException without one. */
        public Lang register(JavaPlugin owner) {
            Lang loaded = Lang.load(owner);
            langs.put(owner.getName(), loaded);
            return loaded;
        }
    }

    public static final class Settings {
        private final ConfigEditorInterface config = new ConfigEditorInterface();

        public ConfigEditorInterface config() { return config; }
    }

    public static final class Data {
        private final AtomicFilesInterface files = new AtomicFilesInterface();

        public AtomicFilesInterface files() { return files; }
    }

    public static final class Priority {
        private final EventStages stages = new EventStages();

        public EventStages stages() { return stages; }
    }

    public static final class Compat {
        private final PlatformCompatInterface platform = new PlatformCompatInterface();
        private final WorldCompatInterface world = new WorldCompatInterface();

        public PlatformCompatInterface platform() { return platform; }

        public WorldCompatInterface world() { return world; }
    }

    public static final class Tasks {
        public TaskGroup of(Plugin owner, String name) { return new TaskGroup(owner, name); }
    }

    public static final class Particles {
        private final VisualsInterface visuals = new VisualsInterface();
        private final ParticlePathsInterface paths = new ParticlePathsInterface();

        public VisualsInterface visuals() { return visuals; }

        public ParticlePathsInterface paths() { return paths; }
    }

    public static final class Packets {
        private final ClientBiomesInterface biomes = new ClientBiomesInterface();

        public ClientBiomesInterface clientBiomes() { return biomes; }
    }

    public static final class Area {
        private final AreaFlags flags;

        Area(AreaFlags flags) { this.flags = flags; }

        public AreaFlags flags() { return flags; }
    }
}
