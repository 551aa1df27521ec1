// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.multiplayer;

/** The client's view of the local player's game mode: survival or adventure (hurtable) or not. */
public class MultiPlayerGameMode {
    private final boolean survivalLike;

    public MultiPlayerGameMode(boolean survivalLike) {
        this.survivalLike = survivalLike;
    }

    public boolean canHurtPlayer() {
        return survivalLike;
    }
}
