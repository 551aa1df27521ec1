/*
 * Runs the Taurus constellation passive for dragon players. It acts only when the player's
 * constellation attachment is 1, the passive ability is learned, and the Taurus state is active.
 * Under those conditions knockback is cancelled and incoming damage is scaled down. On a real-time
 * cooldown, each hit also computes a wave damage from the raw damage and tells the player. When
 * the attacker is a living entity, a ground wave runs from the player toward it and damages and
 * pushes entities along a ten-step line.
 */
package com.dratalia.stardragon.logic;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;

import com.dratalia.stardragon.effect.TaurusEffect;
import com.dratalia.stardragon.init.ModAttachments;
import com.dratalia.stardragon.util.AbilityDamageHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

/**
 * 金牛座的事件处理器 | The event handler for Taurus
 */
public class TaurusEventHandler {

    /**
     * Key of the passive ability looked up in the player's `MagicData`.
     */
    private static final ResourceKey<DragonAbility> PASSIVE_KEY =
            ResourceKey.create(DragonAbility.REGISTRY, Identifier.parse("star_dragon:constellation_passive"));

    /**
     * Every check must pass; any missing data or a mismatched constellation short-circuits to
     * false.
     */
    private static boolean isPassiveActive(ServerPlayer player, int expectedConstellation) {
        DragonStateHandler stateHandler = DragonStateProvider.getData(player);
        if (stateHandler == null || !stateHandler.isDragon()) return false;

        final Integer answer = player.getData(ModAttachments.CONSTELLATION.get());

        if (answer == null || answer != expectedConstellation) return false;

        MagicData magicData = MagicData.getData(player);
        if (magicData == null || magicData.getAbilities() == null) return false;

        DragonAbilityInstance passiveInstance = magicData.getAbilities().get(PASSIVE_KEY);
        return passiveInstance != null && passiveInstance.level() > 0;
    }

    /**
     * 阻止击退 | Prevent the knockback
     */
    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        // Leaves an event that another handler has already cancelled untouched.
        if (event.isCanceled()) return;

        if (event.getEntity() instanceof ServerPlayer player) {
            if (!isPassiveActive(player, 1)) return;

            TaurusEffect.TaurusState data = TaurusEffect.getState(player);
            if (data != null && data.isActive) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * 减少伤害并反弹伤害 | Reduce the incoming damage and reflect it
     */
    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // 只在服务端计算伤害 | Only calculate the damage on the server side
            if (player.level().isClientSide()) return;
            if (event.isCanceled()) return;
            if (!isPassiveActive(player, 1)) return;

            TaurusEffect.TaurusState data = TaurusEffect.getState(player);
            if (data != null && data.isActive) {
                // Raw damage is kept before the reduction because the wave is based on it: raw 20
                // with reduction 0.3 deals 14, and with `reflectPercent` 0.5 the wave starts from
                // 10 before `AbilityDamageHelper.calculate`.
                float rawDamage = event.getAmount();

                // 减伤 | Reduce the Damage
                float reducedDamage = rawDamage * (1.0F - data.damageReduction);
                event.setAmount(reducedDamage);

                // 定时地表震荡 | Surface Seismic Waves
                long currentTime = System.currentTimeMillis();

                // The cooldown uses wall-clock milliseconds, so 5 seconds means 5000 ms. The
                // timestamp is updated even when the attacker is not a living entity, which uses
                // up the cooldown either way.
                if (currentTime - data.lastWaveTime >= data.waveCooldownSeconds * 1000L) {
                    data.lastWaveTime = currentTime;

                    float baseWaveDamage = rawDamage * data.reflectPercent;
                    AbilityDamageHelper.DamageResult waveResult = AbilityDamageHelper.calculate(player, baseWaveDamage, false);

                    // Rounded to a whole number for the overlay message.
                    String damageStr = String.format("%.0f", waveResult.damage());
                    player.sendOverlayMessage(Component.translatable("ability.star_dragon.constellation.taurus.wave_trigger", damageStr));

                    // 如果本次攻击伤害来源是生物，向生物反伤 | If the source of the damage is from a living being, reflect the damage to it
                    if (event.getSource().getEntity() instanceof LivingEntity attacker) {
                        spawnGroundWave(player, attacker, waveResult);
                    }
                }
            }
        }
    }

    /**
     * Direction is a horizontal unit vector from the player to the attacker; when they share X and
     * Z there is no direction and no wave.
     */
    private static void spawnGroundWave(ServerPlayer player, LivingEntity target, AbilityDamageHelper.DamageResult result) {
        if (!(player.level() instanceof ServerLevel serverLevel)) return;

        double dx = target.getX() - player.getX();
        double dz = target.getZ() - player.getZ();
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length == 0) return;

        dx /= length;
        dz /= length;

        double targetY = target.getY();
        int waveRange = 10;
        Set<LivingEntity> alreadyHit = new HashSet<>();
        // Samples ten points one block apart, each with a 1×2×1 box at the attacker's height. The
        // set keeps an entity that touches neighbouring boxes from being hit twice.
        for (int i = 1; i <= waveRange; i++) {
            double x = player.getX() + dx * i;
            double z = player.getZ() + dz * i;

            // 遍历每一格 | Traverse each block
            AABB checkBox = new AABB(x - 0.5, targetY, z - 0.5, x + 0.5, targetY + 2.0, z + 0.5);
            List<LivingEntity> hits = serverLevel.getEntitiesOfClass(LivingEntity.class, checkBox,
                    entity -> entity != player && entity.isAlive());

            for (LivingEntity hit : hits) {
                if (!alreadyHit.add(hit)) continue;
                hit.hurtServer(serverLevel, AbilityDamageHelper.createSource(serverLevel, player, "star_dragon:taurus"), result.damage());
                // Pushes each hit entity along the wave with 1.5 horizontal and 0.5 upward speed;
                // `hurtMarked` flags the new velocity to be sent to clients.
                hit.setDeltaMovement(hit.getDeltaMovement().add(dx * 1.5, 0.5, dz * 1.5));
                hit.hurtMarked = true;
            }
        }
        // Called once after all hits, with the `swapped` flag from the damage calculation.
        AbilityDamageHelper.swapFinish(player, result.swapped());
    }
}
