// Stand-in of Paper/Bukkit for the console server: a fishing hook.
package org.bukkit.entity;

public interface FishHook extends Projectile {}
