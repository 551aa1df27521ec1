// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

public class ServerStoppedEvent extends Event {
    public ServerStoppedEvent(MinecraftServer server) {
    }
}
