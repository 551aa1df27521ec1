// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.jetbrains.annotations.Nullable;

/** The players on the server, their operator status and the view distance. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();
    private final Map<UUID, SavedPlayer> savedPlayers = new HashMap<>();
    private final Map<UUID, PlayerAdvancements> advancements = new java.util.concurrent.ConcurrentHashMap<>();
    private final int viewDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Logs the player in: what was saved at its last logout (position, health, persistent data,
     * saved attachments) comes back, it joins its level and PlayerLoggedInEvent is posted.
     */
    public void placeNewPlayer(ServerPlayer player) {
        SavedPlayer saved = savedPlayers.remove(player.getUUID());
        if (saved != null) saved.restore(player);
        players.add(player);
        player.level().addFreshEntity(player);
        server.getAdvancements().registerListeners(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Logs the player out: posts PlayerLoggedOutEvent, saves the player and takes it out of its level. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        savedPlayers.put(player.getUUID(), SavedPlayer.save(player));
        server.getAdvancements().removeListeners(player);
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
    }

    /**
     * Brings a player back after death (or out of the End): a new player at the level's spawn that
     * keeps the UUID and the attachments that copy on death; posts Clone and PlayerRespawnEvent.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData) {
        players.remove(player);
        player.level().removeEntity(player);
        ServerLevel level = server.overworld();
        ServerPlayer fresh = new ServerPlayer(server, level, player.getGameProfile());
        if (keepAllPlayerData) {
            fresh.attachmentMap().putAll(player.attachmentMap());
        } else {
            fresh.copyAttachmentsOnDeath(player);
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, player, !keepAllPlayerData));
        players.add(fresh);
        level.addFreshEntity(fresh);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, keepAllPlayerData));
        return fresh;
    }

    /** The player's advancement progress, by UUID, made on first use. */
    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        PlayerAdvancements progress = advancements.computeIfAbsent(player.getUUID(), id -> new PlayerAdvancements(player));
        progress.setPlayer(player);
        return progress;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    @Nullable
    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(uuid)) return player;
        }
        return null;
    }

    public void op(NameAndId player) {
        ops.add(player.id());
    }

    public void deop(NameAndId player) {
        ops.remove(player.id());
    }

    public boolean isOp(NameAndId player) {
        return ops.contains(player.id());
    }

    public int getViewDistance() {
        return viewDistance;
    }

    /** A logged-out player as the game would save it; attachments go through their serializers. */
    private record SavedPlayer(Vec3 position, float health, CompoundTag persistentData,
            Map<AttachmentType<?>, CompoundTag> attachments) {
        static SavedPlayer save(ServerPlayer player) {
            Map<AttachmentType<?>, CompoundTag> attachments = new HashMap<>();
            player.attachmentMap().forEach((type, value) -> {
                CompoundTag tag = write(type, value);
                if (tag != null) attachments.put(type, tag);
            });
            return new SavedPlayer(player.position(), player.getHealth(), player.getPersistentData().copy(), attachments);
        }

        @SuppressWarnings("unchecked")
        private static <T> CompoundTag write(AttachmentType<T> type, Object value) {
            if (type.serializer() == null) return null;
            CompoundTag tag = new CompoundTag();
            return type.serializer().write((T) value, new ValueOutput(tag)) ? tag : null;
        }

        void restore(ServerPlayer player) {
            player.snapTo(position.x, position.y, position.z);
            player.setHealth(health);
            persistentData.keySet().forEach(key -> player.getPersistentData().put(key, persistentData.get(key)));
            attachments.forEach((type, tag) -> read(player, type, tag));
        }

        private static <T> void read(ServerPlayer player, AttachmentType<T> type, CompoundTag tag) {
            player.setData(type, type.serializer().read(player, new ValueInput(tag)));
        }
    }
}
