/*
 * Releases a charged area attack when apply runs: it takes the caster's stored charge ticks and
 * scales the configured damage and radius by t / (t + halfTime). It then hurts, blinds and knocks
 * back nearby non-dragon living entities, heals the caster and may queue hardness-limited block
 * destruction in a half-sphere above the caster. It also plays particles and sounds, queues
 * delayed ring bursts, and can send a client flash packet. All tunables come from the data-driven
 * CODEC and are evaluated per ability level; getDescription and getChargeDisplay reuse the same
 * scaling for UI text.
 */
package com.dratalia.stardragon.effect;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.DSAttributes;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dratalia.stardragon.StarDragonConfig;
import com.dratalia.stardragon.StarDragonConfig.BlockDestructionMode;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.init.ModParticles;
import com.dratalia.stardragon.network.SyncSupernovaEffectPacket;
import com.dratalia.stardragon.util.AbilityDamageHelper;
import com.dratalia.stardragon.util.BlockDestructionHelper;
import com.dratalia.stardragon.util.BlockDestructionScheduler;
import com.dratalia.stardragon.util.ProtectionChecker;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

/**
 * 超新星爆炸技能效果类（递增-停止型蓄力技能）。
 * 松开按键时释放所有累积的蓄力。参数通过数据包配置。
 */
