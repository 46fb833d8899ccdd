/*
 * Stand-in, not a Minecraft server: a console that loads plug-in jars, delivers their events, runs their
 * commands and scheduled tasks, and plays the players named in its console lines. See README.md.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class ConsoleServer implements Server, PluginManager, ServicesManager, BukkitScheduler {
    private record Registration(Plugin plugin, Listener listener, Method method, EventHandler handler) {
    }

    private record Service(Object provider, ServicePriority priority) {
    }

    private final Path folder;
    private final PrintStream out;
    private volatile Thread mainThread;
    private final ExecutorService main = Executors.newSingleThreadExecutor(task -> {
        mainThread = new Thread(task, "Server thread");
        mainThread.setDaemon(true);
        return mainThread;
    });
    private final ExecutorService pool = Executors.newCachedThreadPool(Thread.ofPlatform().daemon().factory());
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Service>> services = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Gamer> players = new ConcurrentHashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            say("CONSOLE", message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public ConsoleServer(Path folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    /** Usage: ConsoleServer [server folder]; loads plugins/*.jar there, then reads console lines. */
    public static void main(String[] args) throws Exception {
        ConsoleServer server = new ConsoleServer(Path.of(args.length > 0 ? args[0] : "."), System.out);
        Files.createDirectories(server.folder.resolve("plugins"));
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(server.folder.resolve("plugins"), "*.jar")) {
            for (Path jar : jars) {
                server.enable(new URLClassLoader(new URL[] {jar.toUri().toURL()}, ConsoleServer.class.getClassLoader()));
            }
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        do {
            line = in.readLine();
            try {
                server.line(line == null ? "stop" : line);
            } catch (RuntimeException failure) {
                server.say("Server", "Console line failed: " + failure);
            }
        } while (line != null && !line.trim().equals("stop"));
        System.exit(0);
    }

    /** Loads the plug-in whose plugin.yml the loader holds, and enables it on the main thread. */
    public JavaPlugin enable(ClassLoader loader) throws ReflectiveOperationException, IOException {
        URL resource = loader instanceof URLClassLoader jar ? jar.findResource("plugin.yml") : loader.getResource("plugin.yml");
        Map<?, ?> description;
        try (InputStream in = resource.openStream()) {
            description = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        List<String> names = description.get("commands") instanceof Map<?, ?> declared
                ? declared.keySet().stream().map(String::valueOf).toList() : List.of();
        Logger logger = Logger.getLogger(name);
        Arrays.stream(logger.getHandlers()).forEach(logger::removeHandler);
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                say(name, record.getLevel() + " " + record.getMessage()
                        + (record.getThrown() == null ? "" : ": " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin.init(this, name, folder.resolve("plugins").resolve(name).toFile(), logger, names);
        names.forEach(command -> commands.put(command, plugin.getCommand(command)));
        plugins.add(plugin);
        onMain(() -> plugin.setEnabled(true));
        return plugin;
    }

    /** Runs one console line; see README.md for the lines. */
    public void line(String line) {
        String[] words = line.stripLeading().split("\\s+", 3);
        Gamer player = words.length > 1 ? players.get(words[1]) : null;
        switch (words[0]) {
            case "stop" -> stop();
            case "join" -> join(words[1], words.length > 2 ? words[2] : "");
            case "quit", "chat", "cmd", "book", "hand", "tab" -> {
                if (player == null) {
                    say("Server", "No player " + (words.length > 1 ? words[1] : "") + " is online");
                    return;
                }
                String rest = words.length > 2 ? words[2] : "";
                switch (words[0]) {
                    case "quit" -> onMain(() -> quit(player));
                    case "chat" -> chat(player, rest);
                    case "cmd" -> onMain(() -> command(player, rest));
                    case "book" -> onMain(() -> book(player, rest));
                    case "hand" -> onMain(() -> say("Server", player.name + " holds " + player.inventory.getItem(0)));
                    default -> onMain(() -> complete(player, rest));
                }
            }
            default -> onMain(() -> dispatch(console, line.trim()));
        }
    }

    /** Disables every plug-in and stops the server's threads. */
    public void stop() {
        if (main.isShutdown()) {
            return;
        }
        onMain(() -> plugins.forEach(plugin -> plugin.setEnabled(false)));
        main.shutdown();
        pool.shutdown();
    }

    private void join(String name, String permissions) {
        Gamer player = new Gamer(name, Set.copyOf(Arrays.asList(permissions.split(","))));
        player.inventory.setItem(0, new ItemStack(Material.WRITABLE_BOOK));
        players.put(name, player);
        onMain(() -> call(new PlayerJoinEvent(player)));
    }

    private void quit(Gamer player) {
        player.online = false;
        players.remove(player.name, player);
        call(new PlayerQuitEvent(player));
    }

    private void chat(Gamer player, String message) {
        AsyncPlayerChatEvent event = call(new AsyncPlayerChatEvent(player, message, new HashSet<>(players.values())));
        if (!event.isCancelled()) {
            String rendered = String.format(event.getFormat(), player.getDisplayName(), event.getMessage());
            event.getRecipients().forEach(recipient -> recipient.sendMessage(rendered));
        }
    }

    private void command(Gamer player, String line) {
        PlayerCommandPreprocessEvent event = call(new PlayerCommandPreprocessEvent(player, line));
        if (!event.isCancelled()) {
            dispatch(player, event.getMessage().substring(1));
        }
    }

    private void book(Gamer player, String line) {
        boolean signing = line.startsWith("sign ");
        List<String> parts = Arrays.asList((signing ? line.substring(5) : line).split("\\|", -1));
        BookMeta meta = new BookMeta();
        meta.setTitle(parts.get(0).isEmpty() ? null : parts.get(0));
        meta.setPages(parts.subList(1, parts.size()));
        ItemStack held = player.inventory.getItem(0);
        if (held == null || held.getType() != Material.WRITABLE_BOOK) {
            held = new ItemStack(Material.WRITABLE_BOOK);
            player.inventory.setItem(0, held);
        }
        PlayerEditBookEvent event = call(new PlayerEditBookEvent(player, 0, meta, signing));
        if (!event.isCancelled()) {
            ItemStack updated = held.clone();
            updated.setItemMeta(event.getNewBookMeta());
            updated.setType(signing ? Material.WRITTEN_BOOK : Material.WRITABLE_BOOK);
            player.inventory.setItem(0, updated);
        }
    }

    private void complete(Gamer player, String partial) {
        String[] parts = partial.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        List<String> choices = command == null || command.getTabCompleter() == null ? List.of()
                : command.getTabCompleter().onTabComplete(player, command, parts[0],
                        Arrays.copyOfRange(parts, 1, parts.length));
        say(player.name, "completions " + choices);
    }

    private void dispatch(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label.substring(label.indexOf(':') + 1));
        // An unknown command, or one whose plug-in is disabled, only prints this line. Bukkit
        // would tell the sender the command is unknown, or throw CommandException for a disabled
        // plug-in.
        if (command == null || command.getExecutor() == null || !command.getPlugin().isEnabled()) {
            say("Server", sender.getName() + " issued /" + line);
            return;
        }
        // No permission test comes first and the boolean result is dropped. Bukkit's PluginCommand
        // checks the command's permission and sends its usage message when onCommand returns
        // false.
        command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(parts, 1, parts.length));
    }

    private <E extends PlayerEvent> E call(E event) {
        for (Registration registration : handlers) {
            if (!registration.plugin().isEnabled() || !registration.method().getParameterTypes()[0].isInstance(event)
                    || registration.handler().ignoreCancelled() && event instanceof Cancellable cancellable
                    && cancellable.isCancelled()) {
                continue;
            }
            try {
                registration.method().invoke(registration.listener(), event);
            } catch (InvocationTargetException failure) {
                say("Server", "Event handler failed: " + failure.getCause());
                failure.getCause().printStackTrace(out);
            } catch (IllegalAccessException failure) {
                say("Server", "Event handler is not accessible: " + failure);
            }
        }
        return event;
    }

    /** Runs the action on the main thread and waits for it. */
    private void onMain(Runnable action) {
        if (isPrimaryThread()) {
            action.run();
            return;
        }
        try {
            main.submit(action).get();
        } catch (ExecutionException failure) {
            say("Server", "Task failed: " + failure.getCause());
            failure.getCause().printStackTrace(out);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException | Error failure) {
                say("Server", "Task failed: " + failure);
                failure.printStackTrace(out);
            }
        };
    }

    private void say(String who, String message) {
        out.println("[" + who + "] " + message);
    }

    /**
     * These three methods return fixed strings, where a real server reports its own name and
     * versions.
     */
    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "standin-1.0 (MC: 1.21.4)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) {
                handlers.add(new Registration(plugin, listener, method, handler));
            }
        }
        handlers.sort(Comparator.comparing(registration -> registration.handler().priority()));
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        // Only the enabled flag changes: handlers stay registered but call skips them, services
        // stay loadable, and queued tasks still run. Bukkit's disablePlugin also unregisters the
        // plug-in's listeners and services and cancels its tasks.
        onMain(() -> ((JavaPlugin) plugin).setEnabled(false));
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        services.computeIfAbsent(service, key -> new CopyOnWriteArrayList<>()).add(new Service(provider, priority));
    }

    @Override
    public <T> T load(Class<T> service) {
        return services.getOrDefault(service, List.of()).stream().max(Comparator.comparing(Service::priority))
                .map(found -> service.cast(found.provider())).orElse(null);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        Future<?> future = main.submit(guarded(task));
        // There are no ticks: the task runs as soon as the single main thread is free, not on the
        // next tick as in Bukkit.
        return () -> future.cancel(false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Future<?> future = pool.submit(guarded(task));
        return () -> future.cancel(false);
    }

    /** A player played from the console. */
    private final class Gamer implements Player {
        private final String name;
        private final Set<String> permissions;
        private final UUID id;
        private final PlayerInventory inventory = new PlayerInventory();
        private volatile boolean online = true;

        private Gamer(String name, Set<String> permissions) {
            this.name = name;
            this.permissions = permissions;
            // The id is derived the way an offline-mode server derives it, so a name always gives
            // the same id. An online-mode server would use the account's UUID instead.
            id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDisplayName() {
            return name;
        }

        @Override
        public boolean hasPermission(String permission) {
            // Only names listed in the join line count. There are no operators and no permission
            // defaults from plugin.yml, which Bukkit would apply.
            return permissions.contains(permission);
        }

        @Override
        public void sendMessage(String message) {
            say(name, message);
        }

        @Override
        public void sendMessage(UUID sender, String message) {
            say(name, message);
        }

        @Override
        public Spigot spigot() {
            return (BaseComponent component) -> say(name, component.toPlainText()
                    + (component.getClickEvent() == null ? "" : " (click: " + component.getClickEvent().getValue() + ")"));
        }

        @Override
        public boolean performCommand(String command) {
            onMain(() -> dispatch(this, command));
            return true;
        }

        @Override
        public void kickPlayer(String reason) {
            // No PlayerKickEvent is fired before the quit, unlike Bukkit, where that event can
            // cancel the kick or change its message.
            onMain(() -> quit(this));
            say(name, "kicked: " + reason);
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        @Override
        public boolean isValid() {
            return online;
        }

        @Override
        public PlayerInventory getInventory() {
            return inventory;
        }
    }
}
