/*
 * Adds the Virgo constellation passive to server-side player combat. An attack may mark a target,
 * a later hit on a marked target is scaled up and followed by extra damage, and a kill passes the
 * mark on through VirgoEffect.spreadMark. Each handler first passes isPassiveActive with
 * constellation 5, then reads the VirgoEffect and ability level through getVirgoCache. Marks are
 * looked up in VirgoEffect by player UUID and target id; the only state kept here is the guard set
 * for the nested damage call.
 */
package com.dratalia.stardragon.logic;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.ActionContainer;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.targeting.AbilityTargeting;

import com.dratalia.stardragon.effect.VirgoEffect;
import com.dratalia.stardragon.init.ModAttachments;
import com.dratalia.stardragon.util.AbilityDamageHelper;
import com.dratalia.stardragon.util.SilentCatchReporter;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

public class VirgoEventHandler {

    // Targets currently taking the extra true damage, so the re-fired damage event does not recurse
    private static final Set<LivingEntity> DAMAGE_PROCESSING =
        Collections.newSetFromMap(new WeakHashMap<>());

    private static final ResourceKey<DragonAbility> PASSIVE_KEY =
        ResourceKey.create(DragonAbility.REGISTRY, Identifier.parse("star_dragon:constellation_passive"));

    /**
     * Returns true only when the player is a dragon, has the expected constellation in its
     * attachment, and has the passive at level 1 or higher; any missing data gives false.
     */
    private static boolean isPassiveActive(ServerPlayer player, int expectedConstellation) {
        DragonStateHandler handler = DragonStateProvider.getData(player);
        if (handler == null || !handler.isDragon()) return false;
        Integer c = player.getData(ModAttachments.CONSTELLATION.get());
        if (c == null || c != expectedConstellation) return false;
        MagicData magic = MagicData.getData(player);
        if (magic == null || magic.getAbilities() == null) return false;
        DragonAbilityInstance inst = magic.getAbilities().get(PASSIVE_KEY);
        return inst != null && inst.level() > 0;
    }

    /**
     * A null effect with level 0 means no VirgoEffect was found, and every handler returns early
     * on that.
     */
    private record VirgoCache(VirgoEffect effect, int level) {}

    /**
     * Rebuilt on every call: it walks the passive's actions, keeps only entity-targeting ones, and
     * returns the first VirgoEffect among their effects together with the ability level.
     */
    private static VirgoCache getVirgoCache(ServerPlayer player) {
        try {
            MagicData magic = MagicData.getData(player);
            DragonAbilityInstance instance = magic.getAbilities().get(PASSIVE_KEY);
            if (instance != null) {
                int level = instance.level();
                for (ActionContainer action : instance.value().actions()) {
                    Optional<AbilityTargeting.EntityTargeting> et = action.effect().target().right();
                    if (et.isPresent()) {
                        for (AbilityEntityEffect effect : et.get().effects()) {
                            if (effect instanceof VirgoEffect ve) {
                                return new VirgoCache(ve, level);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) { SilentCatchReporter.report("VirgoEventHandler", "getVirgoCache", e); }
        // Any exception while reading the ability data is reported and ends up here, so handlers
        // treat it like a missing effect.
        return new VirgoCache(null, 0);
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (event.isCanceled()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!isPassiveActive(player, 5)) return;
        if (!(event.getTarget() instanceof LivingEntity target)) return;
        VirgoCache cache = getVirgoCache(player);
        if (cache.effect() == null) return;
        // result[1] equal to 1 means this hit applied a mark; result[0] is not read here.
        int[] result = VirgoEffect.onHit(player, target.getId(), cache.level(), cache.effect());
        boolean marked = result[1] == 1;

        if (marked) {
            player.sendOverlayMessage(Component.translatable("ability.star_dragon.virgo.mark_applied"));
        }
    }

    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (event.isCanceled()) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        if (!isPassiveActive(player, 5)) return;
        if (!(event.getEntity() instanceof LivingEntity target)) return;
        VirgoCache cache = getVirgoCache(player);
        if (cache.effect() == null) return;
        // Only hits on a target this player has marked get the armor bonus and the extra damage.
        if (VirgoEffect.isMarked(player.getUUID(), target.getId())) {
            float armorVal = target.getArmorValue();
            // Each armor point counts as 4% reduction, capped at 80%, and the hit grows by the
            // ignored share: armor 10 gives 0.4, an ignore of 0.5 gives a bonus of 0.2, so 10
            // damage becomes 12.
            float armorReduction = Math.min(armorVal * 0.04f, 0.8f);
            float ignore = cache.effect().getArmorIgnore(cache.level());
            float bonus = armorReduction * ignore;
            event.setAmount(event.getAmount() * (1.0f + bonus));

            float tdPct = cache.effect().getTrueDamagePercent(cache.level());
            float tdCap = cache.effect().getTrueDamageCap(cache.level());
            // Takes a share of the target's health before this hit lands, capped: 100 health at
            // 0.05 gives 5, and a cap of 3 lowers it to 3.
            float trueDmg = Math.min(target.getHealth() * tdPct, tdCap);
            // hurtServer can raise this event again for the same target; the guard stops that
            // nested hit from adding extra damage again, and finally clears the entry even if
            // hurtServer throws.
            if (trueDmg > 0 && !DAMAGE_PROCESSING.contains(target)) {
                DAMAGE_PROCESSING.add(target);
                try {
                    target.hurtServer(player.level(),
                        AbilityDamageHelper.createSource(player.level(), player, cache.effect().getDamageType()),
                        trueDmg);
                } finally {
                    DAMAGE_PROCESSING.remove(target);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (event.isCanceled()) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        if (!isPassiveActive(player, 5)) return;
        if (!(event.getEntity() instanceof LivingEntity dead)) return;
        VirgoCache cache = getVirgoCache(player);
        if (cache.effect() == null) return;
        VirgoEffect.spreadMark(player, dead, cache.level(), cache.effect());
    }
}
