// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server.network;

import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection. Vanilla packets (only the time sync here) have no client to reach and are dropped. */
public class ServerGamePacketListenerImpl {
    public ServerGamePacketListenerImpl(ServerPlayer player) {
    }

    public void send(ClientboundSetTimePacket packet) {
    }
}
