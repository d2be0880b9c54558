// Stand-in of Paper/Bukkit for the console server: the fluid state at a position (Paper).
package io.papermc.paper.block.fluid;

public interface FluidData extends Cloneable {
    int getLevel();
    boolean isSource();
}
