package at.pelnolin.vystormportals;

/**
 * Finds an exact arrival height where the player stands on solid, safe ground.
 *
 * <p>Everything here is pure: it answers questions about a cell grid handed to it through a {@link Probe}, and touches no block,
 * no world and no player.
 */
final class PreciseArrival {

    /** Horizontal half-width of a player hitbox, in blocks. */
    static final double HALF = 0.3;

    /** How far below the feet a surface may be and still count as standing on it. */
    static final double DROP = 1.0;

    /** How many whole blocks above the recorded height the sweep tries before giving up. */
    static final int RAISE = 3;

    /**
     * Holds only static members and is never instantiated.
     */
    private PreciseArrival() {
    }

    /**
     * One cell of the grid.
     *
     * @param loaded      whether the chunk is loaded. An unloaded cell is treated as not safe.
     * @param liquid      water or lava in the cell.
     * @param hazardInside a block that hurts a player standing in it.
     * @param hazardFloor  a block that hurts a player standing on it.
     * @param top         the upper surface of the cell, relative to the cell's floor. {@code 1} is a full block, {@code 0.5} a
     *                    slab, a negative value no surface at all.
     */
    record Cell(boolean loaded, boolean liquid, boolean hazardInside, boolean hazardFloor, double top) {

        /** Open air. */
        static final Cell AIR = new Cell(true, false, false, false, -1);

        /** A solid unit block. */
        static final Cell FULL = new Cell(true, false, false, false, 1);

        /** A chunk that is not loaded. */
        static final Cell UNLOADED = new Cell(false, false, false, false, -1);
    }

    /** Reads one cell. Returning {@link Cell#UNLOADED} is how the caller reports an unloaded chunk. */
    interface Probe {
        Cell at(int x, int floorY, int z);
    }

    /**
     * Whether a player with their feet at {@code (x, y, z)} would be on solid ground with nothing in the way.
     *
     * @param height how tall the player's body is.
     */
    static boolean safe(double x, double y, double z, double height, Probe probe) {
        // These are the block columns the hitbox covers. Subtracting 1e-6 keeps an edge lying
        // exactly on a block boundary out of the next column. At x=10.5 only column 10 is covered.
        // At x=10.1 columns 9 and 10 are covered. At x=10.7 the edge at 11.0 stays in column 10.
        int minX = (int) Math.floor(x - HALF);
        int maxX = (int) Math.floor(x + HALF - 1e-6);
        int minZ = (int) Math.floor(z - HALF);
        int maxZ = (int) Math.floor(z + HALF - 1e-6);
        // Adding 1e-6 lets a y a hair below a whole number count as that block.
        int feet = (int) Math.floor(y + 1e-6);
        // A body of height 1.8 with feet at 64 spans cells 64 and 65.
        int head = (int) Math.floor(y + height - 1e-6);

        boolean carried = false;
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                // Every cell the body occupies must be loaded, free of liquid and hazards, and not rise above the feet.
                for (int cy = feet; cy <= head; cy++) {
                    Cell c = probe.at(cx, cy, cz);
                    if (!c.loaded() || c.liquid() || c.hazardInside()) return false;
                    // A surface inside the body is allowed only at or below the feet. A slab in
                    // cell 64 with y=64.5 passes within the 0.001 tolerance.
                    if (c.top() >= 0 && cy + c.top() > y + 0.001) return false;
                }
                // Look down for the first surface at or below the feet; it carries the player if it is close enough.
                for (int cy = feet; cy >= feet - 2; cy--) {
                    Cell c = probe.at(cx, cy, cz);
                    if (!c.loaded()) return false;
                    if (c.liquid() || c.hazardInside()) return false;
                    if (c.top() < 0) continue;
                    double top = cy + c.top();
                    if (top > y + 0.001) continue;
                    // The first surface found ends the search. If it is more than DROP below, the
                    // column does not carry, but the position is not rejected either.
                    if (y - top <= DROP) {
                        if (c.hazardFloor()) return false;
                        // One carried column is enough, so a player overhanging an edge still
                        // counts as supported.
                        carried = true;
                    }
                    break;
                }
            }
        }
        // False when no column found a surface within DROP.
        return carried;
    }

    /**
     * The smallest tried height at or above {@code y} where the player stands safely, or {@link Double#NaN} when every tried height
     * up to {@code floor(y) + }{@link #RAISE} is unsafe.
     *
     * <p>Tries exactly {@code y} first, and only then climbs one whole block at a time.
     */
    static double settle(double x, double y, double z, double height, Probe probe) {
        if (safe(x, y, z, height, probe)) return y;
        for (int k = 1; k <= RAISE; k++) {
            // Steps are counted from floor(y). For y=64.5 the tries are 64.5, 65, 66 and 67.
            double up = Math.floor(y) + k;
            if (safe(x, up, z, height, probe)) return up;
        }
        // Callers must test with Double.isNaN, because NaN compares unequal to everything.
        return Double.NaN;
    }
}
