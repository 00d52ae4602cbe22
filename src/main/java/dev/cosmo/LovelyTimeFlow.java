/*
 * Turns sudden jumps in a world's clock into a gradual advance over many ticks. A once-per-tick
 * monitor keeps each world's full time in expectedTime. When the clock has moved more than 5 ticks
 * since the last check, the monitor rewinds it and starts an animation. onTimeSkip does the same
 * for announced skips by cancelling them. Each animation is a per-tick timer that adds a step,
 * updates expectedTime, and stops at the target or when the clock was changed elsewhere.
 * ignoringWorlds marks the plugin's own setFullTime calls so onTimeSkip does not react to them.
 */
package dev.cosmo;

import org.bstats.bukkit.Metrics;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.TimeSkipEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class LovelyTimeFlow extends JavaPlugin implements Listener {
    /**
     * Worlds whose time this plugin is setting at this moment; onTimeSkip returns early for them,
     * so the add, set, remove sequence must stay around each setFullTime.
     */
    private final Set<UUID> ignoringWorlds = new HashSet<>();
    /**
     * Last full time per world accepted as normal; the monitor and the animations compare the live
     * clock against it with a 5-tick tolerance.
     */
    private final Map<UUID, Long> expectedTime = new HashMap<>();
    /**
     * Cancel action of the running animation for each world; startSmoothTransition keeps at most
     * one per world.
     */
    private final Map<UUID, Runnable> transitionTasks = new HashMap<>();
    private boolean isFolia;
    private final Map<UUID, Runnable> monitorTasks = new HashMap<>();
    /**
     * Cancel action for the per-tick monitor, from whichever scheduler path was used.
     */
    private Runnable globalMonitorTaskCancel;

    @Override
    public void onEnable() {
        // Folia is detected by whether its region server class can be loaded.
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            isFolia = true;
            getLogger().info("Folia environment detected.");
        } catch (ClassNotFoundException e) {
            isFolia = false;
            getLogger().info("Standard Bukkit/Spigot/Paper environment detected. Using BukkitScheduler.");
        }

        getServer().getPluginManager().registerEvents(this, this);

        if (isFolia) {
            getLogger().info("Setting up Folia global time monitor...");
            globalMonitorTaskCancel = startFoliaGlobalMonitor();
        } else {
            // On Bukkit a single timer checks every loaded world each tick.
            globalMonitorTaskCancel = runTimerTaskGlobal(() -> {
                for (World world : getServer().getWorlds()) {
                    monitorTimeJump(world);
                }
            });
        }

        new Metrics(this, 31714);

        getLogger().info("Lovely Time Flow is enabled!");
    }

    @Override
    public void onDisable() {
        if (globalMonitorTaskCancel != null) {
            globalMonitorTaskCancel.run();
        }

        for (Runnable cancelAction : monitorTasks.values()) {
            cancelAction.run();
        }
        monitorTasks.clear();

        // Cancelling animations leaves each world at whatever time its last step set.
        for (Runnable cancelAction : transitionTasks.values()) {
            cancelAction.run();
        }
        transitionTasks.clear();

        // Clearing baselines means a later enable starts by recording fresh times instead of
        // comparing against stale ones.
        expectedTime.clear();
        ignoringWorlds.clear();

        getLogger().info("Lovely Time Flow is disabled!");
    }

    /**
     * The first call for a world only records a baseline. While an animation runs, the check is
     * skipped because the animation moves the baseline itself. Example: baseline 1000 and clock
     * 7000 give a skip of 6000, so the clock is reset to 1000 and animated to 7000. Normal flow of
     * a few ticks stays within 5 and simply becomes the new baseline.
     */
    private void monitorTimeJump(World world) {
        UUID uid = world.getUID();
        long current = world.getFullTime();

        if (!expectedTime.containsKey(uid)) {
            expectedTime.put(uid, current);
            return;
        }

        if (transitionTasks.containsKey(uid)) {
            return;
        }

        long lastTime = expectedTime.get(uid);
        long skipAmount = current - lastTime;

        if (Math.abs(skipAmount) > 5) {
            // A backwards jump is treated as a forward jump to the same time of day
            if (skipAmount < 0) {
                // Maps the backward jump onto a forward skip within one day (mod 24000), e.g.
                // -1000 becomes 23000; whole days back, with up to 5 ticks of normal flow, become
                // 0 to 5 and are only re-baselined below.
                skipAmount = ((skipAmount % 24000) + 24000) % 24000;
            }

            if (skipAmount > 5) {

                long targetTime = lastTime + skipAmount;

                // Any TimeSkipEvent fired by this reset is ignored by onTimeSkip.
                ignoringWorlds.add(uid);
                world.setFullTime(lastTime);
                ignoringWorlds.remove(uid);

                // For a backward example with baseline 10000 and clock 9000, the skip is 23000 and
                // the target is 33000, the same time of day one day later.
                startSmoothTransition(world, targetTime, skipAmount);
            } else {
                expectedTime.put(uid, current);
            }
        } else {
            expectedTime.put(uid, current);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTimeSkip(TimeSkipEvent event) {
        World world = event.getWorld();

        if (ignoringWorlds.contains(world.getUID())) {
            return;
        }

        long currentFullTime = world.getFullTime();
        long skipAmount = event.getSkipAmount();

        if (skipAmount < 0) {
            skipAmount = ((skipAmount % 24000) + 24000) % 24000;
        }

        if (skipAmount <= 0) {
            return;
        }

        // Cancelling keeps the clock at currentFullTime. Storing it as the baseline stops the
        // monitor from seeing a jump and lets the animation's first drift check pass.
        event.setCancelled(true);

        long targetFullTime = currentFullTime + skipAmount;

        expectedTime.put(world.getUID(), currentFullTime);

        startSmoothTransition(world, targetFullTime, skipAmount);
    }

    private void startSmoothTransition(World world, long targetFullTime, long skipAmount) {
        final UUID uid = world.getUID();

        Runnable existingCancel = transitionTasks.remove(uid);
        if (existingCancel != null) {
            existingCancel.run();
        }

        // Aims for about 100 steps but never less than 20 ticks per step: a skip of 23000 advances
        // 230 per tick, a skip of 1000 advances 20 and takes 50 ticks.
        final long stepAmount = Math.max(20, skipAmount / 100);

        // A local holder lets the timer body and the stored cancel action share one flag, since
        // lambdas can only capture effectively final locals.
        class TaskState {
            boolean isCancelled = false;
        }
        TaskState state = new TaskState();

        Consumer<Runnable> animationLogic = (cancelSelf) -> {
            if (state.isCancelled) return;

            long current = world.getFullTime();

            // Someone else changed the time during the transition: give up
            long expected = expectedTime.getOrDefault(uid, current);
            // After a step sets nextTime, the world's own one-tick advance leaves a difference of
            // about 1, well inside this tolerance.
            if (Math.abs(current - expected) > 5) {
                transitionTasks.remove(uid);
                expectedTime.put(uid, current);
                state.isCancelled = true;
                cancelSelf.run();
                return;
            }

            // An overshoot from the world's own ticking is clamped to the exact target.
            if (current >= targetFullTime) {

                ignoringWorlds.add(uid);
                world.setFullTime(targetFullTime);
                ignoringWorlds.remove(uid);

                expectedTime.put(uid, targetFullTime);
                transitionTasks.remove(uid);
                state.isCancelled = true;
                cancelSelf.run();
                return;
            }

            long difference = targetFullTime - current;
            long add = Math.min(stepAmount, difference);
            long nextTime = current + add;

            ignoringWorlds.add(uid);
            world.setFullTime(nextTime);
            ignoringWorlds.remove(uid);

            expectedTime.put(uid, nextTime);
        };

        Runnable cancelTask = runFoliaSafeTimer(animationLogic);

        transitionTasks.put(uid, () -> {
            state.isCancelled = true;
            cancelTask.run();
        });
    }

    /**
     * Runs taskLogic every tick, handing it a callback that cancels the timer, and returns the
     * same cancel as a Runnable. The one-element array lets the lambda reach the task created by
     * the call it is passed to; the null checks cover a run before assignment.
     */
    private Runnable runFoliaSafeTimer(Consumer<Runnable> taskLogic) {
        if (!isFolia) {
            BukkitTask[] taskRef = new BukkitTask[1];
            taskRef[0] = Bukkit.getScheduler().runTaskTimer(this, () -> taskLogic.accept(() -> {
                if (taskRef[0] != null) taskRef[0].cancel();
            }), 0L, 1L);
            return () -> {
                if (taskRef[0] != null) taskRef[0].cancel();
            };
        }

        // Folia's scheduler API is reached through reflection
        try {
            Object globalRegionScheduler = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);

            final Object[] taskRef = new Object[1];

            // Folia passes the scheduled task into each run, so taskRef is set from there as well
            // as from the runAtFixedRate return value.
            Consumer<Object> foliaConsumer = scheduledTask -> {
                taskRef[0] = scheduledTask;

                taskLogic.accept(() -> {
                    try {
                        if (taskRef[0] != null) {
                            taskRef[0].getClass().getMethod("cancel").invoke(taskRef[0]);
                        }
                    } catch (Exception ex) {
                    }
                });
            };

            // Looked up on the runtime class by parameter types; delay and period are both 1 tick.
            Method runMethod = globalRegionScheduler.getClass().getMethod(
                    "runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class);
            taskRef[0] = runMethod.invoke(globalRegionScheduler, this, foliaConsumer, 1L, 1L);

            return () -> {
                try {
                    if (taskRef[0] != null) {
                        taskRef[0].getClass().getMethod("cancel").invoke(taskRef[0]);
                    }
                } catch (Exception ex) {
                }
            };

        } catch (Exception e) {
            // A no-op cancel is returned so callers can run it without checks; no animation
            // happens in that case.
            getLogger().severe("Failed to schedule Folia task! " + e.getMessage());
            return () -> {
            };
        }
    }

    /**
     * Folia counterpart of the Bukkit monitor timer: checks every world each tick on the global
     * region scheduler and returns a reflective cancel, or a no-op if scheduling fails.
     */
    private Runnable startFoliaGlobalMonitor() {
        try {
            Object globalRegionScheduler = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);

            Consumer<Object> foliaConsumer = scheduledTask -> {
                for (World world : getServer().getWorlds()) {
                    monitorTimeJump(world);
                }
            };

            Method runMethod = globalRegionScheduler.getClass().getMethod(
                    "runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class);
            Object scheduledTask = runMethod.invoke(globalRegionScheduler, this, foliaConsumer, 1L, 1L);

            return () -> {
                try {
                    scheduledTask.getClass().getMethod("cancel").invoke(scheduledTask);
                } catch (Exception ex) {
                }
            };
        } catch (Exception e) {
            getLogger().severe("Failed to schedule Folia global monitor task! " + e.getMessage());
            return () -> {
            };
        }
    }

    /**
     * Delay and period are 1 tick; the returned method reference cancels the task.
     */
    private Runnable runTimerTaskGlobal(Runnable task) {
        BukkitTask bukkitTask = Bukkit.getScheduler().runTaskTimer(this, task, 1L, 1L);
        return bukkitTask::cancel;
    }
}
