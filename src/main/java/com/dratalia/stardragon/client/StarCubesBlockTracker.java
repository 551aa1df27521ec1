package com.dratalia.stardragon.client;

import com.dratalia.stardragon.StarDragonMod;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Client-side per-dimension tracker of placed block positions.
 *
 * <p>The client keeps a live, server-authoritative set of positions per
 * dimension. Full states arrive as a list of pages; single deltas update the
 * set in place.
 */
@EventBusSubscriber(modid = "star_dragon", value = Dist.CLIENT)
public class StarCubesBlockTracker {

    /**
     * Each value is a concurrent set, so deltas can add and remove in place while other threads
     * read it.
     */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> placedBlocksByDim = new ConcurrentHashMap<>();

    /**
     * Accumulates the pages of one full sync. totalPages identifies which sync the pages belong
     * to.
     */
    private record PendingFullSync(int totalPages, Set<BlockPos> blocks) {}

    /** Dimension → pending page accumulator. Present only while a full sync is in progress. */
    private static final Map<ResourceKey<Level>, PendingFullSync> PENDING_FULL_SYNC = new ConcurrentHashMap<>();

    /** Dimensions that have finished a full sync at least once this session. */
    private static final Set<ResourceKey<Level>> FULLY_SYNCED = ConcurrentHashMap.newKeySet();

    /**
     * Pages are unioned and not tracked by index, so a repeated page adds nothing. Only the page
     * with index totalPages - 1 completes the sync, and its contents replace the live set.
     */
    public static void handleFullSyncPage(ResourceKey<Level> dimension, List<BlockPos> page, int pageIndex, int totalPages) {
        // A non-positive page count stands for an empty state. It drops the live set and any
        // partial sync, and it does not mark the dimension as fully synced.
        if (totalPages <= 0) {
            placedBlocksByDim.remove(dimension);
            PENDING_FULL_SYNC.remove(dimension);
            return;
        }
        PendingFullSync pending = PENDING_FULL_SYNC.get(dimension);
        // Page 0, or a different page count, starts a new accumulator and discards any partial
        // one.
        if (pending == null || pending.totalPages() != totalPages || pageIndex == 0) {
            pending = new PendingFullSync(totalPages, ConcurrentHashMap.newKeySet());
            PENDING_FULL_SYNC.put(dimension, pending);
        }
        pending.blocks().addAll(page);
        if (pageIndex == totalPages - 1) {
            replaceWithMutable(dimension, pending.blocks());
            PENDING_FULL_SYNC.remove(dimension);
            FULLY_SYNCED.add(dimension);
        }
    }

    /**
     * Installs a complete state in one step and cancels any paged sync still in progress.
     */
    public static void replaceAll(ResourceKey<Level> dimension, Set<BlockPos> positions) {
        // Store a concurrent copy so subsequent applyDelta calls can mutate safely.
        Set<BlockPos> copy = ConcurrentHashMap.newKeySet();
        copy.addAll(positions);
        placedBlocksByDim.put(dimension, copy);
        PENDING_FULL_SYNC.remove(dimension);
        FULLY_SYNCED.add(dimension);
    }

    private static Set<BlockPos> mutableSetFor(ResourceKey<Level> dimension) {
        Set<BlockPos> set = placedBlocksByDim.get(dimension);
        if (set != null) return set;
        Set<BlockPos> created = ConcurrentHashMap.newKeySet();
        // putIfAbsent makes concurrent first callers share one set instead of overwriting each
        // other.
        Set<BlockPos> existing = placedBlocksByDim.putIfAbsent(dimension, created);
        return existing != null ? existing : created;
    }

    private static void replaceWithMutable(ResourceKey<Level> dimension, Set<BlockPos> blocks) {
        Set<BlockPos> mutable = ConcurrentHashMap.newKeySet();
        mutable.addAll(blocks);
        placedBlocksByDim.put(dimension, mutable);
    }

    /**
     * serverTotal is the server's count after this delta. It is used only for the mismatch check.
     */
    public static void applyDelta(ResourceKey<Level> dimension, BlockPos pos, boolean removed, int serverTotal) {
        // Deltas are always applied to the live set, even while a full sync is in progress.
        Set<BlockPos> set = mutableSetFor(dimension);
        if (removed) set.remove(pos);
        else         set.add(pos);

        // Only compare counts once a full sync for this dimension has completed
        // and no new one is in progress.
        if (!PENDING_FULL_SYNC.containsKey(dimension) && FULLY_SYNCED.contains(dimension) && set.size() != serverTotal) {
            StarDragonMod.LOGGER.warn(
                    "[StarCubesTracker] Client count mismatch in {} (local={}, server={})",
                    dimension.identifier(), set.size(), serverTotal);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Reset everything on disconnect so a fresh login never sees stale data.
        placedBlocksByDim.clear();
        PENDING_FULL_SYNC.clear();
        FULLY_SYNCED.clear();
    }
}
