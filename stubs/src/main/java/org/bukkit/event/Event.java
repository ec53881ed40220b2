// Stand-in for the Paper server's API (see README): something that happened on the server; a cancelled event's default action is not done.
package org.bukkit.event;

/**
 * Every event can be cancelled in this stub, while in Bukkit only events that implement
 * Cancellable have this flag.
 */
public class Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
