// Stand-in of Paper/Bukkit for the console server: equipment slots.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD }
