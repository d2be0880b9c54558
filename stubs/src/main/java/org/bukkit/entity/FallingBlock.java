// Stand-in of Paper/Bukkit for the console server: a falling block.
package org.bukkit.entity;

public interface FallingBlock extends Entity {}
