/*
 * Registers this mod's ability effect codecs with Dragon Survival's entity-effect and block-effect
 * registries. RegisterEvent fires once for each registry, and each handler acts only when the
 * event belongs to its own registry. An entry pairs an id with a supplier of the codec that reads
 * and writes that effect type. The ids are the keys under which each codec is stored, so renaming
 * one stops anything that names the old id from resolving.
 */
package com.dratalia.stardragon.init;

import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.block_effects.AbilityBlockEffect;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;

import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.effect.AquariusEffect;
import com.dratalia.stardragon.effect.AriesEffect;
import com.dratalia.stardragon.effect.BlackHoleLaunchEffect;
import com.dratalia.stardragon.effect.CancerEffect;
import com.dratalia.stardragon.effect.CapricornusEffect;
import com.dratalia.stardragon.effect.CircleRingParticleEffect;
import com.dratalia.stardragon.effect.DayTimeEffect;
import com.dratalia.stardragon.effect.GeminiEffect;
import com.dratalia.stardragon.effect.GravitationalFieldEffect;
import com.dratalia.stardragon.effect.LeoEffect;
import com.dratalia.stardragon.effect.LibraEffect;
import com.dratalia.stardragon.effect.MagicCircleSpecialEffect;
import com.dratalia.stardragon.effect.MeteorShowerEffect;
import com.dratalia.stardragon.effect.PiscesEffect;
import com.dratalia.stardragon.effect.SagittariusEffect;
import com.dratalia.stardragon.effect.ScorpiusEffect;
import com.dratalia.stardragon.effect.StarConversionEffect;
import com.dratalia.stardragon.effect.StarLaserEffect;
import com.dratalia.stardragon.effect.StarboundProjectionEffect;
import com.dratalia.stardragon.effect.StardustArmorEffect;
import com.dratalia.stardragon.effect.StarlightEffect;
import com.dratalia.stardragon.effect.SupernovaChargeTracker;
import com.dratalia.stardragon.effect.SupernovaExplosionEffect;
import com.dratalia.stardragon.effect.TaurusEffect;
import com.dratalia.stardragon.effect.TimeEffect;
import com.dratalia.stardragon.effect.TrueGravityFieldEffect;
import com.dratalia.stardragon.effect.VirgoEffect;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Subscribing with the mod id lets both static methods receive RegisterEvent without being wired
 * up by hand.
 */
@EventBusSubscriber(modid = "star_dragon")
public class ModAbilityEffects {

