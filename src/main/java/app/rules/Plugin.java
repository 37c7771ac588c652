package app.rules;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A provider of rules, found by Bootstrap through the Java Service Provider Interface.
 */
public abstract class Plugin {
    /**
     * Copy-on-write lets readers iterate while another thread registers. A plugin added twice is
     * listed twice.
     */
    public static final List<Plugin> registered = new CopyOnWriteArrayList<Plugin>();

    public static void register(Plugin plugin) {
        registered.add(plugin);
    }
}
