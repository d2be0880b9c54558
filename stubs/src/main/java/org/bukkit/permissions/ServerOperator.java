// Stand-in of Paper/Bukkit for the console server: operator status.
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();
    void setOp(boolean op);
}
