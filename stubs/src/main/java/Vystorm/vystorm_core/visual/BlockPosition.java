// Replacement of Vystorm Core for the console server: the integer position of a block.
package Vystorm.vystorm_core.visual;

public record BlockPosition(int x, int y, int z) {
    /** The block holding the point; floor keeps negative coordinates on the right block. */
    public static BlockPosition containing(Point3 p) {
        return new BlockPosition((int) Math.floor(p.x()), (int) Math.floor(p.y()), (int) Math.floor(p.z()));
    }

    public Point3 centre() { return new Point3(x + 0.5, y + 0.5, z + 0.5); }
}
