// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

// The payload types registered by mods, and the in-process connection between the integrated
// server and the one client: a payload is encoded through its codec, decoded again and handed to
// the handler of the receiving side.
public final class NetworkRegistry {
    public record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> serverHandler,
            IPayloadHandler<T> clientHandler) {
    }

    private static final Map<Identifier, Entry<?>> PAYLOADS = new LinkedHashMap<>();
    private static UUID clientPlayerId;
    private static Supplier<? extends Player> clientPlayer;
    private static final java.util.Queue<Runnable> SERVER_BOUND = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private static final java.util.Queue<CustomPacketPayload> CLIENT_RECEIVED = new java.util.concurrent.ConcurrentLinkedQueue<>();

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> serverHandler,
            IPayloadHandler<T> clientHandler) {
        if (PAYLOADS.containsKey(type.id())) throw new IllegalStateException("Payload registered twice: " + type.id());
        PAYLOADS.put(type.id(), new Entry<>(type, codec, serverHandler, clientHandler));
    }

    public static Map<Identifier, Entry<?>> payloads() {
        return Collections.unmodifiableMap(PAYLOADS);
    }

    // Called by the launcher when its client joins as the given server player (and on leaving).
    public static void connectClient(ServerPlayer serverPlayer, Supplier<? extends Player> localPlayer) {
        clientPlayerId = serverPlayer.getUUID();
        clientPlayer = localPlayer;
    }

    public static void disconnectClient() {
        SERVER_BOUND.clear();
        clientPlayerId = null;
        clientPlayer = null;
    }

    // Server -> client. Players without a running client (no connection here) receive nothing.
    public static void sendToClient(ServerPlayer target, CustomPacketPayload payload) {
        Entry<?> entry = entry(payload, false);
        CustomPacketPayload copy = cross(entry, payload);
        if (clientPlayerId != null && clientPlayerId.equals(target.getUUID())) {
            CLIENT_RECEIVED.add(copy);
            while (CLIENT_RECEIVED.size() > 256) CLIENT_RECEIVED.poll();
            deliver(entry, copy, clientPlayer.get(), false);
        }
    }

    // Server -> client particles (the game's particle packet): the joined client's level spawns count particles spread
    // by a gaussian times the distances, each with a gaussian times speed as motion; count 0 spawns one moving by
    // speed times the distances.
    public static void sendParticlesToClient(ServerPlayer target, ParticleOptions particle, double x, double y, double z,
            int count, double xDist, double yDist, double zDist, double speed) {
        if (clientPlayerId == null || !clientPlayerId.equals(target.getUUID())) return;
        Player local = clientPlayer.get();
        if (local == null || !(local.level() instanceof ClientLevel level) || level.dimension() != target.level().dimension()) return;
        if (count == 0) {
            level.addParticle(particle, x, y, z, speed * xDist, speed * yDist, speed * zDist);
            return;
        }
        RandomSource random = level.getRandom();
        for (int i = 0; i < count; i++) {
            level.addParticle(particle, x + random.nextGaussian() * xDist, y + random.nextGaussian() * yDist,
                    z + random.nextGaussian() * zDist, random.nextGaussian() * speed, random.nextGaussian() * speed,
                    random.nextGaussian() * speed);
        }
    }

    // The last 256 payloads the client received (as decoded on its side), oldest first: what a connection log shows.
    public static java.util.List<CustomPacketPayload> clientReceived() {
        return java.util.List.copyOf(CLIENT_RECEIVED);
    }

    // Client -> server, as the client's player (looked up now: a respawn replaces the entity). As over a real
    // connection the server handles it later: at the start of its next tick (handleServerBound), on its thread.
    public static void sendToServer(CustomPacketPayload payload) {
        ServerPlayer sender = clientPlayerId == null ? null
                : ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayer(clientPlayerId);
        if (sender == null) throw new IllegalStateException("No client connected to a server");
        Entry<?> entry = entry(payload, true);
        CustomPacketPayload copy = cross(entry, payload);
        SERVER_BOUND.add(() -> deliver(entry, copy, sender, true));
    }

    // Called by the server at the start of each tick: handles the payloads its client sent since.
    public static void handleServerBound() {
        for (Runnable task; (task = SERVER_BOUND.poll()) != null; ) task.run();
    }

    private static Entry<?> entry(CustomPacketPayload payload, boolean toServer) {
        Entry<?> entry = PAYLOADS.get(payload.type().id());
        if (entry == null) throw new IllegalStateException("Unregistered payload: " + payload.type().id());
        if ((toServer ? entry.serverHandler() : entry.clientHandler()) == null)
            throw new IllegalStateException("Payload " + payload.type().id() + " can't be sent to the " + (toServer ? "server" : "client"));
        return entry;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T cross(Entry<T> entry, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(),
                ServerLifecycleHooks.getCurrentServer().registryAccess());
        try {
            entry.codec().encode(buf, (T) payload);
            T decoded = entry.codec().decode(buf);
            if (buf.readableBytes() > 0)
                throw new IllegalStateException("Payload " + entry.type().id() + " left " + buf.readableBytes() + " bytes unread");
            return decoded;
        } finally {
            buf.release();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Entry<T> entry, CustomPacketPayload payload, Player player, boolean toServer) {
        IPayloadHandler<T> handler = toServer ? entry.serverHandler() : entry.clientHandler();
        handler.handle((T) payload, new IPayloadContext() {
            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                task.run();
                return CompletableFuture.completedFuture(null);
            }

            @Override
            public Player player() {
                return player;
            }
        });
    }
}
