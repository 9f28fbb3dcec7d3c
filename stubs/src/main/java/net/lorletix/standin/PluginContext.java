// Stand-in for Paper: the console server's own parts, written from the callers (not from Paper's sources).
package net.lorletix.standin;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * What the server prepares for one plugin before creating it: description, data folder, logger,
 * resources and the lifecycle handlers. {@link JavaPlugin}'s constructor takes it with
 * {@link #take()}; the rest of the public members are for {@link JavaPlugin} only.
 */
public final class PluginContext implements LifecycleEventManager<Plugin> {

    /** Hands the context to the constructor running on the same thread. */
    private static final ThreadLocal<PluginContext> LOADING = new ThreadLocal<>();

    private final StandinServer server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Function<String, URL> resources;
    private final Logger logger;
    private final List<Handler<?>> handlers = new CopyOnWriteArrayList<>();
    private volatile boolean enabled;
    private Plugin plugin;

    /** A lifecycle handler with its event type. */
    private record Handler<E extends LifecycleEvent>(LifecycleEventType<E> type, LifecycleEventHandler<? super E> run) {
    }

    PluginContext(StandinServer server, PluginDescriptionFile description, File dataFolder,
                  Function<String, URL> resources, Output output) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.resources = resources;
        this.logger = logger(description.getName(), output);
    }

    /** The plugin's logger: INFO and above, printed as {@code [<name>] LEVEL message}. */
    private static Logger logger(String name, Output output) {
        Logger logger = new Logger(name, null) {
        };
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new java.util.logging.Handler() {
            private final java.util.logging.Formatter formatter = new java.util.logging.SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                String text = formatter.formatMessage(record);
                if (record.getThrown() != null) {
                    text += ": " + record.getThrown();
                    record.getThrown().printStackTrace();
                }
                output.line("[" + name + "] " + record.getLevel().getName() + " ", text);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** Creates the main class with this context handed to its constructor. */
    Plugin create(Class<?> main) throws ReflectiveOperationException {
        LOADING.set(this);
        try {
            return (Plugin) main.getDeclaredConstructor().newInstance();
        } finally {
            LOADING.remove();
        }
    }

    /** For {@link JavaPlugin}'s constructor: the context being loaded on this thread. */
    public static PluginContext take() {
        PluginContext context = LOADING.get();
        if (context == null) {
            throw new IllegalStateException("A plugin is created by the server, not with new");
        }
        LOADING.remove();
        return context;
    }

    /** For {@link JavaPlugin}: records the instance being created. */
    public void plugin(JavaPlugin instance) {
        this.plugin = instance;
    }

    Plugin plugin() {
        return plugin;
    }

    /** For {@link JavaPlugin}. */
    public PluginDescriptionFile description() {
        return description;
    }

    /** For {@link JavaPlugin}. */
    public File dataFolder() {
        return dataFolder;
    }

    /** For {@link JavaPlugin}: a bundled file, or null. */
    public URL resource(String name) {
        return resources.apply(name);
    }

    /** For {@link JavaPlugin}. */
    public Logger logger() {
        return logger;
    }

    /** For {@link JavaPlugin}. */
    public boolean enabled() {
        return enabled;
    }

    void enabled(boolean value) {
        this.enabled = value;
    }

    /** For {@link JavaPlugin}. */
    public LifecycleEventManager<Plugin> lifecycle() {
        return this;
    }

    /** For {@link JavaPlugin}. */
    public Server server() {
        return server;
    }

    @Override
    public <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<E> type,
                                                                LifecycleEventHandler<? super E> handler) {
        handlers.add(new Handler<>(type, handler));
    }

    /** Runs the plugin's {@code COMMANDS} handlers with a registrar that registers for this plugin. */
    void runCommandHandlers(Commands registrar) {
        ReloadableRegistrarEvent<Commands> event = () -> registrar;
        for (Handler<?> handler : handlers) {
            if (handler.type() == LifecycleEvents.COMMANDS) {
                @SuppressWarnings("unchecked")
                LifecycleEventHandler<? super ReloadableRegistrarEvent<Commands>> run =
                        (LifecycleEventHandler<? super ReloadableRegistrarEvent<Commands>>) handler.run();
                run.run(event);
            }
        }
    }
}
