// Stand-in of Paper/Bukkit for the console server: open or closed block data.
package org.bukkit.block.data;

public interface Openable extends BlockData {
    boolean isOpen();
    void setOpen(boolean open);
}
