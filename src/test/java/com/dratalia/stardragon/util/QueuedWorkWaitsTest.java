package com.dratalia.stardragon.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dratalia.stardragon.GameTestSupport;
import com.dratalia.stardragon.StarDragonMod;
import java.util.concurrent.atomic.AtomicInteger;
import net.neoforged.fml.launch.StandInLauncher;
import org.junit.jupiter.api.Test;

/** Issue 9 item 1: work that a running action queues (as a destruction job does for its next batch) waits a tick. */
class QueuedWorkWaitsTest {
    @Test
    void workQueuedByARunningActionWaitsForTheNextTick() {
        StandInLauncher.Game game = GameTestSupport.game();
        AtomicInteger runs = new AtomicInteger();
        Runnable[] batch = new Runnable[1];
        batch[0] = () -> {
            if (runs.incrementAndGet() < 5) StarDragonMod.queueServerWork(1, batch[0]);
        };
        game.onServer(() -> {
            StarDragonMod.queueServerWork(1, batch[0]);
            StarDragonMod.queueServerWork(1, () -> { }); // a second job queued behind the first
        });
        game.tick(1);
        assertEquals(1, runs.get(), "one batch per tick");
        game.tick(1);
        assertEquals(2, runs.get());
        game.tick(3);
    }
}