    /**
     * Adds one codec for each entity-targeted effect to AbilityEntityEffect.REGISTRY.
     */
    @SubscribeEvent
    static void registerAbilityEntityEffects(RegisterEvent event) {
        // RegisterEvent is posted for every registry in the game. The identity check limits these
        // calls to the entity-effect registry, so entries are never sent to the wrong one.
        if (event.getRegistry() == AbilityEntityEffect.REGISTRY) {
            // The lambda delays reading CODEC until the registry runs the supplier, rather than
            // reading it when the event handler starts.
            event.register(AbilityEntityEffect.REGISTRY_KEY, StarDragonMod.res("star_laser"), () -> StarLaserEffect.CODEC);
            event.register(AbilityEntityEffect.REGISTRY_KEY, StarDragonMod.res("time"), () -> TimeEffect.CODEC);
            event.register(AbilityEntityEffect.REGISTRY_KEY, StarDragonMod.res("daytime"), () -> DayTimeEffect.CODEC);
            event.register(AbilityEntityEffect.REGISTRY_KEY, StarDragonMod.res("magic_circle_special"), () -> MagicCircleSpecialEffect.CODEC);
            event.register(AbilityEntityEffect.REGISTRY_KEY, StarDragonMod.res("starlight"), () -> StarlightEffect.CODEC);
            event.register(AbilityEntityEffect.REGISTRY_KEY, StarDragonMod.res("true_gravity_field"), () -> TrueGravityFieldEffect.CODEC);
            event.register(AbilityEntityEffect.REGISTRY_KEY, StarDragonMod.res("stardust_armor"), () -> StardustArmorEffect.CODEC);
            event.register(AbilityEntityEffect.REGISTRY_KEY, StarDragonMod.res("aries_effect"), () -> AriesEffect.CODEC);
            event.register(AbilityEntityEffect.REGISTRY_KEY, StarDragonMod.res("taurus_effect"), () -> TaurusEffect.CODEC);
            event.register(AbilityEntityEffect.REGISTRY_KEY, StarDragonMod.res("gemini_effect"), () -> GeminiEffect.CODEC);
            event.register(AbilityEntityEffect.REGISTRY_KEY, StarDragonMod.res("cancer_effect"), () -> CancerEffect.CODEC);
            event.register(AbilityEntityEffect.REGISTRY_KEY, StarDragonMod.res("leo_effect"), () -> LeoEffect.CODEC);
            event.register(AbilityEntityEffect.REGISTRY_KEY, StarDragonMod.res("virgo_effect"), () -> VirgoEffect.CODEC);
            event.register(AbilityEntityEffect.REGISTRY_KEY, StarDragonMod.res("pisces_effect"), () -> PiscesEffect.CODEC);
            event.register(AbilityEntityEffect.REGISTRY_KEY, StarDragonMod.res("libra_effect"), () -> LibraEffect.CODEC);
            event.register(AbilityEntityEffect.REGISTRY_KEY, StarDragonMod.res("scorpius_effect"), () -> ScorpiusEffect.CODEC);
            event.register(AbilityEntityEffect.REGISTRY_KEY, StarDragonMod.res("sagittarius_effect"), () -> SagittariusEffect.CODEC);
            event.register(AbilityEntityEffect.REGISTRY_KEY, StarDragonMod.res("capricornus_effect"), () -> CapricornusEffect.CODEC);
            event.register(AbilityEntityEffect.REGISTRY_KEY, StarDragonMod.res("aquarius_effect"), () -> AquariusEffect.CODEC);
            // A charge tracker is registered here as an entity effect alongside the direct
            // effects, so it is looked up the same way as they are.
            event.register(AbilityEntityEffect.REGISTRY_KEY, StarDragonMod.res("supernova_charge_tracker"), () -> SupernovaChargeTracker.CODEC);
            event.register(AbilityEntityEffect.REGISTRY_KEY, StarDragonMod.res("supernova_explosion"), () -> SupernovaExplosionEffect.CODEC);
            event.register(AbilityEntityEffect.REGISTRY_KEY, StarDragonMod.res("star_conversion"), () -> StarConversionEffect.CODEC);
            event.register(AbilityEntityEffect.REGISTRY_KEY, StarDragonMod.res("circle_ring_particle"), () -> CircleRingParticleEffect.CODEC);
            event.register(AbilityEntityEffect.REGISTRY_KEY, StarDragonMod.res("starbound_projection"), () -> StarboundProjectionEffect.CODEC);
            event.register(AbilityEntityEffect.REGISTRY_KEY, StarDragonMod.res("gravitational_field"), () -> GravitationalFieldEffect.CODEC);
            // Each id here must be unique within this registry. Repeating one, such as registering
            // star_laser twice, would make two codecs compete for the same key.
            event.register(AbilityEntityEffect.REGISTRY_KEY, StarDragonMod.res("black_hole_launch"), () -> BlackHoleLaunchEffect.CODEC);
        }
    }

    /**
     * Adds the codecs for effects that act on blocks, checked against the block-effect registry in
     * the same way.
     */
    @SubscribeEvent
    static void registerAbilityBlockEffects(RegisterEvent event) {
        if (event.getRegistry() == AbilityBlockEffect.REGISTRY) {
            // star_laser appears in both registries and takes the same StarLaserEffect.CODEC each
            // time. The two registries are separate, so the shared id does not clash.
            event.register(AbilityBlockEffect.REGISTRY_KEY, StarDragonMod.res("star_laser"), () -> StarLaserEffect.CODEC);
            // Meteor shower is registered only as a block effect, so it has no entry under the
            // entity-effect registry.
            event.register(AbilityBlockEffect.REGISTRY_KEY, StarDragonMod.res("meteor_shower"), () -> MeteorShowerEffect.CODEC);
        }
    }
}
