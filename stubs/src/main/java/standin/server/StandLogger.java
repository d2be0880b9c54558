// Stand-in of Paper/Bukkit for the console server: loggers printing "[log LEVEL] text" for INFO and above.
package standin.server;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public final class StandLogger extends Logger {
    private static final SimpleFormatter FORMAT = new SimpleFormatter();

    private StandLogger(String name) { super(name, null); setUseParentHandlers(false); setLevel(Level.ALL); }
    public static Logger of(String name) { return new StandLogger(name); }

    @Override public void log(LogRecord r) {
        // Drops records below INFO, bypasses handlers and stops traces at six frames, unlike a
        // standard Logger.
        if (r.getLevel().intValue() < Level.INFO.intValue()) return;
        String head = "[log " + r.getLevel().getName() + "] ";
        StandServer.print(head + FORMAT.formatMessage(r));
        for (Throwable t = r.getThrown(); t != null; t = t.getCause()) {
            StandServer.print(head + (t == r.getThrown() ? "" : "Caused by: ") + t);
            StackTraceElement[] trace = t.getStackTrace();
            for (int i = 0; i < Math.min(6, trace.length); i++) StandServer.print(head + "  at " + trace[i]);
        }
    }
}
