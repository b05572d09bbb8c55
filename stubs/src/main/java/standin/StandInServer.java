// stubs/: a plain stand-in for a Minecraft server, not a game. It loads plug-in jars through their
// plugin.yml, runs console lines from standard input and prints what players would see.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    private static final long TICK_NANOS = 50_000_000L;

    private final File root;
    private final PrintStream out;
    private final StandInWorld world = new StandInWorld(this);
    private final ConsoleCommandSender console = new Console();
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, String> seenNames = new HashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<String, Boolean> grants = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Plugin> plugins = new ArrayList<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private long nextTickAt = System.nanoTime();

    /** A server whose plugins/ folder lies in root and whose output goes to out. */
    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
    }

    /** The arguments are plug-in jars; the console is standard input, and its end stops the server. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        for (String jar : args) {
            server.load(new File(jar));
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException exception) {
                server.print("[error] console: " + exception.getMessage());
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        // Ticks and console lines share this thread; ticks run whenever no line is waiting.
        while (true) {
            String line = lines.poll(server.nextTickAt - System.nanoTime(), TimeUnit.NANOSECONDS);
            if (line == null) {
                server.pace(System.nanoTime());
            } else if (!server.console(line)) {
                return;
            }
        }
    }

    /** Reads plugin.yml from the jar (or class folder), creates its main class and enables it. */
    public void load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        URL descriptionUrl = loader.findResource("plugin.yml");
        if (descriptionUrl == null) {
            throw new IllegalArgumentException(jar + " holds no plugin.yml");
        }
        Map<String, Object> description;
        try (InputStream in = descriptionUrl.openStream()) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        JavaPlugin plugin = Class.forName(String.valueOf(description.get("main")), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        // Only the lower-case bare name is registered, with no aliases and no plug-in-prefixed
        // label, and a later jar declaring the same name replaces the earlier one; Bukkit keeps
        // the first and reaches the other by its prefix.
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((command, settings) -> commands.put(command.toString().toLowerCase(Locale.ROOT),
                    new PluginCommand(settings instanceof Map<?, ?> map && map.get("usage") != null
                            ? map.get("usage").toString() : null, plugin)));
        }
        if (description.get("permissions") instanceof Map<?, ?> declared) {
            declared.forEach((node, settings) -> {
                if (settings instanceof Map<?, ?> map && map.get("default") != null) {
                    permissionDefaults.put(node.toString(), map.get("default").toString().toLowerCase(Locale.ROOT));
                }
            });
        }
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + name + "] " + (record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ")
                        + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin.init(this, name, new File(root, "plugins/" + name), logger);
        plugins.add(plugin);
        // No onLoad runs, and plug-ins are enabled in argument order, with no depend or softdepend
        // ordering as on a Bukkit server.
        plugin.onEnable();
    }

    /** Runs one console line; false once it was stop. */
    public boolean console(String line) {
        String[] words = line.strip().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "join" -> join(words[1]);
                case "quit" -> quit(player(words[1]));
                // No PlayerRespawnEvent is fired here, so handlers cannot move the respawn point
                // as on a server.
                case "respawn" -> player(words[1]).respawn(spawn());
                case "tab" -> tab(player(words[1]), words[2], rest(words, 3, line.endsWith(" ")));
                case "op" -> ops.add(words[1].toLowerCase(Locale.ROOT));
                case "deop" -> ops.remove(words[1].toLowerCase(Locale.ROOT));
                case "perm" -> grants.put(words[1].toLowerCase(Locale.ROOT) + ' ' + words[2],
                        Boolean.parseBoolean(words[3]));
                case "tp" -> player(words[1]).teleport(new Location(world, Double.parseDouble(words[2]),
                        Double.parseDouble(words[3]), Double.parseDouble(words[4])));
                case "hit" -> damage(player(words[2]), player(words[1]), Double.parseDouble(words[3]));
                case "shoot" -> damage(player(words[2]), new Arrow(this, player(words[1])), Double.parseDouble(words[3]));
                case "mine" -> mine(player(words[1]), words[2]);
                case "wait" -> pace(System.nanoTime() + (long) (Double.parseDouble(words[1]) * 1_000_000_000L));
                case "status" -> print("[status] " + player(words[1]).status());
                case "blocks" -> print("[blocks] " + world.blocksAround(player(words[1]).getLocation(), 3));
                case "stop" -> {
                    stop();
                    return false;
                }
                default -> {
                    if (words[0].endsWith(":")) {
                        dispatch(player(words[0].substring(0, words[0].length() - 1)), words[1], rest(words, 2, false));
                    } else {
                        dispatch(console, words[0], rest(words, 1, false));
                    }
                }
            }
        } catch (RuntimeException | InterruptedException exception) {
            print("[error] " + line + ": " + exception);
        }
        return true;
    }

    /** Runs ticks directly, without waiting for the clock. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    private void stop() {
        // Disables in load order here; Bukkit disables plug-ins in reverse, the last loaded first.
        for (Plugin plugin : new ArrayList<>(plugins)) {
            disablePlugin(plugin);
        }
    }

    /** Runs each tick due by the given time, none before its own time: 20 ticks a second. */
    private void pace(long until) throws InterruptedException {
        while (nextTickAt <= until) {
            TimeUnit.NANOSECONDS.sleep(nextTickAt - System.nanoTime());
            tick();
            nextTickAt += TICK_NANOS;
        }
    }

    private void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.due > currentTick) {
                continue;
            }
            if (task.period > 0) {
                task.due += task.period;
            } else {
                tasks.remove(task);
            }
            try {
                task.runnable.run();
            } catch (RuntimeException exception) {
                print("[error] task of " + task.plugin.getName() + ": " + exception);
            }
        }
        for (StandInPlayer player : new ArrayList<>(online.values())) {
            player.tick();
        }
    }

    private String[] rest(String[] words, int from, boolean openLast) {
        String[] args = Arrays.copyOfRange(words, Math.min(from, words.length), words.length + (openLast ? 1 : 0));
        if (openLast) {
            args[args.length - 1] = "";
        }
        return args;
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = online.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private Location spawn() {
        return new Location(world, 0.5, 64.0, 0.5);
    }

    private void join(String name) {
        if (online.containsKey(name.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException(name + " is already online");
        }
        // Offline-mode servers derive the UUID from the name, so it stays across restarts.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer player = new StandInPlayer(this, id, name, spawn());
        online.put(name.toLowerCase(Locale.ROOT), player);
        seenNames.put(id, name);
        print(name + " joined the game.");
        callEvent(new PlayerJoinEvent(player));
    }

    private void quit(StandInPlayer player) {
        // No PlayerQuitEvent is fired here, unlike a server.
        online.remove(player.getName().toLowerCase(Locale.ROOT));
        player.quit();
        print(player.getName() + " left the game.");
    }

    private void mine(StandInPlayer player, String materialName) {
        Material material = Material.matchMaterial(materialName);
        if (material == null || !material.isBlock()) {
            throw new IllegalArgumentException("no block " + materialName);
        }
        Location feet = player.getLocation();
        Block block = world.getBlockAt(feet.getBlockX(), feet.getBlockY() - 1, feet.getBlockZ());
        block.setType(material, false);
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        callEvent(event);
        if (!event.isCancelled()) {
            // The block turns to air with nothing dropped, where a server drops its items unless a
            // handler turns drops off.
            block.setType(Material.AIR, false);
            print("[mine] " + player.getName() + " broke " + material.name().toLowerCase(Locale.ROOT));
        }
    }

    private void tab(StandInPlayer player, String label, String[] args) {
        PluginCommand command = commands.get(label.toLowerCase(Locale.ROOT));
        // With no tab completer nothing is offered here, while Bukkit then asks an executor that
        // also completes and at last offers online player names.
        List<String> offered = command == null || command.getTabCompleter() == null ? null
                : command.getTabCompleter().onTabComplete(player, command, label, args);
        print("[tab] " + (offered == null ? "" : String.join(" ", offered)));
    }

    private void dispatch(CommandSender sender, String label, String[] args) {
        PluginCommand command = commands.get(label.toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        // Like a server, an executor that returns false shows the command's usage.
        if ((command.getExecutor() == null || !command.getExecutor().onCommand(sender, command, label, args))
                && command.getUsage() != null) {
            sender.sendMessage(command.getUsage().replace("<command>", label));
        }
    }

    /** Fires the damage event; what no handler cancelled comes off the victim's health. */
    void damage(StandInPlayer victim, Entity damager, double amount) {
        if (victim.isDead()) {
            return;
        }
        // Every hit lands at full amount here, with no armour reduction and no invulnerability
        // ticks after a hit as in the game.
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, victim, amount);
        callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        Player killer = damager instanceof Player player ? player
                : damager instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter
                        ? shooter : null;
        victim.hurt(event.getDamage(), killer);
    }

    void callEvent(Event event) {
        // Handlers run in registration order; their priority is not read here, while Bukkit runs
        // LOWEST first and MONITOR last.
        for (Registration registration : new ArrayList<>(registrations)) {
            if (!registration.type().isInstance(event) || registration.ignoreCancelled()
                    && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                registration.method().invoke(registration.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException exception) {
                Throwable cause = exception.getCause() == null ? exception : exception.getCause();
                print("[error] " + registration.plugin().getName() + " could not handle "
                        + event.getClass().getSimpleName() + ": " + cause);
            }
        }
    }

    /** What perm set, else the default in plugin.yml; the console counts as an operator. */
    boolean hasPermission(CommandSender sender, String node) {
        String name = sender.getName().toLowerCase(Locale.ROOT);
        Boolean granted = grants.get(name + ' ' + node);
        if (granted != null) {
            return granted;
        }
        boolean op = sender == console || ops.contains(name);
        // Undeclared permissions belong to operators, as on a server.
        return switch (permissionDefaults.getOrDefault(node, "op")) {
            case "true" -> true;
            case "false" -> false;
            // Only the spelling not op lands here; notop and !op, which Bukkit also reads as
            // not-op, fall to the op default.
            case "not op" -> !op;
            default -> op;
        };
    }

    void print(String text) {
        out.println(ChatColor.stripColor(text));
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(online.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer player : online.values()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        return player != null ? player : new Offline(id, seenNames.get(id));
    }

    @Override
    public int broadcastMessage(String message) {
        print("[broadcast] " + message);
        return online.size();
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned here, so a non-public handler is skipped, which Bukkit
        // would register too.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                registrations.add(new Registration(plugin, listener, method, method.getParameterTypes()[0],
                        handler.ignoreCancelled()));
            }
        }
    }

    /** Disables the plug-in and drops its commands, listeners and tasks. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugins.remove(plugin)) {
            return;
        }
        plugin.onDisable();
        commands.values().removeIf(command -> command.getPlugin() == plugin);
        registrations.removeIf(registration -> registration.plugin() == plugin);
        tasks.removeIf(task -> task.plugin == plugin);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable runnable, long delay) {
        return new Task(plugin, runnable, delay, 0L);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        // A period of 0 or below repeats every tick here; in Bukkit only 0 becomes 1, and a
        // negative period runs once.
        return new Task(plugin, runnable, delay, Math.max(1L, period));
    }

    private record Registration(Plugin plugin, Listener listener, Method method, Class<?> type,
                                boolean ignoreCancelled) {
    }

    private record Offline(UUID id, String name) implements OfflinePlayer {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public boolean isOnline() {
            return false;
        }
    }

    /** A delay of 0 runs on the next tick, as does 1. */
    private final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long due;
        private boolean cancelled;

        private Task(Plugin plugin, Runnable runnable, long delay, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.due = currentTick + Math.max(1L, delay);
            tasks.add(this);
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }
    }

    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            print("[" + getName() + "] " + message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String node) {
            return StandInServer.this.hasPermission(this, node);
        }
    }

    private static final class Arrow extends StandInEntity implements Projectile {
        private final Player shooter;

        private Arrow(StandInServer server, Player shooter) {
            super(server, UUID.randomUUID(), "Arrow", shooter.getLocation());
            this.shooter = shooter;
        }

        @Override
        public ProjectileSource getShooter() {
            return shooter;
        }
    }
}
