// Replacement of Vystorm Core for the console server: probes of the running server.
package Vystorm.vystorm_core.compat;

public final class ServerCompat {
    private ServerCompat() {}

    /** Whether the class can be loaded on this server (without initialising it). */
    public static boolean hasClass(String className) {
        try {
            Class.forName(className, false, ServerCompat.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError missing) {
            return false;
        }
    }
}
