package app.rules;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Discovers and registers Plugins.
 */
public abstract class Bootstrap {

    /**
     * Shared flag and holder; this class never reads or writes them itself.
     */
    public static final AtomicBoolean initialized = new AtomicBoolean(false);

    public static final AtomicReference<Bootstrap> instance = new AtomicReference<Bootstrap>();

    public abstract void load();

    /**
     * Locates available <code>Plugin</code>s using Java Service Provider Interface and registers them.
     */
    public static class DefaultBootstrap extends Bootstrap {
        @Override
        public void load() {
            // Providers are found through the class loader that loaded Plugin.
            ServiceLoader<Plugin> pluginServiceLoader = ServiceLoader.load(Plugin.class, Plugin.class.getClassLoader());
            Iterator<Plugin> plugins = pluginServiceLoader.iterator();
            while (plugins.hasNext()) {
                try {
                    // The provider is made in next(), so its failure is caught here.
                    Plugin.register(plugins.next());
                }
                catch (ServiceConfigurationError sce) {
                    // A provider that fails with a SecurityException as its cause is skipped, so
                    // the rest still load. Any other configuration error stops loading.
                    if(!(sce.getCause() instanceof SecurityException)) {
                        throw sce;
                    }
                }
            }
        }
    }
}
