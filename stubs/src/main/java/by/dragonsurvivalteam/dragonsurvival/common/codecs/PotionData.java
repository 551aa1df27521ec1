// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.common.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.enchantment.LevelBasedValue;

/** Mob effects with level-based amplifier and duration (JSON: effects, amplifier, duration, probability?, effect_particles?, show_icon?). */
public record PotionData(List<Holder<MobEffect>> effects, LevelBasedValue amplifier, LevelBasedValue duration, LevelBasedValue probability,
                         boolean effectParticles, boolean showIcon) {
    public static final MapCodec<PotionData> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BuiltInRegistries.MOB_EFFECT.holderByNameCodec().listOf().fieldOf("effects").forGetter(PotionData::effects),
            LevelBasedValue.CODEC.fieldOf("amplifier").forGetter(PotionData::amplifier),
            LevelBasedValue.CODEC.fieldOf("duration").forGetter(PotionData::duration),
            LevelBasedValue.CODEC.optionalFieldOf("probability", LevelBasedValue.constant(1)).forGetter(PotionData::probability),
            Codec.BOOL.optionalFieldOf("effect_particles", false).forGetter(PotionData::effectParticles),
            Codec.BOOL.optionalFieldOf("show_icon", true).forGetter(PotionData::showIcon)
    ).apply(instance, PotionData::new));
}
