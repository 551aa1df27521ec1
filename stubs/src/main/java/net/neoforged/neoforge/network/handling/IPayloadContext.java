// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    // Work for the receiving side's main thread; payloads are handled there already, so it runs now.
    CompletableFuture<Void> enqueueWork(Runnable task);

    // The sending player on the server; the local player on the client.
    Player player();
}
