// Stand-in of Paper/Bukkit for the console server: who can tame animals.
package org.bukkit.entity;

import java.util.UUID;

public interface AnimalTamer {
    UUID getUniqueId();
    String getName();
}
