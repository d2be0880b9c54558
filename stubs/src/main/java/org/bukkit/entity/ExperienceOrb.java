// Stand-in of Paper/Bukkit for the console server: an experience orb.
package org.bukkit.entity;

public interface ExperienceOrb extends Entity {}
