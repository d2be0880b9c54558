// Stand-in of Paper/Bukkit for the console server: block axes.
package org.bukkit;

public enum Axis { X, Y, Z }
