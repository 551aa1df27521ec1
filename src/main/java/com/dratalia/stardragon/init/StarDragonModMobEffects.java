/*
 * Registers the single star_dragon mob effect, starlight_replenish.
 */
package com.dratalia.stardragon.init;

import com.dratalia.stardragon.potion.StarlightReplenishMobEffect;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class StarDragonModMobEffects {
	public static final DeferredRegister<MobEffect> REGISTRY = DeferredRegister.create(Registries.MOB_EFFECT, "star_dragon");
	/**
	 * A DeferredHolder is itself a Holder<MobEffect>, so it can be passed wherever an effect
	 * holder is expected, such as to MobEffectInstance.
	 */
	public static final DeferredHolder<MobEffect, MobEffect> STARLIGHT_REPLENISH = REGISTRY.register("starlight_replenish", () -> new StarlightReplenishMobEffect());
}
