package com.dratalia.stardragon.util;

import com.dratalia.stardragon.StarDragonMod;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Shared scheduler for large range block operations, spreading the destruction over several server ticks.
 */
public final class BlockDestructionScheduler {
    /** Minimum number of positions scanned per batch. */
    public static final int SCAN_LIMIT = 8192;

    private BlockDestructionScheduler() {
    }

    /** Scan limit for one batch: the greater of SCAN_LIMIT and four times the destruction cap. */
    public static int scanLimitFor(int maxDestructionsPerTick) {
        // For example, a cap of 5000 gives 20000 positions per batch, and a cap of 100 stays at
        // 8192.
        return Math.max(SCAN_LIMIT, maxDestructionsPerTick * 4);
    }

    /**
     * Starts a block destruction job over the box from {@code minPos} to {@code maxPos}.
     *
     * The first batch runs immediately; the rest continues on following server ticks, each batch
     * destroying at most {@code maxDestructionsPerTick} blocks.
     */
    public static void submit(ServerLevel level, BlockPos minPos, BlockPos maxPos,
                              Predicate<BlockPos> shouldDestroy, Consumer<BlockPos> destroyer, int maxDestructionsPerTick) {
        if (level.isClientSide()) {
            return;
        }

        Job job = new Job(level, minPos, maxPos, shouldDestroy, destroyer, maxDestructionsPerTick);
        // The first batch runs right away in the caller's tick. If it covers the whole box,
        // start() schedules nothing.
        job.processBatch(scanLimitFor(maxDestructionsPerTick), maxDestructionsPerTick);
        job.start();
    }

    /** Creates a job without running or scheduling it; the caller drives it through processBatch. */
    public static Job create(ServerLevel level, BlockPos minPos, BlockPos maxPos,
                             Predicate<BlockPos> shouldDestroy, Consumer<BlockPos> destroyer, int maxDestructionsPerTick) {
        return new Job(level, minPos, maxPos, shouldDestroy, destroyer, maxDestructionsPerTick);
    }

    /**
     * State of one range destruction job.
     */
    public static final class Job {
        private final ServerLevel level;
        private final int minX;
        private final int minY;
        private final int minZ;
        private final int maxX;
        private final int maxY;
        private final int maxZ;
        private final Predicate<BlockPos> shouldDestroy;
        private final Consumer<BlockPos> destroyer;
        private final int maxDestructionsPerTick;
        private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        // iterates X major, then Y, then Z
        private int x;
        private int y;
        private int z;
        private boolean started;
        private boolean finished;

        private Job(ServerLevel level, BlockPos minPos, BlockPos maxPos,
                    Predicate<BlockPos> shouldDestroy, Consumer<BlockPos> destroyer, int maxDestructionsPerTick) {
            this.level = level;
            this.minX = minPos.getX();
            this.minY = minPos.getY();
            this.minZ = minPos.getZ();
            this.maxX = maxPos.getX();
            this.maxY = maxPos.getY();
            this.maxZ = maxPos.getZ();
            this.shouldDestroy = shouldDestroy;
            this.destroyer = destroyer;
            // Clamped to at least 1 for the batches scheduled on later ticks.
            this.maxDestructionsPerTick = Math.max(1, maxDestructionsPerTick);
            this.x = this.minX;
            this.y = this.minY;
            this.z = this.minZ;
        }

        public boolean isFinished() {
            return finished;
        }

        /** Scans up to scanLimit positions or until maxDestructions blocks are destroyed; returns true once the whole range has been enumerated. */
        public boolean processBatch(int scanLimit, int maxDestructions) {
            if (finished) {
                return true;
            }
            int scanned = 0;
            int destroyed = 0;
            // Stops at whichever limit is hit first. Positions in unloaded chunks count toward
            // scanLimit but not toward maxDestructions.
            while (scanned < scanLimit && destroyed < maxDestructions) {
                if (!advance()) {
                    finished = true;
                    break;
                }
                scanned++;
                // skip positions in unloaded chunks
                if (!level.isLoaded(cursor)) {
                    continue;
                }
                if (shouldDestroy.test(cursor)) {
                    // The cursor is reused on every step, so the destroyer gets its own copy.
                    destroyer.accept(cursor.immutable());
                    destroyed++;
                }
            }
            return finished;
        }

        private void start() {
            // Guards against scheduling a second tick chain for the same job.
            if (started || finished) {
                return;
            }
            started = true;
            StarDragonMod.queueServerWork(1, this::tick);
        }

        private void tick() {
            if (finished) {
                return;
            }
            // Reschedules itself every tick until the whole box has been enumerated.
            boolean finished = processBatch(scanLimitFor(maxDestructionsPerTick), maxDestructionsPerTick);
            if (!finished) {
                StarDragonMod.queueServerWork(1, this::tick);
            }
        }

        /**
         * Yields the current position, then steps with Z innermost. Both ends of each axis are
         * included. For example, (0,0,0)..(1,0,1) visits (0,0,0), (0,0,1), (1,0,0), (1,0,1). When
         * minX is greater than maxX, the job yields nothing.
         */
        private boolean advance() {
            if (x > maxX) {
                return false;
            }
            cursor.set(x, y, z);
            z++;
            if (z > maxZ) {
                z = minZ;
                y++;
                if (y > maxY) {
                    y = minY;
                    x++;
                }
            }
            return true;
        }
    }
}
