// Stand-in of Paper/Bukkit for the console server: a chunk of a stand-in world.
package standin.server;

import org.bukkit.Chunk;
import org.bukkit.World;

public record StandChunk(StandWorld world, int x, int z) implements Chunk {
    @Override public int getX() { return x; }
    @Override public int getZ() { return z; }
    @Override public World getWorld() { return world; }
}
