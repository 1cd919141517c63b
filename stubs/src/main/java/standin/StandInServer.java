// Stand-in for the server: loads the plug-in (and stand-in plug-ins) the way a Bukkit server does,
// ticks a main thread 20 times a second, and plays players from a line console (see Console).
//
// CLI: java [-Dopeninv.modrinth.api=URL] -jar stubs-1.0.0-server.jar <plugin jar or classes dir>
//          [--dir <server folder>] [--with PriVault,SmartBackpackX,LuckPerms]
// In-process (tests): start(...), run(lines...), stop(). One server per JVM at a time.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server {
    private static final Object OUT = new Object();
    private static volatile StringBuilder capture;
    private static StringBuilder transcript = new StringBuilder();
    private static volatile StandInServer current;

    private static final Map<String, String> STAND_INS = Map.of(
            "PriVault", "standin.plugins.PriVault",
            "SmartBackpackX", "me.ug88.smartbackpackx.SmartBackpackX",
            "LuckPerms", "standin.plugins.LuckPermsStandIn");

    private final File folder;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Logger logger = newLogger(null);
    private final ConsoleCommandSender console = new ConsoleSender();
    private final Map<String, Player> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, World> worlds = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, PluginCommand> commands = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final Object tickLock = new Object();
    private final Console consoleLines = new Console(this);
    private final Thread mainThread = new Thread(this::loop, "Stand-in server thread");
    private URLClassLoader loader;
    private volatile boolean running = true;
    private volatile long tick;

    private StandInServer(File folder) {
        this.folder = folder;
        worlds.put("world", new World("world"));
    }

    // ---- in-process API ------------------------------------------------------------------

    /** Loads and enables the stand-ins named, then the plug-in, and starts the ticking main thread. */
    public static StandInServer start(Path plugin, Path serverFolder, String... standIns) {
        StandInServer server;
        synchronized (StandInServer.class) {
            if (current != null) throw new IllegalStateException("A stand-in server is already running");
            server = new StandInServer(serverFolder.toAbsolutePath().toFile());
            synchronized (OUT) {
                transcript = new StringBuilder();
            }
            server.folder.mkdirs();
            Bukkit.setServer(server);
            current = server;
        }
        server.mainThread.start();
        server.onMain(() -> {
            for (String name : standIns) server.loadStandIn(name.trim());
            server.loadPlugin(plugin.toAbsolutePath().toFile());
        });
        return server;
    }

    /** The running server, or null. */
    public static StandInServer current() {
        return current;
    }

    /**
     * Runs console lines in order on the main thread ("wait N" lets N ticks pass) and returns what
     * was printed meanwhile (also echoed to System.out). "stop" stops the server.
     */
    public String run(String... lines) {
        StringBuilder out = new StringBuilder();
        synchronized (OUT) {
            capture = out;
        }
        try {
            for (String line : lines) {
                if (!running) break;
                String[] words = line.trim().split("\\s+");
                if (words[0].equalsIgnoreCase("stop")) {
                    stop();
                } else if (words[0].equalsIgnoreCase("wait")) {
                    try {
                        waitTicks(Long.parseLong(words[1]));
                    } catch (RuntimeException e) {
                        print("bad line: " + line);
                    }
                } else {
                    onMain(() -> consoleLines.execute(line));
                }
            }
        } finally {
            synchronized (OUT) {
                capture = null;
            }
        }
        return out.toString();
    }

    /** Disables the plug-ins, stops the threads and clears Bukkit's server. */
    public void stop() {
        if (!running) return;
        onMain(() -> {
            List<JavaPlugin> reversed = new ArrayList<>(plugins);
            Collections.reverse(reversed);
            for (JavaPlugin p : reversed) pluginManager.disablePlugin(p);
        });
        running = false;
        try {
            if (Thread.currentThread() != mainThread) mainThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        scheduler.shutdown(5000);
        synchronized (StandInServer.class) {
            Bukkit.setServer(null);
            current = null;
        }
        try {
            if (loader != null) loader.close();
        } catch (IOException ignored) {
        }
    }

    public boolean isRunning() {
        return running;
    }

    /** Same rule as Player.hasPermission, for online and offline players (used by the LuckPerms stand-in). */
    public boolean hasPermission(UUID player, String node) {
        Player p = byUuid(player);
        return p != null && p.hasPermission(node);
    }

    // ---- CLI ----------------------------------------------------------------------------

    public static void main(String[] args) throws IOException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        Path plugin = null;
        Path dir = null;
        String[] with = new String[0];
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dir") && i + 1 < args.length) dir = Paths.get(args[++i]);
            else if (args[i].equals("--with") && i + 1 < args.length) with = args[++i].split(",");
            else plugin = Paths.get(args[i]);
        }
        if (plugin == null) {
            System.err.println("usage: java -jar stubs-1.0.0-server.jar <plugin jar or classes dir> [--dir <server folder>] [--with PriVault,SmartBackpackX,LuckPerms]");
            System.exit(2);
        }
        if (dir == null) dir = Files.createTempDirectory("standin-server");
        StandInServer server = start(plugin, dir, with);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.isRunning() && (line = in.readLine()) != null) server.run(line);
        server.stop();
        System.exit(0);
    }

    // ---- output -------------------------------------------------------------------------

    /** Prints a line to System.out and, during run(...), to the text run returns. */
    public static void print(String line) {
        synchronized (OUT) {
            System.out.println(line);
            if (capture != null) capture.append(line).append('\n');
            transcript.append(line).append('\n');
        }
    }

    /** Everything printed since this server started, stop included. */
    public String output() {
        synchronized (OUT) {
            return transcript.toString();
        }
    }

    /** A logger printing "[prefix] message" (level named when above INFO); stack traces go to System.err. */
    static Logger newLogger(String prefix) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.setLevel(Level.INFO);
        SimpleFormatter formatter = new SimpleFormatter();
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String text = (prefix == null ? "" : "[" + prefix + "] ") + formatter.formatMessage(r);
                if (r.getLevel().intValue() > Level.INFO.intValue()) text = "[" + r.getLevel().getName() + "] " + text;
                print(text);
                if (r.getThrown() != null) r.getThrown().printStackTrace();
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return l;
    }

    // ---- main thread ---------------------------------------------------------------------

    private void loop() {
        long next = System.nanoTime() + 50_000_000L;
        while (running) {
            try {
                long waitNanos;
                while (running && (waitNanos = next - System.nanoTime()) > 0) {
                    Runnable job = jobs.poll(waitNanos, TimeUnit.NANOSECONDS);
                    if (job != null) job.run();
                }
            } catch (InterruptedException e) {
                return;
            }
            long now = System.nanoTime();
            next = now - next > 1_000_000_000L ? now + 50_000_000L : next + 50_000_000L;
            try {
                scheduler.heartbeat(tick + 1);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Error while ticking", t);
            }
            synchronized (tickLock) {
                tick++;
                tickLock.notifyAll();
            }
        }
        Runnable job;
        while ((job = jobs.poll()) != null) job.run();
    }

    /** Runs the job on the main thread (directly when already there) and waits for it. */
    void onMain(Runnable job) {
        if (Thread.currentThread() == mainThread) {
            job.run();
            return;
        }
        FutureTask<Void> task = new FutureTask<>(() -> {
            try {
                job.run();
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Error on the main thread", t);
            }
        }, null);
        jobs.add(task);
        try {
            task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    void waitTicks(long ticks) {
        synchronized (tickLock) {
            long target = tick + ticks;
            while (running && tick < target) {
                try {
                    tickLock.wait(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    // ---- loading --------------------------------------------------------------------------

    private void loadPlugin(File file) {
        try {
            PluginDescriptionFile desc;
            try (InputStream in = readResource(file, "plugin.yml")) {
                if (in == null) throw new IllegalArgumentException("no plugin.yml in " + file);
                desc = new PluginDescriptionFile(in);
            }
            loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, StandInServer.class.getClassLoader());
            Class<?> main = Class.forName(desc.getMain(), true, loader);
            JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
            enable(plugin, desc, file);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not load plugin " + file + ": " + e, e);
        }
    }

    private void loadStandIn(String name) {
        String className = STAND_INS.get(name);
        if (className == null) {
            print("unknown stand-in plug-in: " + name + " (known: PriVault, SmartBackpackX, LuckPerms)");
            return;
        }
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
            enable(plugin, new PluginDescriptionFile(name, "1.0.0", className), null);
        } catch (ReflectiveOperationException | LinkageError e) {
            print("stand-in plug-in " + name + " is not available: " + e);
        }
    }

    private void enable(JavaPlugin plugin, PluginDescriptionFile desc, File file) {
        plugin.standInInit(this, desc, new File(folder, "plugins/" + desc.getName()), file, newLogger(desc.getName()));
        pluginManager.addPlugin(plugin);
        plugins.add(plugin);
        registerCommands(plugin, desc);
        plugin.getLogger().info("Loading " + desc.getFullName());
        plugin.onLoad();
        pluginManager.enablePlugin(plugin);
    }

    /** Names first, then aliases not already taken; each also as "<plugin>:<label>". */
    private void registerCommands(JavaPlugin plugin, PluginDescriptionFile desc) {
        String prefix = desc.getName().toLowerCase(Locale.ROOT) + ":";
        List<PluginCommand> created = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : desc.getCommands().entrySet()) {
            PluginCommand c = new PluginCommand(e.getKey(), plugin);
            Map<String, Object> values = e.getValue();
            if (values.get("description") != null) c.setDescription(String.valueOf(values.get("description")));
            if (values.get("usage") != null) c.setUsage(String.valueOf(values.get("usage")));
            Object aliases = values.get("aliases");
            List<String> list = new ArrayList<>();
            if (aliases instanceof List<?> l) for (Object o : l) list.add(String.valueOf(o));
            else if (aliases != null) list.addAll(Arrays.asList(String.valueOf(aliases).split(",")));
            c.setAliases(list);
            created.add(c);
            String label = e.getKey().toLowerCase(Locale.ROOT);
            // A label already taken by an earlier plug-in is overwritten here, so the later
            // plug-in wins it. Bukkit's command map keeps the first plug-in's command on the plain
            // label and leaves a later one reachable only as "<plugin>:<label>".
            commands.put(label, c);
            commands.put(prefix + label, c);
        }
        for (PluginCommand c : created) {
            for (String alias : c.getAliases()) {
                String label = alias.trim().toLowerCase(Locale.ROOT);
                commands.putIfAbsent(label, c);
                commands.putIfAbsent(prefix + label, c);
            }
        }
    }

    private static InputStream readResource(File file, String name) throws IOException {
        if (file.isDirectory()) {
            File f = new File(file, name);
            return f.isFile() ? Files.newInputStream(f.toPath()) : null;
        }
        try (JarFile jar = new JarFile(file)) {
            ZipEntry entry = jar.getEntry(name);
            if (entry == null) return null;
            try (InputStream in = jar.getInputStream(entry)) {
                return new java.io.ByteArrayInputStream(in.readAllBytes());
            }
        }
    }

    // ---- players and worlds (for the console) ----------------------------------------------

    /** The known player with that name (ignoring case), created when create is true. */
    Player known(String name, boolean create) {
        synchronized (players) {
            Player p = players.get(name.toLowerCase(Locale.ROOT));
            if (p == null && create) {
                p = new Player(name);
                players.put(name.toLowerCase(Locale.ROOT), p);
            }
            return p;
        }
    }

    World worldNamed(String name, boolean create) {
        synchronized (worlds) {
            World w = worlds.get(name);
            if (w == null && create) {
                w = new World(name);
                worlds.put(name, w);
            }
            return w;
        }
    }

    Map<String, PluginCommand> commandMap() {
        return commands;
    }

    JavaPlugin plugin(String name) {
        org.bukkit.plugin.Plugin p = pluginManager.getPlugin(name);
        return p instanceof JavaPlugin j && j.isEnabled() ? j : null;
    }

    private List<Player> allPlayers() {
        synchronized (players) {
            return new ArrayList<>(players.values());
        }
    }

    private Player byUuid(UUID id) {
        for (Player p : allPlayers()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    // ---- org.bukkit.Server -----------------------------------------------------------------

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        // A fixed string here; a real server reports its own build and the Minecraft version it
        // runs.
        return "1.0.0 (MC: 1.21)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21-R0.1-SNAPSHOT";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        List<Player> online = new ArrayList<>();
        for (Player p : allPlayers()) if (p.isOnline()) online.add(p);
        return Collections.unmodifiableList(online);
    }

    /** Exact name first (ignoring case), else the online player whose name starts with it most closely. */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String lower = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (Player p : getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
                int d = p.getName().length() - lower.length();
                if (d < delta) {
                    found = p;
                    delta = d;
                }
            }
        }
        return found;
    }

    @Override
    public Player getPlayer(UUID id) {
        Player p = byUuid(id);
        return p != null && p.isOnline() ? p : null;
    }

    @Override
    public Player getPlayerExact(String name) {
        Player p = known(name, false);
        return p != null && p.isOnline() ? p : null;
    }

    /** A known player, or a new record that has not played before. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = known(name, false);
        // An unknown name gives a fresh record built from the name alone, and it is not stored.
        // Bukkit's server may instead look the name up with a blocking web request and keeps the
        // offline players it hands out.
        return p != null ? p : new Player(name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = byUuid(id);
        return p != null ? p : new Player(null, id);
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        List<OfflinePlayer> list = new ArrayList<>();
        for (Player p : allPlayers()) if (p.hasPlayedBefore() || p.isOnline()) list.add(p);
        return list.toArray(new OfflinePlayer[0]);
    }

    @Override
    public List<World> getWorlds() {
        synchronized (worlds) {
            return new ArrayList<>(worlds.values());
        }
    }

    @Override
    public World getWorld(String name) {
        return worldNamed(name, false);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new Inventory(owner, size, title == null ? "Chest" : title, InventoryType.CHEST);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs "<label> [args...]" as the sender (no command-preprocess event). */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        if (parts.length == 0 || parts[0].isEmpty()) return false;
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "' in plugin "
                    + command.getPlugin().getDescription().getFullName(), t);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    @Override
    public int broadcastMessage(String message) {
        // Every online player receives the message with no permission check, and the count leaves
        // out the console. Bukkit's server sends only to senders holding its broadcast permission,
        // the console among them, and counts all of those recipients.
        int count = 0;
        for (Player p : getOnlinePlayers()) {
            p.sendMessage(message);
            count++;
        }
        console.sendMessage(message);
        return count;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** The console: messages are printed as they are; it has every permission. */
    private static final class ConsoleSender implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            if (message != null) print(message);
        }

        @Override
        public boolean hasPermission(String name) {
            // Always true here, for any node. Bukkit's console is an operator checked through its
            // permission attachments, so a permission whose default is false is denied to it.
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    }
}
