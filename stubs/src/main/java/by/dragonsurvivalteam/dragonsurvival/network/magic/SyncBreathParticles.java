// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.network.magic;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server to client: one burst of breath particles from the origin with the given velocity and spread. */
public record SyncBreathParticles(Vec3 origin, Vec3 velocity, float spread, ParticleOptions mainParticle, ParticleOptions secondaryParticle) implements CustomPacketPayload {
    public static final Type<SyncBreathParticles> TYPE = new Type<>(Identifier.fromNamespaceAndPath("dragonsurvival", "sync_breath_particles"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncBreathParticles> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                writeVec(buf, packet.origin);
                writeVec(buf, packet.velocity);
                buf.writeFloat(packet.spread);
                writeParticle(buf, packet.mainParticle);
                writeParticle(buf, packet.secondaryParticle);
            },
            buf -> new SyncBreathParticles(readVec(buf), readVec(buf), buf.readFloat(), readParticle(buf), readParticle(buf)));
    private static final int MAIN_COUNT = 4;

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(SyncBreathParticles packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Level level = Minecraft.getInstance().level;
            if (level == null) return;
            RandomSource random = context.player().getRandom();
            for (int i = 0; i <= MAIN_COUNT; i++) {
                ParticleOptions particle = i < MAIN_COUNT ? packet.mainParticle : packet.secondaryParticle;
                level.addParticle(particle, packet.origin.x, packet.origin.y, packet.origin.z,
                        packet.velocity.x + random.nextGaussian() * packet.spread,
                        packet.velocity.y + random.nextGaussian() * packet.spread,
                        packet.velocity.z + random.nextGaussian() * packet.spread);
            }
        });
    }

    private static void writeVec(RegistryFriendlyByteBuf buf, Vec3 vec) {
        buf.writeDouble(vec.x);
        buf.writeDouble(vec.y);
        buf.writeDouble(vec.z);
    }

    private static Vec3 readVec(RegistryFriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    @SuppressWarnings("unchecked")
    private static <T extends ParticleOptions> void writeParticle(RegistryFriendlyByteBuf buf, T particle) {
        ParticleType<T> type = (ParticleType<T>) particle.getType();
        buf.writeIdentifier(BuiltInRegistries.PARTICLE_TYPE.getKey(type));
        type.streamCodec().encode(buf, particle);
    }

    private static ParticleOptions readParticle(RegistryFriendlyByteBuf buf) {
        ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE.getValue(buf.readIdentifier());
        return type.streamCodec().decode(buf);
    }
}
