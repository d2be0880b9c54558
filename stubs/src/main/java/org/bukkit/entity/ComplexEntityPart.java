// Stand-in of Paper/Bukkit for the console server: a part of a multi-part entity.
package org.bukkit.entity;

public interface ComplexEntityPart extends Entity {}
