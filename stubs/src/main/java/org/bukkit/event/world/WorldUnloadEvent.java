// Stand-in of Paper/Bukkit for the console server: a world is unloaded.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Cancellable;

public class WorldUnloadEvent extends WorldEvent implements Cancellable {
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public WorldUnloadEvent(World world) { super(world); }
}
