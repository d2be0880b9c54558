// Stand-in of Paper/Bukkit for the console server: the base of events.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }

    public enum Result { DENY, DEFAULT, ALLOW }
}
