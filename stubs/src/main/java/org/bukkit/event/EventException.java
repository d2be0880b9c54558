// Stand-in of Paper/Bukkit for the console server: a handler failure.
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) { super(cause); }
}
