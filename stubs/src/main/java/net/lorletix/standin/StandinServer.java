// Stand-in for Paper: the console server, written from the callers (not from Paper's sources).
package net.lorletix.standin;

import io.papermc.paper.connection.ReadablePlayerCookieConnection;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * A console server standing in for Paper: it loads plugins as Paper would and lets a person, or a
 * test, play the players one action line at a time.
 *
 * <h2>Starting</h2>
 * {@code java -jar paper-standin-1.0.0-server.jar <serverFolder> [--online] [--with Name1,Name2] [--services]}
 * <ul>
 *   <li>Every jar in {@code <serverFolder>/plugins/} is a plugin ({@code plugin.yml}: name, version,
 *       main, permissions with their defaults); its data folder is {@code plugins/<name>/}.</li>
 *   <li>{@code --online}: the online-mode flag (default off).</li>
 *   <li>{@code --with}: built-in stand-in plugins, each described by the class-path resource
 *       {@code standin-plugins/<Name>.yml}; they load and enable before the jar plugins.</li>
 *   <li>{@code --services}: the stand-ins for the outside services
 *       ({@code net.lorletix.standin.services.OutsideServices.start(serverFolder)}) run until stop.</li>
 * </ul>
 * Plugins are created, then enabled one by one on the main thread; right after a plugin's
 * {@code onEnable} its lifecycle {@code COMMANDS} handlers run. The main thread ticks 20 times a
 * second. Standard input gives one action a line; at its end the server stops.
 *
 * <h2>Action lines</h2>
 * <ul>
 *   <li>{@code join <name> [address] [uuid]}: pre-login on another thread (UUID by default the
 *       offline one, {@code OfflinePlayer:<name>}; address by default 127.0.0.1; the cookies the name
 *       stored earlier in this run); refused: a kick line; else the player joins on the main thread
 *       and the join message, if any, is broadcast.</li>
 *   <li>{@code <name>: <text>}: chat (asynchronous chat event), or with a leading {@code /} a
 *       command: the pre-process event first; if not cancelled the command-log line and the
 *       command.</li>
 *   <li>{@code click <name> <slot>}: a click on a raw slot of the open menu;
 *       {@code close <name>}: closes it.</li>
 *   <li>{@code move <name> <x> <y> <z>}: a move event; cancelled, the player stays; the final
 *       position is printed.</li>
 *   <li>{@code quit <name>}, {@code op <name>}, {@code locale <name> <tag>} (client language, like
 *       {@code it_IT}; {@code en_US} by default; may come before the join),
 *       {@code wait <ticks>}, {@code tab <name|console> <partial line>}, {@code stop}.</li>
 *   <li>Anything else: a console command, for example {@code shadowlogin status}.</li>
 *   <li>Blank lines and lines starting with {@code #} are skipped.</li>
 * </ul>
 * After each action the server waits until it is idle (no pre-login, action or asynchronous task
 * running, nothing due on the main thread within three ticks; at most 10 seconds), then prints
 * what changed in open menus.
 *
 * <h2>Output</h2>
 * One line per visible thing, each with a fixed prefix:
 * <pre>
 * [Alice] text                          a message to Alice (plain text; a click action follows its
 *                                       text as {run:/cmd}, {suggest:/cmd}, {copy:value} or {url:...})
 * [console] text                        a message to the console
 * [broadcast] text                      a message to everyone (join and quit messages too)
 * [chat] &lt;Alice&gt; text                   chat that went through
 * [kick Alice] text                     Alice refused at pre-login or disconnected
 * [menu Alice] title                    a menu opens; then one line per non-empty slot:
 * [menu Alice] 4: PAPER name            slot, material, plain item name (later: changed slots, "empty")
 * [menu Alice] closed                   the menu closed
 * [teleport Alice] world 0.5 64 0.5     a teleport
 * [move Alice] world 1 64 2             where a move action left Alice
 * [sound Alice] UI_BUTTON_CLICK         a sound played to Alice
 * [tab Alice] a b c                     tab suggestions
 * [ShadowLogin] INFO message            a plugin's log line (INFO, WARNING, SEVERE)
 * [server] INFO Alice issued server command: /login ...   the server's own log lines
 * </pre>
 *
 * <h2>In-process use (tests)</h2>
 * {@code new StandinServer(folder, onlineMode)}, then {@link #withStandin}, {@link #withServices}
 * and {@link #addClasspathPlugin} as needed, {@link #start()}, {@link #play(String)} per action line
 * (returns the lines it produced), {@link #output()}, {@link #player(String)}, and {@link #stop()}.
 * One server at a time per JVM ({@link Bukkit} is static); always stop it.
 */
public final class StandinServer implements Server {

    /** The Minecraft version reported. */
    static final String MINECRAFT_VERSION = "1.21.4";
    /** How long an action may keep the server busy before its lines are returned anyway. */
    private static final long IDLE_TIMEOUT_MILLIS = 10_000;

    private final Path folder;
    private final boolean onlineMode;
    private final Output output = new Output();
    private final Ticker ticker = new Ticker(output);
    private final Plugins plugins = new Plugins(this);
    private final Services services = new Services();
    private final CommandRegistry commands = new CommandRegistry(this);
    private final Console console = new Console(output);
    private final StandinWorld world = new StandinWorld("world");
    private final List<StandinPlayer> online = new CopyOnWriteArrayList<>();
    /** Players seen in this run, by lower-case name: name and UUID. */
    private final Map<String, Known> known = new ConcurrentHashMap<>();
    /** Each UUID's last session, whose state the next session of that UUID takes over. */
    private final Map<UUID, StandinPlayer> lastSessions = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, Locale> locales = new ConcurrentHashMap<>();
    /** Cookies each client name stored, for the whole run. */
    private final Map<String, Map<NamespacedKey, byte[]>> cookies = new ConcurrentHashMap<>();
    private final List<String> standins = new ArrayList<>();
    private final List<ClassLoader> classpathPlugins = new ArrayList<>();
    private final AtomicInteger ports = new AtomicInteger(50000);
    private boolean withServices;
    private AutoCloseable outside;
    private volatile boolean started;
    private volatile boolean stopped;

    /**
     * A server on {@code folder} (plugins in {@code folder/plugins}).
     *
     * @param onlineMode the online-mode flag the plugins read
     */
    public StandinServer(Path folder, boolean onlineMode) {
        this.folder = folder;
        this.onlineMode = onlineMode;
    }

    // ---- console entry -----------------------------------------------------------------------

    /** Runs the console server; see the class comment for the arguments and lines. */
    public static void main(String[] args) throws Exception {
        Path folder = null;
        boolean online = false;
        boolean outside = false;
        List<String> with = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--online" -> online = true;
                case "--services" -> outside = true;
                case "--with" -> {
                    if (i + 1 < args.length) {
                        for (String name : args[++i].split(",")) {
                            if (!name.isBlank()) {
                                with.add(name.strip());
                            }
                        }
                    }
                }
                default -> folder = Path.of(args[i]);
            }
        }
        if (folder == null) {
            System.err.println("Usage: java -jar paper-standin-server.jar <serverFolder> [--online]"
                    + " [--with Name1,Name2] [--services]");
            System.exit(2);
        }
        // Libraries' own log lines (the database pool's) in one line each, like the plugins' lines.
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s %5$s%6$s%n");
        StandinServer server = new StandinServer(folder, online);
        server.output.echo(true);
        with.forEach(server::withStandin);
        if (outside) {
            server.withServices();
        }
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.stopped && (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.strip().startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            server.play(line);
        }
        server.stop();
        // Libraries may leave threads behind (database pools); the server is done.
        System.exit(0);
    }

    // ---- in-process API ----------------------------------------------------------------------

    /** Loads the built-in stand-in plugin {@code name} (as {@code --with}), before the jar plugins. */
    public StandinServer withStandin(String name) {
        standins.add(name);
        return this;
    }

    /** Starts the outside-service stand-ins with the server (as {@code --services}). */
    public StandinServer withServices() {
        this.withServices = true;
        return this;
    }

    /**
     * Loads a plugin from a class loader: its {@code plugin.yml}, its main class and its resources
     * all come from {@code loader} (tests: the plugin's own classes on the test class path).
     */
    public StandinServer addClasspathPlugin(ClassLoader loader) {
        classpathPlugins.add(loader);
        return this;
    }

    /** Loads and enables every plugin, then ticks the main thread 20 times a second. */
    public void start() {
        if (started) {
            throw new IllegalStateException("already started");
        }
        started = true;
        Bukkit.setServer(this);
        if (withServices) {
            startServices();
        }
        ticker.start();
        ticker.executeAndWait(() -> {
            loadAll();
            for (PluginContext context : plugins.contexts()) {
                plugins.enable(context);
            }
            log("INFO Done: " + plugins.contexts().size() + " plugin(s); online-mode " + onlineMode);
        });
        ticker.awaitIdle(IDLE_TIMEOUT_MILLIS);
    }

    /** Runs one action line, waits until the server is idle and returns the lines printed meanwhile. */
    public List<String> play(String line) {
        int mark = output.size();
        perform(line.stripLeading());
        ticker.awaitIdle(IDLE_TIMEOUT_MILLIS);
        ticker.executeAndWait(() -> online.forEach(StandinPlayer::printMenuChanges));
        return output.since(mark);
    }

    /** Every line printed so far. */
    public List<String> output() {
        return output.since(0);
    }

    /** The online player with this name (case ignored), or null. */
    public Player player(String name) {
        return find(name);
    }

    /** Kicks the players, disables the plugins in reverse order and stops the threads. */
    public synchronized void stop() {
        if (!started || stopped) {
            return;
        }
        stopped = true;
        log("INFO Stopping the server");
        ticker.executeAndWait(() -> {
            for (StandinPlayer player : online) {
                player.kick(Component.text("Server closed"));
            }
            List<PluginContext> contexts = new ArrayList<>(plugins.contexts());
            Collections.reverse(contexts);
            for (PluginContext context : contexts) {
                plugins.disablePlugin(context.plugin());
            }
        });
        ticker.stop();
        if (outside != null) {
            try {
                outside.close();
            } catch (Exception failure) {
                log("WARNING Outside services did not stop cleanly: " + failure);
            }
        }
        log("INFO Server stopped");
    }

    // ---- loading -----------------------------------------------------------------------------

    private void startServices() {
        try {
            Class<?> type = Class.forName("net.lorletix.standin.services.OutsideServices");
            outside = (AutoCloseable) type.getMethod("start", Path.class).invoke(null, folder);
            log("INFO Outside services started");
        } catch (ClassNotFoundException missing) {
            log("WARNING No outside services in this build: going on without them");
        } catch (InvocationTargetException failed) {
            log("SEVERE Outside services failed to start: " + failed.getCause());
            failed.getCause().printStackTrace();
        } catch (ReflectiveOperationException | ClassCastException broken) {
            log("SEVERE Outside services cannot be started: " + broken);
        }
    }

    private void loadAll() {
        ClassLoader own = StandinServer.class.getClassLoader();
        for (String name : standins) {
            URL description = own.getResource("standin-plugins/" + name + ".yml");
            if (description == null) {
                log("WARNING No built-in stand-in plugin named " + name);
                continue;
            }
            load(description, own, own::getResource);
        }
        Path dir = folder.resolve("plugins");
        if (Files.isDirectory(dir)) {
            List<Path> jars;
            try (Stream<Path> files = Files.list(dir)) {
                jars = files.filter(f -> f.toString().endsWith(".jar")).sorted().toList();
            } catch (IOException unreadable) {
                log("SEVERE Cannot list " + dir + ": " + unreadable);
                jars = List.of();
            }
            for (Path jar : jars) {
                loadJar(jar, own);
            }
        }
        for (ClassLoader loader : classpathPlugins) {
            URL description = loader.getResource("plugin.yml");
            if (description == null) {
                log("SEVERE No plugin.yml on the class path");
                continue;
            }
            load(description, loader, loader::getResource);
        }
    }

    private void loadJar(Path jar, ClassLoader parent) {
        try (JarFile file = new JarFile(jar.toFile())) {
            if (file.getEntry("plugin.yml") == null) {
                log("SEVERE Could not load '" + jar + "': no plugin.yml");
                return;
            }
            URLClassLoader loader = new URLClassLoader(jar.getFileName().toString(),
                    new URL[]{jar.toUri().toURL()}, parent);
            // Resources come from this jar only, not from the server or other plugins.
            load(loader.findResource("plugin.yml"), loader, loader::findResource);
        } catch (IOException unreadable) {
            log("SEVERE Could not load '" + jar + "': " + unreadable);
        }
    }

    /** Reads a plugin.yml, creates the main class and records the plugin. */
    private void load(URL description, ClassLoader loader, Function<String, URL> resources) {
        Map<?, ?> yml;
        try (InputStream in = description.openStream()) {
            yml = new Yaml().load(in);
        } catch (Exception unreadable) {
            log("SEVERE Invalid plugin.yml at " + description + ": " + unreadable);
            return;
        }
        String name = String.valueOf(yml.get("name"));
        String version = String.valueOf(yml.get("version"));
        String main = String.valueOf(yml.get("main"));
        if (plugins.getPlugin(name) != null) {
            log("SEVERE Ambiguous plugin name '" + name + "': only the first is loaded");
            return;
        }
        Map<String, String> permissions = new LinkedHashMap<>();
        if (yml.get("permissions") instanceof Map<?, ?> nodes) {
            for (Map.Entry<?, ?> node : nodes.entrySet()) {
                if (node.getValue() instanceof Map<?, ?> values && values.get("default") != null) {
                    permissions.put(String.valueOf(node.getKey()), String.valueOf(values.get("default")));
                }
            }
        }
        log("INFO Loading " + name + " v" + version);
        PluginContext context = new PluginContext(this, new PluginDescriptionFile(name, version, main),
                new File(folder.resolve("plugins").toFile(), name), resources, output);
        try {
            context.create(Class.forName(main, true, loader));
        } catch (ReflectiveOperationException | LinkageError | ClassCastException broken) {
            Throwable cause = broken instanceof InvocationTargetException target ? target.getCause() : broken;
            log("SEVERE Could not load plugin " + name + ": " + cause);
            cause.printStackTrace();
            return;
        }
        plugins.add(context, permissions);
    }

    // ---- actions -----------------------------------------------------------------------------

    private void perform(String line) {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        int colon = line.indexOf(": ");
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            chat(line.substring(0, colon), line.substring(colon + 2));
            return;
        }
        String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
                case "join" -> join(words[1], words.length > 2 ? words[2] : "127.0.0.1",
                        words.length > 3 ? UUID.fromString(words[3]) : null);
                case "click" -> withPlayer(words[1], player -> {
                    if (!player.hasMenu()) {
                        log("INFO " + player.getName() + " has no menu open");
                        return;
                    }
                    plugins.callEvent(new InventoryClickEvent(player.getOpenInventory(), Integer.parseInt(words[2])));
                });
                case "close" -> withPlayer(words[1], StandinPlayer::closeInventory);
                case "move" -> withPlayer(words[1], player -> move(player, Double.parseDouble(words[2]),
                        Double.parseDouble(words[3]), Double.parseDouble(words[4])));
                case "quit" -> withPlayer(words[1], this::disconnect);
                case "op" -> {
                    ops.add(words[1].toLowerCase(Locale.ROOT));
                    log("INFO Made " + words[1] + " a server operator");
                }
                case "locale" -> {
                    Locale locale = Locale.forLanguageTag(words[2].replace('_', '-'));
                    locales.put(words[1].toLowerCase(Locale.ROOT), locale);
                    StandinPlayer player = find(words[1]);
                    if (player != null) {
                        player.locale(locale);
                    }
                }
                case "wait" -> ticker.awaitTicks(Long.parseLong(words[1]));
                case "tab" -> {
                    // The partial line keeps its trailing space: "2fa " asks for the first argument.
                    String[] parts = line.split("\\s+", 3);
                    tab(parts[1], parts.length > 2 ? parts[2] : "");
                }
                case "stop" -> stop();
                default -> ticker.execute(() -> commands.dispatch(console, line.startsWith("/") ? line.substring(1) : line));
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException bad) {
            log("WARNING Bad action line '" + line + "': " + bad);
        }
    }

    /** Runs {@code action} on the main thread for an online player, or says there is none. */
    private void withPlayer(String name, java.util.function.Consumer<StandinPlayer> action) {
        ticker.execute(() -> {
            StandinPlayer player = find(name);
            if (player == null) {
                log("INFO No player named " + name + " is online");
                return;
            }
            action.accept(player);
        });
    }

    private void join(String name, String address, UUID uuid) {
        ticker.background(() -> {
            UUID id = uuid != null ? uuid
                    : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            InetAddress from;
            try {
                from = InetAddress.getByName(address);
            } catch (IOException bad) {
                log("WARNING Bad address " + address + ": " + bad);
                return;
            }
            String key = name.toLowerCase(Locale.ROOT);
            ReadablePlayerCookieConnection connection = cookie -> {
                byte[] value = cookies.getOrDefault(key, Map.of()).get(cookie);
                return CompletableFuture.completedFuture(value == null ? null : value.clone());
            };
            log("INFO UUID of player " + name + " is " + id);
            AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, from, from, id, connection);
            plugins.callEvent(event);
            if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
                output.line("[kick " + name + "] ", Text.plain(event.kickMessage()));
                return;
            }
            ticker.executeAndWait(() -> connect(name, id, from));
        });
    }

    private void connect(String name, UUID id, InetAddress from) {
        StandinPlayer old = find(name);
        if (old != null) {
            old.kick(Component.text("You logged in from another location"));
        }
        String key = name.toLowerCase(Locale.ROOT);
        StandinPlayer player = new StandinPlayer(this, name, id, new InetSocketAddress(from, ports.incrementAndGet()),
                locales.getOrDefault(key, Locale.US), world.getSpawnLocation());
        StandinPlayer last = lastSessions.get(id);
        if (last != null) {
            player.resume(last);
        }
        known.put(key, new Known(name, id));
        player.online(true);
        online.add(player);
        log("INFO " + name + "[/" + from.getHostAddress() + "] logged in");
        PlayerJoinEvent event = new PlayerJoinEvent(player,
                Component.text(name + " joined the game", NamedTextColor.YELLOW));
        plugins.callEvent(event);
        if (event.joinMessage() != null) {
            sendMessage(event.joinMessage());
        }
    }

    /** Takes a player off the server (main thread): menu closed, quit event, quit message. */
    void disconnect(StandinPlayer player) {
        if (!online.contains(player)) {
            return;
        }
        player.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(player,
                Component.text(player.getName() + " left the game", NamedTextColor.YELLOW));
        plugins.callEvent(event);
        player.online(false);
        online.remove(player);
        lastSessions.put(player.getUniqueId(), player);
        if (event.quitMessage() != null) {
            sendMessage(event.quitMessage());
        }
    }

    private void chat(String name, String text) {
        StandinPlayer player = find(name);
        if (player == null) {
            log("INFO No player named " + name + " is online");
            return;
        }
        if (text.startsWith("/")) {
            ticker.execute(() -> {
                PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
                plugins.callEvent(event);
                if (event.isCancelled() || !player.isOnline()) {
                    return;
                }
                log("INFO " + player.getName() + " issued server command: " + event.getMessage());
                commands.dispatch(player, event.getMessage().substring(1));
            });
            return;
        }
        ticker.background(() -> {
            AsyncChatEvent event = new AsyncChatEvent(true, player, Component.text(text));
            plugins.callEvent(event);
            if (!event.isCancelled()) {
                output.line("[chat] ", "<" + player.getName() + "> " + Text.plain(event.message()));
            }
        });
    }

    private void move(StandinPlayer player, double x, double y, double z) {
        Location from = player.getLocation();
        Location to = new Location(from.getWorld(), x, y, z, from.getYaw(), from.getPitch());
        PlayerMoveEvent event = new PlayerMoveEvent(player, from.clone(), to);
        plugins.callEvent(event);
        Location end = event.isCancelled() || event.getTo() == null ? from : event.getTo();
        player.moveTo(end);
        output.line("[move " + player.getName() + "] ", (end.getWorld() == null ? "?" : end.getWorld().getName())
                + " " + Text.number(end.getX()) + " " + Text.number(end.getY()) + " " + Text.number(end.getZ()));
    }

    private void tab(String who, String partial) {
        String text = partial.startsWith("/") ? partial.substring(1) : partial;
        ticker.execute(() -> {
            CommandSender sender = who.equalsIgnoreCase("console") ? console : find(who);
            if (sender == null) {
                log("INFO No player named " + who + " is online");
                return;
            }
            output.line("[tab " + sender.getName().replace("CONSOLE", "console") + "] ",
                    String.join(" ", commands.complete(sender, text)));
        });
    }

    // ---- for the other parts of the server ---------------------------------------------------

    Output out() {
        return output;
    }

    Ticker ticker() {
        return ticker;
    }

    Plugins plugins() {
        return plugins;
    }

    Services services() {
        return services;
    }

    CommandRegistry commands() {
        return commands;
    }

    /** A server log line, {@code [server] LEVEL text}. */
    void log(String text) {
        output.line("[server] ", text);
    }

    boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    void storeCookie(String name, NamespacedKey key, byte[] value) {
        cookies.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new ConcurrentHashMap<>())
                .put(key, value == null ? new byte[0] : value.clone());
    }

    private StandinPlayer find(String name) {
        for (StandinPlayer player : online) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** A player seen in this run, whether online or not. */
    private final class Known implements OfflinePlayer {

        private final String name;
        private final UUID uuid;

        private Known(String name, UUID uuid) {
            this.name = name;
            this.uuid = uuid;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public boolean isOnline() {
            return getPlayer() != null;
        }

        @Override
        public Player getPlayer() {
            StandinPlayer player = find(name);
            return player != null && player.getUniqueId().equals(uuid) ? player : null;
        }
    }

    // ---- Server ------------------------------------------------------------------------------

    @Override
    public void sendMessage(Component message) {
        output.line("[broadcast] ", Text.plain(message));
    }

    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public String getVersion() {
        return "standin-1.0.0 (MC: " + MINECRAFT_VERSION + ")";
    }

    @Override
    public String getMinecraftVersion() {
        return MINECRAFT_VERSION;
    }

    @Override
    public boolean getOnlineMode() {
        return onlineMode;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online);
    }

    @Override
    public Player getPlayerExact(String name) {
        return find(name);
    }

    @Override
    public Player getPlayer(String name) {
        StandinPlayer exact = find(name);
        if (exact != null) {
            return exact;
        }
        // The online name that starts with the text and is closest in length, as on a server.
        String start = name.toLowerCase(Locale.ROOT);
        StandinPlayer best = null;
        for (StandinPlayer player : online) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(start)
                    && (best == null || player.getName().length() < best.getName().length())) {
                best = player;
            }
        }
        return best;
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        StandinPlayer player = find(name);
        return player != null ? player : known.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer cached = getOfflinePlayerIfCached(name);
        return cached != null ? cached
                : new Known(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return ticker;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return ticker.global;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return ticker.async;
    }

    @Override
    public CommandMap getCommandMap() {
        return commands;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
        return new StandinInventory(owner, size, title == null ? Component.text("Chest") : title);
    }
}
