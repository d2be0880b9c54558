// Stand-in of Paper/Bukkit for the console server: tameable animals.
package org.bukkit.entity;

public interface Tameable extends Animals {
    boolean isTamed();
    AnimalTamer getOwner();
}