public class SupernovaExplosionEffect implements AbilityEntityEffect {
    /**
     * Field order in group must match the constructor's parameter order, since apply passes the
     * decoded values positionally. Only damage and radius are required; every other key falls back
     * to the shown default when absent.
     */
    public static final MapCodec<SupernovaExplosionEffect> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    ChargeScaling.CODEC.optionalFieldOf("charge_scaling", ChargeScaling.DEFAULT)
                            .forGetter(e -> ((SupernovaExplosionEffect) e).chargeScaling),
                    net.minecraft.world.item.enchantment.LevelBasedValue.CODEC.optionalFieldOf("max_charge_ticks",
                            net.minecraft.world.item.enchantment.LevelBasedValue.constant(60f))
                            .forGetter(e -> ((SupernovaExplosionEffect) e).maxChargeTicks),
                    net.minecraft.world.item.enchantment.LevelBasedValue.CODEC.optionalFieldOf("soft_cap_ticks", net.minecraft.world.item.enchantment.LevelBasedValue.constant(600f))
                            .forGetter(e -> ((SupernovaExplosionEffect) e).softCapTicks),
                    net.minecraft.world.item.enchantment.LevelBasedValue.CODEC.optionalFieldOf("half_time_ticks", net.minecraft.world.item.enchantment.LevelBasedValue.constant(200f))
                            .forGetter(e -> e.halfTimeTicks),
                    net.minecraft.world.item.enchantment.LevelBasedValue.CODEC.fieldOf("damage")
                            .forGetter(e -> e.damage),
                    Codec.STRING.optionalFieldOf("damage_type", "minecraft:explosion")
                            .forGetter(e -> ((SupernovaExplosionEffect) e).damageType),
                    net.minecraft.world.item.enchantment.LevelBasedValue.CODEC.fieldOf("radius")
                            .forGetter(e -> e.radius),
                    net.minecraft.world.item.enchantment.LevelBasedValue.CODEC.optionalFieldOf("blindness_duration", net.minecraft.world.item.enchantment.LevelBasedValue.constant(200f))
                            .forGetter(e -> ((SupernovaExplosionEffect) e).blindnessDuration),
                    net.minecraft.world.item.enchantment.LevelBasedValue.CODEC.optionalFieldOf("heal_percentage", net.minecraft.world.item.enchantment.LevelBasedValue.constant(100f))
                            .forGetter(e -> ((SupernovaExplosionEffect) e).healPercentage),
                    Codec.BOOL.optionalFieldOf("use_claw", false)
                            .forGetter(e -> ((SupernovaExplosionEffect) e).useClaw)
            ).apply(instance, SupernovaExplosionEffect::new));

    /**
     * Decoded and kept for serialization; the release path in apply scales with computeScaledValue
     * rather than this record.
     */
    private final ChargeScaling chargeScaling;
    private final net.minecraft.world.item.enchantment.LevelBasedValue maxChargeTicks;
    /**
     * Charge ticks past which the block-breaking ratio switches to the second curve in
     * destroyBlocks; default 600.
     */
    private final net.minecraft.world.item.enchantment.LevelBasedValue softCapTicks;
    /**
     * The charge time at which the scaled damage and radius reach half their base values.
     */
    final net.minecraft.world.item.enchantment.LevelBasedValue halfTimeTicks;
    final net.minecraft.world.item.enchantment.LevelBasedValue damage;
    /**
     * Matched as a plain string in createDamageSource; any value not listed there yields an
     * explosion source.
     */
    private final String damageType;
    final net.minecraft.world.item.enchantment.LevelBasedValue radius;
    private final net.minecraft.world.item.enchantment.LevelBasedValue blindnessDuration;
    private final net.minecraft.world.item.enchantment.LevelBasedValue healPercentage;
    private final boolean useClaw;

    public SupernovaExplosionEffect(ChargeScaling chargeScaling,
                                    net.minecraft.world.item.enchantment.LevelBasedValue maxChargeTicks,
                                    net.minecraft.world.item.enchantment.LevelBasedValue softCapTicks,
                                    net.minecraft.world.item.enchantment.LevelBasedValue halfTimeTicks,
                                    net.minecraft.world.item.enchantment.LevelBasedValue damage,
                                    String damageType,
                                    net.minecraft.world.item.enchantment.LevelBasedValue radius,
                                    net.minecraft.world.item.enchantment.LevelBasedValue blindnessDuration,
                                    net.minecraft.world.item.enchantment.LevelBasedValue healPercentage,
                                    boolean useClaw) {
        this.chargeScaling = chargeScaling;
        this.maxChargeTicks = maxChargeTicks;
        this.softCapTicks = softCapTicks;
        this.halfTimeTicks = halfTimeTicks;
        this.damage = damage;
        this.damageType = damageType;
        this.radius = radius;
        this.blindnessDuration = blindnessDuration;
        this.healPercentage = healPercentage;
        this.useClaw = useClaw;
    }

    public void apply(@NotNull ServerPlayer dragon, @NotNull DragonAbilityInstance ability, @NotNull Entity target) {
        UUID uuid = dragon.getUUID();
        // A result of zero or less means no charge was stored, so the release does nothing at all.
        int storedTick = SupernovaChargeTracker.consumeCharge(uuid);
        if (storedTick <= 0) {
            return; // 无蓄力，不释放
        }

        int level = ability.level();

        // LevelBasedValue results are floats, so the casts truncate toward zero, e.g. 59.9 becomes
        // 59.
        int maxCharge = (int) maxChargeTicks.calculate(level);
        int softCap = (int) softCapTicks.calculate(level);
        int halfTime = (int) halfTimeTicks.calculate(level);
        int blindDur = (int) blindnessDuration.calculate(level);
        float healPct = healPercentage.calculate(level);

        // 计算SV函数值: f(t) = baseValue * t / (t + halfTime)
        double scaledDamage = computeScaledValue(this.damage.calculate(level), storedTick, halfTime);
        // Example: base radius 10, halfTime 200, storedTick 200 gives 10 * 200 / 400 = 5 blocks;
        // storedTick 600 gives 7.5.
        double scaledRadius = computeScaledValue(this.radius.calculate(level), storedTick, halfTime);

        ServerLevel serverLevel = (ServerLevel) dragon.level();

        // AoE伤害，排除龙形态实体
        AABB area = new AABB(
                dragon.getX() - scaledRadius, dragon.getY() - scaledRadius, dragon.getZ() - scaledRadius,
                dragon.getX() + scaledRadius, dragon.getY() + scaledRadius, dragon.getZ() + scaledRadius
        );
        // The box is a cube of half-width scaledRadius, so entities in its corners, up to about
        // 1.73 times the radius away, are still hit. The filter drops the caster and dead entities
        // before the dragon check below.
        List<LivingEntity> entities = serverLevel.getEntitiesOfClass(
                LivingEntity.class, area,
                e -> e != dragon && e.isAlive()
        );

        // The helper returns the final damage and a swapped flag; swapFinish must get that flag
        // after the loop.
        AbilityDamageHelper.DamageResult result = AbilityDamageHelper.calculate(dragon, (float) scaledDamage, useClaw);
        // finally guarantees swapFinish runs even if hurting or affecting an entity throws partway
        // through the list.
        try {
            for (LivingEntity entity : entities) {
                // Other players in dragon form are left entirely untouched: no damage, blindness
                // or knockback.
                if (DragonStateProvider.isDragon(entity)) continue;

                // A new damage source is built per entity; all of them share result.damage(),
                // computed once for the whole blast.
                entity.hurtServer(serverLevel, createDamageSource(serverLevel, dragon), result.damage());
                entity.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, blindDur, 0, false, true, true));

                // 远离施法者击退
                Vec3 knockback = entity.position().subtract(dragon.position()).normalize().scale(scaledRadius * 0.15);
                // The outward push has length scaledRadius * 0.15, e.g. 0.75 for a 5-block radius,
                // plus a fixed 0.5 upward lift.
                knockback = knockback.add(0, 0.5, 0);
                entity.setDeltaMovement(entity.getDeltaMovement().add(knockback));
                // Flags the entity so its changed velocity is sent to clients; without it the
                // knockback may not show on the client.
                entity.hurtMarked = true;
            }
        } finally {
            AbilityDamageHelper.swapFinish(dragon, result.swapped());
        }

        // 对施法者回复最大生命值百分比
        dragon.heal(dragon.getMaxHealth() * (healPct / 100f));

        // 破坏方块：可破坏半径内硬度上限随蓄力递增的方块
        BlockDestructionMode bdMode = StarDragonConfig.getBlockDestructionMode("supernova_explosion");
        // Block breaking uses 60 percent of the scaled radius, so it covers a smaller area than
        // the entity damage.
        if (bdMode != BlockDestructionMode.OFF) {
            destroyBlocks(serverLevel, dragon, dragon.position(), scaledRadius * 0.6, storedTick, maxCharge, softCap, halfTime, level, bdMode);
        }

        // ========== 视觉特效（原版粒子 + stardragon 自定义粒子） ==========
        double x = dragon.getX();
        double y = dragon.getY() + 1.0;
        double z = dragon.getZ();
        // Scales particle density with radius, capped at 500; e.g. radius 12 gives 120 core
        // particles, 60 ring and 40 shock.
        int particleCount = (int) Math.min(500, scaledRadius * 10);

        // 突爆：原版大爆炸粒子
        serverLevel.sendParticles(ParticleTypes.EXPLOSION_EMITTER, x, y, z, 3, 0, 0, 0, 1);
        serverLevel.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF), x, y, z, 5, 0, 0, 0, 1);
        serverLevel.sendParticles(ParticleTypes.SONIC_BOOM, x, y, z, 1, 0, 0, 0, 1);

        // 自定义粒子：核心
        SimpleParticleType core = ModParticles.SUPERNOVA_CORE.get();
        serverLevel.sendParticles(core, x, y, z, particleCount, 0, 0, 0, 0.3);

        // 自定义粒子：冲击环
        SimpleParticleType ring = ModParticles.SUPERNOVA_RING.get();
        serverLevel.sendParticles(ring, x, y, z, particleCount / 2, scaledRadius * 0.8, 0.5, scaledRadius * 0.8, 0.1);

        // 自定义粒子：冲击波
        SimpleParticleType shock = ModParticles.SUPERNOVA_SHOCK.get();
        serverLevel.sendParticles(shock, x, y + 0.5, z, particleCount / 3, scaledRadius * 0.5, 0.2, scaledRadius * 0.5, 0.05);

        // 自定义粒子：星火碎片
        SimpleParticleType spark = ModParticles.SUPERNOVA_SPARK.get();
        serverLevel.sendParticles(spark, x, y + 1.0, z, particleCount, scaledRadius * 1.2, 2.0, scaledRadius * 1.2, 0.2);

        // 延迟补发冲击环：向外扩散（每隔几 tick 补发一次更大的环）
        for (int i = 0; i < 3; i++) {
            // Delays are 1, 5 and 9 ticks, and ring radii grow as 0.3, 0.6 and 0.9 times
            // scaledRadius, so each later burst is wider.
            int delay = i * 4 + 1;
            // Copied into a final local because the queued lambda can only capture effectively
            // final values.
            final double ringRadius = scaledRadius * (0.3 + i * 0.3);
            StarDragonMod.queueServerWork(delay, () -> {
                serverLevel.sendParticles(ring, x, y, z, particleCount / 4, ringRadius, 0.2, ringRadius, 0.05);
                serverLevel.sendParticles(shock, x, y + 0.2, z, particleCount / 5, ringRadius * 0.7, 0.1, ringRadius * 0.7, 0.03);
            });
        }

        // 治疗粒子（爱心）
        serverLevel.sendParticles(ParticleTypes.HEART, x, y + 1.5, z, 30, 2.0, 1.0, 2.0, 0.1);

        // 末地烛粒子
        serverLevel.sendParticles(ParticleTypes.END_ROD, x, y + 0.5, z, 15, 3.0, 3.0, 3.0, 0.05);

        // 音效：高破坏力爆炸
        serverLevel.playSound(null, x, y, z,
                SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 2.0f, 0.7f);
        serverLevel.playSound(null, x, y, z,
                SoundEvents.WITHER_DEATH, SoundSource.PLAYERS, 1.0f, 0.5f);
        serverLevel.playSound(null, x, y, z,
                SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 0.6f, 2.0f);

        // 发送自定义网络包：触发客户端HUD闪光（只在高破坏力时）
        if (scaledDamage >= this.damage.calculate(level) * 0.5) {
            // Sent to every player on the server, not only those near the blast; the packet
            // carries 1.5 times the scaled radius and the blast centre.
            PacketDistributor.sendToAllPlayers(
                    new SyncSupernovaEffectPacket(
                            (float) (scaledRadius * 1.5),
                            x, y, z
                    )
            );
        }
    }

    @Override
    public com.mojang.serialization.MapCodec<? extends AbilityEntityEffect> entityCodec() {
        // Returning the shared CODEC lets the ability system serialize this effect under the same
        // field names used to decode it.
        return CODEC;
    }

    /**
     * SV函数: scaledValue = baseValue * t / (t + halfChargeTicks)
     * t 等于 halfChargeTicks 时产生50%破坏力，随 t 增大趋近100%。
     */
    double computeScaledValue(double baseValue, int t, int halfTicks) {
        // Example: base 20, t 200, halfTicks 200 gives 20 * 200 / 400 = 10; t 600 gives 15. The
        // result approaches but never reaches base for finite t.
        return baseValue * (double) t / ((double) t + halfTicks);
    }

    private DamageSource createDamageSource(ServerLevel level, ServerPlayer dragon) {
        // Exact string match on the configured id; the explosion branch also covers the default
        // "minecraft:explosion". The caster is passed as both direct and causing entity where the
        // source takes them.
        return switch (damageType) {
            case "minecraft:magic" -> level.damageSources().magic();
            case "minecraft:indirect_magic" -> level.damageSources().indirectMagic(dragon, dragon);
            case "minecraft:player_attack" -> level.damageSources().playerAttack(dragon);
            case "minecraft:mob_attack" -> level.damageSources().mobAttack(dragon);
            default -> level.damageSources().explosion(dragon, dragon);
        };
    }

    /**
     * 蓄力递增型方块破坏：破坏中心以上半径内的方块。
     *
     * 碎岩规则：硬度不超过破坏力（递增型）
     * 破坏力按蓄力比例计算：
     * - 0~25%蓄力：破坏力 1.5
     * - 25%~50%：破坏力 3.0
     * - 50%~75%：破坏力 5.0
     * - 75%以上：破坏力 50.0
     */
    private void destroyBlocks(ServerLevel level, ServerPlayer player,
                               Vec3 center, double radius,
                               int chargeTicks, int maxChargeTicks, int softCapTicks, int halfTimeTicks,
                               int abilityLevel, BlockDestructionMode mode) {
        // 递增型破坏力
        float chargeRatio = maxChargeTicks > 0 ? (float) chargeTicks / maxChargeTicks : 1f;
        // Beyond the soft cap the ratio restarts at 1.0 and climbs toward 2.0 by the same
        // half-time curve. E.g. softCap 600, halfTime 200, charge 800 gives 1 + 200 / 400 = 1.5.
        if (chargeTicks > softCapTicks) {
            int afterSoft = chargeTicks - softCapTicks;
            chargeRatio = 1.0f + (float) afterSoft / (afterSoft + halfTimeTicks);
        }

        // Example with maxCharge 60: charge 10 gives ratio 0.17 and hardness 1.5; 30 gives 0.5 and
        // 5.0; 45 or more gives 50. Any charge above maxCharge already lands on the 50 tier.
        float maxHardness = chargeRatio < 0.25f ? 1.5f
                : chargeRatio < 0.5f ? 3.0f
                : chargeRatio < 0.75f ? 5.0f
                : 50.0f;

        // 范围为中心以上半径内的方块，按 tick 分批破坏
        int r = (int) Math.ceil(radius);
        // Flooring gives the block containing the caster's feet, used as the centre for both the
        // box and the distance test.
        int cx = (int) Math.floor(center.x);
        int cy = (int) Math.floor(center.y);
        int cz = (int) Math.floor(center.z);
        BlockPos min = new BlockPos(cx - r, cy, cz - r);
        // The box starts at the centre's y, so only blocks at or above the caster's feet level are
        // candidates.
        BlockPos max = new BlockPos(cx + r, cy + r, cz + r);
        int blocksPerTick = StarDragonConfig.BLOCK_DESTRUCTION_BLOCKS_PER_TICK.get();
        boolean dropOres = StarDragonConfig.BLOCK_DESTRUCTION_ORE_DROPS.get();
        // The scheduler receives the box, a filter, a breaking action and a per-tick budget, so
        // large radii are broken over several ticks. Whether a block drops items is decided when
        // it is broken: only ores drop, and only when ore drops are enabled in config.
        BlockDestructionScheduler.submit(level, min, max,
                pos -> shouldDestroySupernovaBlock(level, player, pos, cx, cy, cz, radius, maxHardness, mode),
                pos -> level.destroyBlock(pos, dropOres && BlockDestructionHelper.isOreBlock(level.getBlockState(pos))),
                blocksPerTick);
    }

    private static boolean shouldDestroySupernovaBlock(ServerLevel level, ServerPlayer player, BlockPos pos,
                                                        int cx, int cy, int cz, double radius,
                                                        float maxHardness, BlockDestructionMode mode) {
        int dx = pos.getX() - cx;
        int dy = pos.getY() - cy;
        int dz = pos.getZ() - cz;
        // Squared distances are compared in double, trimming the cube to a sphere without
        // computing a square root for blocks that are rejected.
        if ((double)dx * dx + (double)dy * dy + (double)dz * dz > radius * radius) return false;

        BlockState state = level.getBlockState(pos);
        if (state.isAir() || state.getBlock() == Blocks.BEDROCK) return false;

        float hardness = state.getDestroySpeed(level, pos);
        // A negative destroy speed marks an unbreakable block, which is never broken here.
        if (hardness < 0) return false;

        // 距中心越远，能碎的方块越少，模拟冲击波衰减
        double dist = Math.sqrt((double)dx * dx + (double)dy * dy + (double)dz * dz);
        // Example: maxHardness 5 at half the radius gives multiplier 0.65 and limit 3.25, so stone
        // (1.5) breaks but obsidian (50) does not.
        float localMult = 1.0f - (float)(dist / radius) * 0.7f; // 100% 在中心，30% 在边缘
        float localHardness = maxHardness * localMult;
        if (hardness > localHardness) return false;

        // 领地保护：按模式检查
        if (mode == BlockDestructionMode.PARTIAL_PROTECTION && !ProtectionChecker.canBreakBlockEventsOnly(player, level, pos)) return false;
        if (mode == BlockDestructionMode.FTB_FORBID) {
            if (!ProtectionChecker.canBreakBlock(player, level, pos)) return false;
            if (ProtectionChecker.isClaimedForbid(player, pos)) return false;
        }
        return true;
    }

    /**
     * The damage argument is scaled again by the half-time curve, and the caller supplies it.
     * Damage is shown with no decimals and radius with one.
     */
    MutableComponent getChargeDisplay(int tick, int level, double scaledBaseDmg) {
        int hTime = (int) halfTimeTicks.calculate(level);
        double dmg = computeScaledValue(scaledBaseDmg, tick, hTime);
        double r = computeScaledValue(this.radius.calculate(level), tick, hTime);
        return Component.translatable(
                "ability.star_dragon.supernova_explosion.charge_bar",
                Component.literal(String.format("%.0f", dmg)).withStyle(ChatFormatting.GOLD),
                Component.literal(String.format("%.1f", r)).withStyle(ChatFormatting.GOLD)
        );
    }

    public List<MutableComponent> getDescription(Player dragon, DragonAbilityInstance ability) {
        // 显示未经蓄力缩放的基础数值
        int level = ability.level();
        // Shows base damage times the player's ability-damage attribute, with no charge scaling;
        // e.g. 20 times 1.5 is displayed as 30.
        double dmg = this.damage.calculate(level) * dragon.getAttributeValue(DSAttributes.DRAGON_ABILITY_DAMAGE);
        double r = this.radius.calculate(level);
        // Blindness is stored in ticks; integer division by 20 turns it into whole seconds, so 200
        // shows 10 and 30 shows 1.
        int blindDur = (int) blindnessDuration.calculate(level);
        // The percentage is truncated when displayed, e.g. 37.9 shows as 37.
        float healPct = healPercentage.calculate(level);
        return List.of(
                Component.translatable(
                        "ability.star_dragon.supernova_explosion.charge",
                        Component.literal(String.format("%.0f", dmg)).withStyle(ChatFormatting.GOLD),
                        Component.literal(String.format("%.0f", r)).withStyle(ChatFormatting.GOLD),
                        Component.literal(String.valueOf(blindDur / 20)).withStyle(ChatFormatting.GOLD),
                        Component.literal(String.valueOf((int) healPct)).withStyle(ChatFormatting.GOLD)
                )
        );
    }

    // ==================== 蓄力缩放配置 ====================

    public record ChargeScaling(float minRatio, float maxRatio, String curve) {
        /**
         * Used when charge_scaling is absent: a linear ramp from 0 to 1.
         */
        public static final ChargeScaling DEFAULT = new ChargeScaling(0.0f, 1.0f, "linear");

        public static final Codec<ChargeScaling> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(
                        Codec.FLOAT.optionalFieldOf("min_ratio", 0.0f)
                                .forGetter(ChargeScaling::minRatio),
                        Codec.FLOAT.optionalFieldOf("max_ratio", 1.0f)
                                .forGetter(ChargeScaling::maxRatio),
                        Codec.STRING.optionalFieldOf("curve", "linear")
                                .forGetter(ChargeScaling::curve)
                ).apply(instance, ChargeScaling::new));

        /**
         * Maps charge progress onto minRatio..maxRatio; e.g. min 0.2, max 1.0 at 30 of 60 ticks
         * gives 0.6 linear, or about 0.77 with sqrt.
         */
        public float compute(int currentTick, int maxTicks) {
            float raw = (float) currentTick / maxTicks;
            // Only the lower end is clamped, so charging past maxTicks keeps the result rising
            // above maxRatio.
            raw = Math.clamp(raw, 0.0f, Float.MAX_VALUE);
            return switch (curve) {
                case "linear" -> minRatio + (maxRatio - minRatio) * raw;
                case "sqrt" -> minRatio + (maxRatio - minRatio) * (float) Math.sqrt(raw);
                default -> minRatio + (maxRatio - minRatio) * raw; // 未知曲线退化为线性
            };
        }
    }

}
