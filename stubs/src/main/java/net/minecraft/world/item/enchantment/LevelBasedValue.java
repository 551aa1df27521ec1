// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item.enchantment;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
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

    record LevelsSquared(float added) implements LevelBasedValue {
        static final MapCodec<LevelsSquared> CODEC = Codec.FLOAT.fieldOf("added").xmap(LevelsSquared::new, LevelsSquared::added);

        public float calculate(int level) {
            return level * level + added;
        }

        public MapCodec<LevelsSquared> codec() {
            return CODEC;
        }
    }

    record Clamped(LevelBasedValue value, float min, float max) implements LevelBasedValue {
        static final MapCodec<Clamped> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                LevelBasedValue.CODEC.fieldOf("value").forGetter(Clamped::value),
                Codec.FLOAT.fieldOf("min").forGetter(Clamped::min),
                Codec.FLOAT.fieldOf("max").forGetter(Clamped::max)
        ).apply(i, Clamped::new));

        public float calculate(int level) {
            return Math.clamp(value.calculate(level), min, max);
        }

        public MapCodec<Clamped> codec() {
            return CODEC;
        }
    }

    record Fraction(LevelBasedValue numerator, LevelBasedValue denominator) implements LevelBasedValue {
        static final MapCodec<Fraction> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                LevelBasedValue.CODEC.fieldOf("numerator").forGetter(Fraction::numerator),
                LevelBasedValue.CODEC.fieldOf("denominator").forGetter(Fraction::denominator)
        ).apply(i, Fraction::new));

        public float calculate(int level) {
            float d = denominator.calculate(level);
            return d == 0.0F ? 0.0F : numerator.calculate(level) / d;
        }

        public MapCodec<Fraction> codec() {
            return CODEC;
        }
    }

    record Lookup(List<Float> values, LevelBasedValue fallback) implements LevelBasedValue {
        static final MapCodec<Lookup> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.FLOAT.listOf().fieldOf("values").forGetter(Lookup::values),
                LevelBasedValue.CODEC.fieldOf("fallback").forGetter(Lookup::fallback)
        ).apply(i, Lookup::new));

        public float calculate(int level) {
            return level >= 1 && level <= values.size() ? values.get(level - 1) : fallback.calculate(level);
        }

        public MapCodec<Lookup> codec() {
            return CODEC;
        }
    }

    record Exponent(LevelBasedValue base, LevelBasedValue power) implements LevelBasedValue {
        static final MapCodec<Exponent> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                LevelBasedValue.CODEC.fieldOf("base").forGetter(Exponent::base),
                LevelBasedValue.CODEC.fieldOf("power").forGetter(Exponent::power)
        ).apply(i, Exponent::new));

        public float calculate(int level) {
            return (float) Math.pow(base.calculate(level), power.calculate(level));
        }

        public MapCodec<Exponent> codec() {
            return CODEC;
        }
    }

    /** The "type" names of the formulas; a name without a namespace means "minecraft:". */
    final class Types {
        private static final Map<String, MapCodec<? extends LevelBasedValue>> BY_NAME = Map.of(
                "minecraft:constant", Constant.CODEC,
                "minecraft:linear", Linear.CODEC,
                "minecraft:levels_squared", LevelsSquared.CODEC,
                "minecraft:clamped", Clamped.CODEC,
                "minecraft:fraction", Fraction.CODEC,
                "minecraft:lookup", Lookup.CODEC,
                "minecraft:exponent", Exponent.CODEC);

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
