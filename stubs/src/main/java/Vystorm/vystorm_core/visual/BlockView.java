// Replacement of Vystorm Core for the console server: a window of client-side blocks shown to one player.
package Vystorm.vystorm_core.visual;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.Plugin;

public class BlockView {
    final Plugin owner;
    final UUID player;
    /** What the client is shown now; cells not in it show the real world. */
    final Map<BlockPosition, BlockData> shown = new LinkedHashMap<>();
    private final VisualsInterface visuals;
    private boolean closed;

    BlockView(VisualsInterface visuals, Plugin owner, UUID player) {
        this.visuals = visuals;
        this.owner = owner;
        this.player = player;
    }

    public Plugin owner() { return owner; }

    /** A copy of the blocks the client is shown now. */
    public synchronized Map<BlockPosition, BlockData> blocks() { return new LinkedHashMap<>(shown); }

    public synchronized boolean isClosed() { return closed; }

    public synchronized boolean covers(BlockPosition cell) { return !closed && shown.containsKey(cell); }

    /**
     * Moves the shown blocks toward the wanted state: stale cells get their real block back first, then
     * changed cells are sent in map order, at most budget changes per call.
     */
    public synchronized void replacePrioritized(Map<BlockPosition, BlockData> blocks, int budget) {
        if (closed) return;
        int left = budget;
        for (var it = shown.keySet().iterator(); it.hasNext() && left > 0; ) {
            if (!blocks.containsKey(it.next())) { it.remove(); left--; }
        }
        for (Map.Entry<BlockPosition, BlockData> e : blocks.entrySet()) {
            if (left <= 0) break;
            BlockData now = shown.get(e.getKey());
            if (now != null && Objects.equals(now.getAsString(), e.getValue().getAsString())) continue;
            shown.put(e.getKey(), e.getValue().clone());
            left--;
        }
    }

    /** Restores the real blocks. */
    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            shown.clear();
        }
        visuals.forget(this);
    }
}
