// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** A server world: ticks its entities (posting the entity and player tick events). */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, registryAccess, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Player player : super.players()) {
            if (player instanceof ServerPlayer serverPlayer) players.add(serverPlayer);
        }
        return players;
    }

    /**
     * Every player in a level tracks every entity in it: joining posts PlayerEvent.StartTracking for
     * each player and entity that now see each other.
     */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity)) return false;
        if (entity instanceof ServerPlayer player) {
            for (Entity other : getAllEntities()) {
                if (other != player) NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, other));
            }
        } else {
            for (ServerPlayer player : players()) NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
        }
        return true;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public Scoreboard getScoreboard() {
        return server.getScoreboard();
    }

    public ServerClockManager clockManager() {
        return server.clockManager();
    }

    /**
     * One world tick: time advances and every entity ticks, with EntityTickEvent Pre/Post (and
     * PlayerTickEvent Pre/Post for players) around it. A frozen server ticks only its players.
     */
    public void tick(boolean frozen) {
        if (!frozen) tickTime();
        for (Entity entity : getAllEntities()) {
            if (entity.isRemoved() || frozen && !(entity instanceof Player)) continue;
            tickEntity(entity);
        }
    }

    private void tickEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) return;
        if (entity instanceof Player player) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
        entity.tick();
        if (entity instanceof Player player) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
    }

    /** Sends the particles to every player in this level near the position; returns how many they went to. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        int sent = 0;
        for (ServerPlayer player : players()) {
            if (sendParticles(player, particle, false, false, x, y, z, count, xDist, yDist, zDist, speed)) sent++;
        }
        return sent;
    }

    /** Sends the particles to the player if it is in this level within 32 blocks (512 with overrideLimiter). */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter,
            boolean alwaysShow, double x, double y, double z, int count, double xDist, double yDist, double zDist,
            double speed) {
        double range = overrideLimiter ? 512 : 32;
        if (player.level() != this || player.distanceToSqr(x, y, z) >= range * range) return false;
        NetworkRegistry.sendParticlesToClient(player, particle, x, y, z, count, xDist, yDist, zDist, speed);
        return true;
    }
}
