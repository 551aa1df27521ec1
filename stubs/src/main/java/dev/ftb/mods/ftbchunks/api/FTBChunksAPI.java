// Stand-in for FTB Chunks (not served here): only the members this mod calls.
package dev.ftb.mods.ftbchunks.api;

// Absent until installed (a test installs one to play FTB Chunks); the mod asks only when ModList has "ftbchunks".
public final class FTBChunksAPI {
    public interface API {
        ClaimedChunkManager getManager();
    }

    private static API instance;

    private FTBChunksAPI() {
    }

    public static API api() {
        if (instance == null) {
            throw new IllegalStateException("FTB Chunks API is not available");
        }
        return instance;
    }
}
