// Stand-in for a Paper or Folia server, not Minecraft: one plug-in, one world's clock, the schedulers
// and TimeSkipEvent, driven by console lines or by tests.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.TimeSkipEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    private final boolean folia;
    private final File pluginsFolder;
    private final StandInWorld world = new StandInWorld();
    private final List<Task> tasks = new ArrayList<>();
    private final Map<Method, Listener> handlers = new LinkedHashMap<>();
    private long currentTick;
    private File dataFolder;
    private Plugin plugin;

    public StandInServer(boolean folia, File pluginsFolder) {
        this.folia = folia;
        this.pluginsFolder = pluginsFolder;
        Bukkit.setServer(this);
    }

    // Loads the plug-in in a jar or classes folder by its plugin.yml, as a server does, and enables it.
    public void load(File location) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {location.toURI().toURL()}, getClass().getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!folia && name.startsWith("io.papermc.paper.threadedregions.")) {
                    throw new ClassNotFoundException(name);
                }
                // Child-first for the plug-in's own classes.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> own = findLoadedClass(name);
                    if (own == null && findResource(name.replace('.', '/') + ".class") != null) {
                        own = findClass(name);
                    }
                    return own != null ? own : super.loadClass(name, resolve);
                }
            }
        };
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        dataFolder = new File(pluginsFolder, (String) description.get("name"));
        plugin = (Plugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.onEnable();
    }

    /**
     * On disable, Bukkit also cancels the plug-in's tasks and unregisters its listeners, but this
     * stub only calls onDisable, so both keep running.
     */
    public void stop() {
        plugin.onDisable();
        plugin = null;
    }

    public File dataFolder() {
        return dataFolder;
    }

    public boolean isPluginEnabled(Plugin plugin) {
        return this.plugin == plugin;
    }

    // Each tick runs the due tasks, then the daylight cycle moves the time on by one, with no event.
    public void tick(long count) {
        for (long i = 0; i < count; i++) {
            currentTick++;
            tasks.removeIf(task -> task.cancelled);
            for (Task task : new ArrayList<>(tasks)) {
                if (!task.cancelled && task.due <= currentTick) {
                    task.due += task.period;
                    task.action.accept(task);
                }
            }
            world.time++;
        }
    }

    // Changes the time with no event, as a mod or data pack can.
    public void jump(long amount) {
        world.time += amount;
    }

    public PluginManager getPluginManager() {
        return this;
    }

    public List<World> getWorlds() {
        return List.of(world);
    }

    public BukkitScheduler getScheduler() {
        return this;
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.put(method, listener);
            }
        }
    }

    /**
     * The plugin argument is ignored here, so a disabled plug-in can still schedule, whereas
     * Bukkit rejects a task from a disabled plug-in.
     */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        if (folia) {
            throw new UnsupportedOperationException("Folia has no BukkitScheduler");
        }
        return runAtFixedRate(plugin, scheduled -> task.run(), delay, period);
    }

    // Folia's global region scheduler: hands the task to the consumer on each run.
    public Task runAtFixedRate(Plugin plugin, Consumer<Task> action, long delay, long period) {
        Task task = new Task();
        task.action = action;
        // Folia throws for an initial delay or period below 1, but here the delay is raised to 1
        // and the period is not checked.
        task.due = currentTick + Math.max(1, delay);
        task.period = period;
        tasks.add(task);
        return task;
    }

    public static final class Task implements BukkitTask {
        private Consumer<Task> action;
        private long due;
        private long period;
        private boolean cancelled;

        public void cancel() {
            cancelled = true;
        }
    }

    private final class StandInWorld implements World {
        private final UUID uid = UUID.randomUUID();
        private long time;

        public UUID getUID() {
            return uid;
        }

        public long getFullTime() {
            return time;
        }

        // Fires TimeSkipEvent and, unless it is cancelled, moves the time by its skip amount.
        public void setFullTime(long newTime) {
            TimeSkipEvent event = new TimeSkipEvent(this, newTime - time);
            handlers.forEach((method, listener) -> {
                if (!event.isCancelled() || !method.getAnnotation(EventHandler.class).ignoreCancelled()) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
            if (!event.isCancelled()) {
                time += event.getSkipAmount();
            }
        }
    }

    // The start: java -jar <this jar> <plug-in jar> [--folia], then console lines.
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%n");
        StandInServer server = new StandInServer(List.of(args).contains("--folia"), new File("plugins"));
        server.load(new File(args[0]));
        Pattern command = Pattern.compile("(time set|time add|jump|tick) (-?\\d{1,18})");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null && !line.trim().equals("stop")) {
            Matcher matcher = command.matcher(line.trim());
            if (!matcher.matches()) {
                System.out.println("usage: time set N | time add N | jump N | tick N | stop");
                continue;
            }
            long n = Long.parseLong(matcher.group(2));
            switch (matcher.group(1)) {
                case "time set" -> server.world.setFullTime(n);
                case "time add" -> server.world.setFullTime(server.world.time + n);
                case "jump" -> server.jump(n);
                default -> {
                    server.tick(n);
                    System.out.println("full time " + server.world.time);
                }
            }
        }
        server.stop();
    }
}
