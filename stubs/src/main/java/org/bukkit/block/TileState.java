// Stand-in of Paper/Bukkit for the console server: a block state with a block entity.
package org.bukkit.block;

public interface TileState extends BlockState {}
