package dev.cosmo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

// Each tick runs the plug-in's tasks, then daylight adds 1 to the world's full time.
class LovelyTimeFlowTest {
    @TempDir
    File plugins;

    private StandInServer server;
    private World world;

    // Loads the plug-in from target/classes by its plugin.yml, as the start does, and runs 5 ticks.
    private void start(boolean folia) throws Exception {
        // Folia mode exposes RegionizedServer to the plug-in and makes runTaskTimer throw.
        server = new StandInServer(folia, plugins);
        server.load(new File("target/classes"));
        world = server.getWorlds().get(0);
        server.tick(5);
    }

    private long after(long ticks) {
        server.tick(ticks);
        return world.getFullTime();
    }

    @Test
    void enableStartsMetricsAndDisableStopsTheGlide() throws Exception {
        start(false);
        assertTrue(new File(plugins, "bStats/config.yml").isFile());
        world.setFullTime(12005);
        // 5 from the start's ticks, plus one glide step of 120, plus one tick of daylight.
        assertEquals(126, after(1));
        server.stop();
        // After disable only daylight moves it: 126 + 10.
        assertEquals(136, after(10));
        server.jump(1000);
        // 1136 + 1: once disabled, a jump is no longer replayed.
        assertEquals(1137, after(1));
    }

    @Test
    void skipsAreCancelledAndGlideForwardToTheSameTimeOfDay() throws Exception {
        start(false);
        world.setFullTime(12005);
        assertEquals(5, world.getFullTime());
        assertEquals(126, after(1)); // a step of 12000 / 100
        assertEquals(12026, after(120)); // landed on 12005
        world.setFullTime(11026); // -1000 glides +23000 in steps of 230
        assertEquals(12257, after(1));
        assertEquals(35127, after(200));
        world.setFullTime(11127); // a whole day back happens
        // 35127 - 11127 = 24000; only daylight's 1 is added.
        assertEquals(11128, after(1));
    }

    @Test
    void monitorReplaysJumpsWithNoEventAndLeavesSmallChanges() throws Exception {
        start(false);
        after(10);
        server.jump(-6); // -5 between checks, with daylight
        assertEquals(10, after(1));
        server.jump(1000); // rolled back to 9, then steps of 20 to 1010
        assertEquals(10, after(1));
        // First step of the replayed jump: 10 + 20 + 1.
        assertEquals(31, after(1));
        assertEquals(1063, after(100));
    }

    @Test
    void aChangeDuringAGlideTakesOver() throws Exception {
        start(false);
        world.setFullTime(12005);
        assertEquals(126, after(1));
        world.setFullTime(1126); // replaces the glide: steps of 20 to 1126
        assertEquals(147, after(1));
        assertEquals(1139, after(60));
        world.setFullTime(2139);
        // The skip of 1000 from 1139 glides in steps of 20: 1139 + 20 + 1.
        assertEquals(1160, after(1));
        server.jump(-1000); // the glide stops and keeps 160
        assertEquals(162, after(2));
    }

    @Test
    void foliaGlidesThroughTheGlobalRegionScheduler() throws Exception {
        start(true);
        world.setFullTime(12005);
        assertEquals(126, after(1));
        // Same numbers as through the BukkitScheduler.
        assertEquals(12026, after(120));
    }
}
