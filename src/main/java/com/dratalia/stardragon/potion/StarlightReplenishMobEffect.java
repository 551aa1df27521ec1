/*
 * A beneficial mob effect tinted 0xA0C8FF that overrides none of its base class's behaviour.
 */
package com.dratalia.stardragon.potion;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class StarlightReplenishMobEffect extends MobEffect {
    public StarlightReplenishMobEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xA0C8FF);
    }
}
