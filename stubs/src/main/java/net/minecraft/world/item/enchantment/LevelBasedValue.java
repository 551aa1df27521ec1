// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item.enchantment;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Map;

/** A number that depends on a level (1 and up): a bare number, or an object whose "type" picks the formula. */
public interface LevelBasedValue {
    Codec<LevelBasedValue> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, LevelBasedValue input) {
            if (input instanceof Constant c) return DataResult.success(ops.createFloat(c.value()));
            return Types.DISPATCH.encodeStart(ops, input);
        }

        @Override
        public <T> DataResult<Pair<LevelBasedValue, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<Number> number = ops.getNumberValue(input);
            if (number.isSuccess()) {
                return DataResult.success(Pair.of(new Constant(number.getOrThrow().floatValue()), ops.empty()));
            }
            return Types.DISPATCH.decode(ops, input);
        }
    };

    float calculate(int level);

    MapCodec<? extends LevelBasedValue> codec();

    static Constant constant(float value) {
        return new Constant(value);
    }

    static Linear perLevel(float base, float perLevelAboveFirst) {
        return new Linear(base, perLevelAboveFirst);
    }

    record Constant(float value) implements LevelBasedValue {
        static final MapCodec<Constant> CODEC = Codec.FLOAT.fieldOf("value").xmap(Constant::new, Constant::value);

        public float calculate(int level) {
            return value;
        }

        public MapCodec<Constant> codec() {
            return CODEC;
        }
    }

    record Linear(float base, float perLevelAboveFirst) implements LevelBasedValue {
        static final MapCodec<Linear> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.FLOAT.fieldOf("base").forGetter(Linear::base),
                Codec.FLOAT.fieldOf("per_level_above_first").forGetter(Linear::perLevelAboveFirst)
        ).apply(i, Linear::new));

        public float calculate(int level) {
            return base + perLevelAboveFirst * (level - 1);
        }

        public MapCodec<Linear> codec() {
            return CODEC;
        }
    }

    /** The "type" names of the formulas; a name without a namespace means "minecraft:". */
    final class Types {
        /**
         * Only the constant and linear formulas decode and encode in this stub; Minecraft also
         * registers clamped, fraction, levels_squared and lookup.
         */
        private static final Map<String, MapCodec<? extends LevelBasedValue>> BY_NAME = Map.of(
                "minecraft:constant", Constant.CODEC,
                "minecraft:linear", Linear.CODEC);

        static final Codec<LevelBasedValue> DISPATCH = Codec.STRING.dispatch("type", Types::nameOf,
                name -> BY_NAME.get(name.contains(":") ? name : "minecraft:" + name));

        private Types() {
        }

        private static String nameOf(LevelBasedValue value) {
            for (Map.Entry<String, MapCodec<? extends LevelBasedValue>> e : BY_NAME.entrySet()) {
                if (e.getValue() == value.codec()) return e.getKey();
            }
            throw new IllegalArgumentException("Unknown level based value " + value);
        }
    }
}
