// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
        this.server = server;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    /** The progress the server keeps for this player's UUID (kept through respawn and relog). */
    public PlayerAdvancements getAdvancements() {
        return server.getPlayerList().getPlayerAdvancements(this);
    }

    /** The view distance the client asked for; here the server's own. */
    public int requestedViewDistance() {
        return server.getPlayerList().getViewDistance();
    }

    /**
     * A player's movement comes from its client, so the server does not move it; it only notes
     * whether the player stands on a block.
     */
    @Override
    protected void aiStep() {
        setOnGround(!level().getBlockState(BlockPos.containing(getX(), getY() - 0.01, getZ())).isAir());
    }

    /** Moves the player; a change of level posts PlayerChangedDimensionEvent. */
    @Override
    public boolean teleport(TeleportTransition transition) {
        ResourceKey<Level> from = level().dimension();
        boolean moved = super.teleport(transition);
        ResourceKey<Level> to = level().dimension();
        if (moved && from != to) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from, to));
        }
        return moved;
    }
}
