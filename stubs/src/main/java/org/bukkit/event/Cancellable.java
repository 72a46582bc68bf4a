// Stand-in for the Paper API's Cancellable: an event whose action a handler may stop.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancelled);
}
