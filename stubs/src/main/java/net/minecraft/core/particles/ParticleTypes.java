// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core.particles;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/** The game's particle types, registered in {@link BuiltInRegistries#PARTICLE_TYPE}. */
public final class ParticleTypes {
    public static final SimpleParticleType BUBBLE_POP = simple("bubble_pop");
    public static final SimpleParticleType CRIT = simple("crit");
    public static final SimpleParticleType ELECTRIC_SPARK = simple("electric_spark");
    public static final SimpleParticleType ENCHANT = simple("enchant");
    public static final SimpleParticleType END_ROD = simple("end_rod");
    public static final SimpleParticleType EXPLOSION = simple("explosion");
    public static final SimpleParticleType EXPLOSION_EMITTER = simple("explosion_emitter");
    public static final SimpleParticleType HEART = simple("heart");
    public static final SimpleParticleType POOF = simple("poof");
    public static final SimpleParticleType PORTAL = simple("portal");
    public static final SimpleParticleType SONIC_BOOM = simple("sonic_boom");
    public static final SimpleParticleType SOUL_FIRE_FLAME = simple("soul_fire_flame");
    public static final SimpleParticleType SPLASH = simple("splash");
    public static final SimpleParticleType TOTEM_OF_UNDYING = simple("totem_of_undying");
    public static final ParticleType<DustParticleOptions> DUST = register("dust",
            t -> DustParticleOptions.CODEC, t -> DustParticleOptions.STREAM_CODEC);
    public static final ParticleType<DustColorTransitionOptions> DUST_COLOR_TRANSITION = register("dust_color_transition",
            t -> DustColorTransitionOptions.CODEC, t -> DustColorTransitionOptions.STREAM_CODEC);
    public static final ParticleType<ColorParticleOption> FLASH = register("flash",
            ColorParticleOption::codec, ColorParticleOption::streamCodec);
    /** Block states are not written: this type's codecs fail. */
    public static final ParticleType<BlockParticleOption> BLOCK = register("block", t -> new MapCodec<>() {
        public <T> DataResult<BlockParticleOption> decode(DynamicOps<T> ops, Map<String, T> input) {
            return DataResult.error(() -> "Block particles are not read here");
        }

        public <T> DataResult<Map<String, T>> encode(BlockParticleOption input, DynamicOps<T> ops, Map<String, T> out) {
            return DataResult.error(() -> "Block particles are not written here");
        }
    }, t -> StreamCodec.of((buf, o) -> {
        // Both directions of this stream codec throw UnsupportedOperationException, where
        // Minecraft sends the block state as its numeric id in the block state registry.
        throw new UnsupportedOperationException("Block particles are not sent here");
    }, buf -> {
        throw new UnsupportedOperationException("Block particles are not sent here");
    }));

    private ParticleTypes() {
    }

    /**
     * Every type here is made with overrideLimiter false, and this stub's ParticleType drops that
     * flag, unlike Minecraft, which keeps it and returns it from getOverrideLimiter.
     */
    private static SimpleParticleType simple(String name) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace(name), new SimpleParticleType(false));
    }

    private static <O extends ParticleOptions> ParticleType<O> register(String name,
            Function<ParticleType<O>, MapCodec<O>> codec,
            Function<ParticleType<O>, StreamCodec<? super RegistryFriendlyByteBuf, O>> streamCodec) {
        ParticleType<O> type = new ParticleType<>(false) {
            public MapCodec<O> codec() {
                return codec.apply(this);
            }

            public StreamCodec<? super RegistryFriendlyByteBuf, O> streamCodec() {
                return streamCodec.apply(this);
            }
        };
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace(name), type);
    }
}
