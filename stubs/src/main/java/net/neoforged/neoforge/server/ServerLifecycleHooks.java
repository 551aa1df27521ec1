// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    // Set by the launcher when the server starts, and to null when it has stopped.
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
