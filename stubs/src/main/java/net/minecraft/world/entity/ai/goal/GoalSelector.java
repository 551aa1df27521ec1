// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Runs goals by priority (lower number first). A usable goal starts unless a running goal of the
 * same or a lower number shares one of its flags; running goals of a higher number that share a
 * flag are stopped for it.
 */
public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new Entry(priority, goal));
        goals.sort(Comparator.comparingInt(e -> e.priority));
    }

    public void tick() {
        for (Entry e : goals) {
            if (e.running && !e.goal.canContinueToUse()) stop(e);
        }
        for (Entry e : goals) {
            if (e.running || blocked(e) || !e.goal.canUse()) continue;
            for (Entry other : goals) {
                if (other.running && conflict(e, other)) stop(other);
            }
            e.running = true;
            e.goal.start();
        }
        for (Entry e : goals) {
            if (e.running) e.goal.tick();
        }
    }

    private boolean blocked(Entry candidate) {
        for (Entry e : goals) {
            if (e.running && e.priority <= candidate.priority && conflict(candidate, e)) return true;
        }
        return false;
    }

    private static boolean conflict(Entry a, Entry b) {
        return a != b && !Collections.disjoint(a.goal.getFlags(), b.goal.getFlags());
    }

    private static void stop(Entry e) {
        e.running = false;
        e.goal.stop();
    }

    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }
}
