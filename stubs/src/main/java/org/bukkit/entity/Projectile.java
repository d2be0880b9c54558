// Stand-in of Paper/Bukkit for the console server: a projectile.
package org.bukkit.entity;

public interface Projectile extends Entity {}
