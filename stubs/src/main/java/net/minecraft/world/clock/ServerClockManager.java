// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.clock;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.server.MinecraftServer;

/** The server's clocks. The only clock here is the overworld's, whose time is the overworld's day time. */
public class ServerClockManager {
    private final MinecraftServer server;

    public ServerClockManager(MinecraftServer server) {
        this.server = server;
    }

    public long getTotalTicks(Holder<WorldClock> clock) {
        return server.overworld().getDayTime();
    }

    public void setTotalTicks(Holder<WorldClock> clock, long totalTicks) {
        server.overworld().setDayTime(totalTicks);
    }

    public ClientboundSetTimePacket createFullSyncPacket() {
        return new ClientboundSetTimePacket(server.overworld().getGameTime(), server.overworld().getDayTime());
    }
}
