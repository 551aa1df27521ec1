/*
 * Checks the timing of StarDragonMod.queueServerWork. On the server thread, a delay of zero or
 * less runs at once and a positive delay runs after that many ticks. A call from another thread is
 * dropped, and work still pending when the server-stopping event fires never runs.
 */
package com.dratalia.stardragon.loading;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dratalia.stardragon.GameTestSupport;
import com.dratalia.stardragon.StarDragonMod;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.neoforged.fml.launch.StandInLauncher;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import org.junit.jupiter.api.Test;

class ServerWorkQueueTest {
    @Test
    void workRunsOnItsTickAtOnceForNoDelayNeverOffThreadAndNotAfterStop() {
        StandInLauncher.Game game = GameTestSupport.game();
        // A thread-safe list, since the server thread writes to it and the test thread reads it.
        List<String> ran = new CopyOnWriteArrayList<>();
        game.onServer(() -> {
            StarDragonMod.queueServerWork(0, () -> ran.add("0"));
            StarDragonMod.queueServerWork(-2, () -> ran.add("-2"));
            assertEquals(List.of("0", "-2"), ran, "n <= 0 runs at once");
            // Queued during this server call, so it runs on the third of the ticks that follow.
            StarDragonMod.queueServerWork(3, () -> ran.add("3"));
        });
        // Called from the test's own thread, not the server's.
        StarDragonMod.queueServerWork(1, () -> ran.add("off thread")); // this test's thread: dropped
        game.tick(2);
        assertEquals(List.of("0", "-2"), ran);
        game.tick(1);
        assertEquals(List.of("0", "-2", "3"), ran, "runs on the third tick");
        game.tick(2);
        assertEquals(3, ran.size(), "work queued off the server thread never runs");

        game.onServer(() -> {
            StarDragonMod.queueServerWork(1, () -> ran.add("pending at stop"));
            // Posted on the server thread right after queueing, so the one-tick work is still
            // pending when the stop is handled.
            game.postGame(new ServerStoppingEvent(game.server));
        });
        game.tick(2);
        assertEquals(3, ran.size(), "pending work is dropped when the server stops");
    }
}
