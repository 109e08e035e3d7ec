/* Stand-in for the Paper API (not Paper): finds @EventHandler methods and calls them from LOWEST to
 * MONITOR; a handler also gets the subclasses of its event type. */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(JavaPlugin plugin, Listener listener, Method method, EventHandler how) {}

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are found, unlike Bukkit, which also registers private @EventHandler
        // methods declared on the listener class.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler how = m.getAnnotation(EventHandler.class);
            if (how == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, how));
        }
        handlers.sort(Comparator.comparing(h -> h.how().priority()));
    }

    public void unregister(JavaPlugin plugin) { handlers.removeIf(h -> h.plugin() == plugin); }

    /**
     * Returns the event for chaining, where Paper's callEvent returns nothing.
     */
    public <T extends Event> T callEvent(T event) {
        for (Handler h : new ArrayList<>(handlers)) {
            if (!h.method().getParameterTypes()[0].isInstance(event) || (h.how().ignoreCancelled() && event.isCancelled()))
                continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                Bukkit.getServer().log("[SEVERE] Could not pass event " + event.getClass().getSimpleName() + " to "
                        + h.plugin().getName() + ": " + e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event;
    }
}
