// Stand-in of Paper/Bukkit for the console server: entities that can sit.
package org.bukkit.entity;

public interface Sittable {
    boolean isSitting();
}
