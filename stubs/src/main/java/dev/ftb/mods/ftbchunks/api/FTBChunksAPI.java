// Stand-in for FTB Chunks (not served here): only the members this mod calls.
package dev.ftb.mods.ftbchunks.api;

// Never available here (no FTB Chunks runs); the mod asks only when ModList has "ftbchunks".
public final class FTBChunksAPI {
    public interface API {
        ClaimedChunkManager getManager();
    }

    private FTBChunksAPI() {
    }

    public static API api() {
        throw new IllegalStateException("FTB Chunks API is not available");
    }
}
