// Stand-in for the Paper API's PluginManager: the loaded plugins by name, and their event
// handlers, called in priority order for the event's class and its superclasses.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<RegisteredHandler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                this.handlers.add(new RegisteredHandler(plugin, listener, method, settings));
            }
        }
        // A stable sort keeps registration order within one priority.
        this.handlers.sort(Comparator.comparingInt(handler -> handler.settings().priority().ordinal()));
    }

    public Plugin getPlugin(String name) {
        return this.plugins.get(name);
    }

    public void addPlugin(Plugin plugin) {
        this.plugins.put(plugin.getName(), plugin);
    }

    public void unregisterEvents(Plugin plugin) {
        this.handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    /**
     * A handler that throws is logged and the next one still runs, as on a real server.
     */
    public void callEvent(Event event) {
        for (RegisteredHandler handler : new ArrayList<>(this.handlers)) {
            if (!handler.plugin().isEnabled() || !handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            if (handler.settings().ignoreCancelled() && event instanceof Cancellable && event.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException ex) {
                Logger.getLogger(handler.plugin().getName()).log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), ex);
            }
        }
    }

    private record RegisteredHandler(Plugin plugin, Listener listener, Method method, EventHandler settings) {
    }
}
