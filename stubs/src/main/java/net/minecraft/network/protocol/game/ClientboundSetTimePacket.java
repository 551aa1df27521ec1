// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.network.protocol.game;

/** The server's game time and overworld day time, as sent to clients. */
public record ClientboundSetTimePacket(long gameTime, long dayTime) {
}
