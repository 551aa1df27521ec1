// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

/** A mod packet: its type names it, a registered stream codec carries it. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
