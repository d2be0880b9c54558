// Replacement of Vystorm Core for the console server: particles for one viewer and client-side block windows.
package Vystorm.vystorm_core.visual;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import standin.server.StandPlayer;

public class VisualsInterface {
    /** Windows a player may have open at once; more means the client is busy. */
    static final int MAX_WINDOWS = 4;
    private final List<BlockView> windows = new CopyOnWriteArrayList<>();

    /** One particle per point, seen by the viewer only (recorded as one fx line). */
    public void particles(Player viewer, Particle particle, List<Point3> points, Object data) {
        if (viewer == null || particle == null || points.isEmpty() || !viewer.isOnline()) return;
        double x = 0, y = 0, z = 0;
        for (Point3 p : points) { x += p.x(); y += p.y(); z += p.z(); }
        int n = points.size();
        ((StandPlayer) viewer).fx(String.format(Locale.ROOT, "particle %s x%d around %.1f %.1f %.1f", particle, n, x / n, y / n, z / n));
    }

    public BlockView open(Plugin owner, Player player) {
        if (player == null || !player.isOnline()) throw new IllegalStateException("player is offline");
        if (windows(player.getUniqueId()).size() >= MAX_WINDOWS) throw new IllegalStateException("too many block windows");
        BlockView view = new BlockView(this, owner, player.getUniqueId());
        windows.add(view);
        return view;
    }

    /** Drops every window the plug-in holds. */
    public void release(JavaPlugin owner) {
        for (BlockView view : windows) if (view.owner == owner) view.close();
    }

    /** Closes every window of the player (quit or world change). */
    public void closeAll(UUID player) {
        for (BlockView view : windows(player)) view.close();
    }

    public List<BlockView> windows(UUID player) {
        List<BlockView> out = new ArrayList<>();
        for (BlockView view : windows) if (view.player.equals(player)) out.add(view);
        return out;
    }

    void forget(BlockView view) { windows.remove(view); }
}
