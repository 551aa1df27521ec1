/*
 * Builds up a damage reduction for a player who stands still on the ground, but only when their
 * constellation attachment equals 1. Each apply call reads the player's position and ground state
 * and keeps a per-player TaurusState in a static map keyed by UUID. After one full second
 * standing, the reduction starts at the base value, grows by the per-second value and is capped at
 * 0.5, and Slowness III is added. Moving or leaving the ground stops the timer. Description
 * methods turn the level-based values into whole percentages, falling back to fixed numbers when
 * the player's ability cannot be found.
 */
package com.dratalia.stardragon.effect;

import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.ActionContainer;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.targeting.AbilityTargeting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.init.ModAttachments;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.LevelBasedValue;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

/**
 * 金牛座效果
 * 
 * 拥有星座 1 的玩家在地面站定时累积减伤（存入 {@link #STATES}），
 * 减伤生效后附加减速药水。
 */
public class TaurusEffect implements AbilityEntityEffect {

    /**
     * Default damage type, used when the codec finds no damage_type field and by the four-argument
     * constructor.
     */
    public static final String DAMAGE_TYPE = "star_dragon:taurus";
    
    /**
     * The four level-based values are required; only damage_type is optional and falls back to
     * DAMAGE_TYPE.
     */
    public static final MapCodec<TaurusEffect> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            LevelBasedValue.CODEC.fieldOf("damage_reduction_base").forGetter(e -> e.damageReductionBase),
            LevelBasedValue.CODEC.fieldOf("damage_reduction_per_sec").forGetter(e -> e.damageReductionPerSec),
            LevelBasedValue.CODEC.fieldOf("reflect_percent").forGetter(e -> e.reflectPercent),
            LevelBasedValue.CODEC.fieldOf("wave_cooldown_seconds").forGetter(e -> e.waveCooldownSeconds),
            Codec.STRING.optionalFieldOf("damage_type", DAMAGE_TYPE).forGetter(e -> e.damageType)
    ).apply(instance, TaurusEffect::new));

    // 基础减伤比例（1秒后生效）
    private final LevelBasedValue damageReductionBase;
    
    // 每秒增加的减伤比例
    private final LevelBasedValue damageReductionPerSec;
    
    // 反伤比例
    private final LevelBasedValue reflectPercent;
    
    // 波动冷却时间（秒）
    private final LevelBasedValue waveCooldownSeconds;
    
    private final String damageType;

    // 玩家状态存储
    private static final Map<UUID, TaurusState> STATES = new ConcurrentHashMap<>();

    /**
     * Delegates to the full constructor with the default damage type.
     */
    public TaurusEffect(LevelBasedValue damageReductionBase, LevelBasedValue damageReductionPerSec, LevelBasedValue reflectPercent, LevelBasedValue waveCooldownSeconds) {
        this(damageReductionBase, damageReductionPerSec, reflectPercent, waveCooldownSeconds, DAMAGE_TYPE);
    }

    public TaurusEffect(LevelBasedValue damageReductionBase, LevelBasedValue damageReductionPerSec, LevelBasedValue reflectPercent, LevelBasedValue waveCooldownSeconds, String damageType) {
        this.damageReductionBase = damageReductionBase;
        this.damageReductionPerSec = damageReductionPerSec;
        this.reflectPercent = reflectPercent;
        this.waveCooldownSeconds = waveCooldownSeconds;
        this.damageType = damageType;
    }

    public String getDamageType() {
        return damageType;
    }

    @Override
    public void apply(@NotNull ServerPlayer dragon, @NotNull DragonAbilityInstance ability, @NotNull Entity target) {
        // 仅在拥有星座 1 时生效
        Integer constellation = dragon.getData(ModAttachments.CONSTELLATION.get());
        // Players with no constellation or a different one return before a state entry is created,
        // so they never appear in STATES.
        if (constellation == null || constellation.intValue() != 1) return;

        // One state per player UUID, shared by every TaurusEffect instance. The reflect and
        // cooldown fields below are overwritten on each call, so the instance applied most
        // recently decides them.
        TaurusState state = STATES.computeIfAbsent(dragon.getUUID(), k -> new TaurusState());
        int level = ability.level();
        float baseRed = damageReductionBase.calculate(level);
        float perSec = damageReductionPerSec.calculate(level);
        // 最大减伤比例硬编码为 0.5 (50%)
        float maxRed = 0.5f;
        
        // 更新反伤配置
        state.reflectPercent = reflectPercent.calculate(level);
        state.waveCooldownSeconds = waveCooldownSeconds.calculate(level);

        Vec3 currentPos = dragon.position();
        // On the very first call there is no anchor yet, so the player counts as still. Distance
        // is measured from the anchor set when standing began, not from the previous call, so a
        // slow drift that totals more than 0.1 blocks also counts as moving.
        boolean isMoving = state.lastSafePos != null && currentPos.distanceTo(state.lastSafePos) > 0.1;

        // 逻辑：站定累积时间
        if (!isMoving && dragon.onGround()) {
            // The timer and anchor are set only when no timer is running, so later still calls
            // keep the original start time and position.
            if (state.standStartTime == 0) {
                state.standStartTime = System.currentTimeMillis();
                state.lastSafePos = currentPos;
            }
            
            // Integer division floors to whole seconds, e.g. 1999 ms gives 0 and 2000 ms gives 1.
            long standSeconds = (System.currentTimeMillis() - state.standStartTime) / 1000L;
            
            // 1秒后生效
            if (standSeconds >= 1) {
                // Example with base 0.1 and 0.02 per second: 4 whole seconds gives 0.1 + 0.02 * 3
                // = 0.16. At 25 seconds the formula gives 0.58, so the reduction is capped at 0.5.
                state.isActive = true;
                // 计算当前减伤：基础 + (每秒 * (整秒数 - 1))
                // 例如：0秒站定 -> 0% (未生效)
                // 1秒站定 -> base + 0 = base
                // 2秒站定 -> base + per_sec
                state.damageReduction = Math.min(baseRed + (perSec * (standSeconds - 1)), maxRed);
                
                // 生效后获得减速 III
                if (!dragon.hasEffect(MobEffects.SLOWNESS)) {
                    // Lasts 100 ticks at amplifier 2 (level III), non-ambient, without particles
                    // but with an icon. It is only added when absent, so it is renewed after each
                    // lapse for as long as the player keeps standing.
                    dragon.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 100, 2, false, false, true));
                }
            } else {
                // During the first second the reduction stays at zero.
                state.isActive = false;
                state.damageReduction = 0;
            }
        } else {
            // 移动或在空中，重置状态
            state.isActive = false;
            // The anchor moves to the current position and the timer is cleared, so the next
            // still, grounded call starts a fresh one-second wait.
            state.lastSafePos = currentPos;
            state.standStartTime = 0;
        }
    }

    /**
     * Mutable per-player record held in STATES and exposed through getState.
     */
    public static class TaurusState {
        public boolean isActive;
        public float damageReduction;
        public float reflectPercent; // 反伤比例
        public float waveCooldownSeconds; // 波动冷却时间（秒）
        public Vec3 lastSafePos;
        /**
         * Wall-clock milliseconds; 0 means no standing timer is running.
         */
        public long standStartTime;
        public long lastWaveTime;
    }

    /**
     * Returns null for players that apply never reached or that clearPlayer removed.
     */
    public static TaurusState getState(Player player) {
        return STATES.get(player.getUUID());
    }

    @Override
    public MapCodec<? extends AbilityEntityEffect> entityCodec() {
        return CODEC;
    }
    
    @Override
    public List<MutableComponent> getDescription(Player dragon, DragonAbilityInstance ability) {
        int level = ability.level();
        // Values are scaled to percent and truncated by the int casts below, e.g. 0.125 becomes
        // 12.
        float baseRed = damageReductionBase.calculate(level) * 100;
        float perSec = damageReductionPerSec.calculate(level) * 100;
        float reflect = reflectPercent.calculate(level) * 100;
        float coolDown = waveCooldownSeconds.calculate(level);
        // Kept equal to the 0.5 cap hard-coded in apply.
        float maxRed = 50; // 硬编码说明
        
        return List.of(
            Component.translatable("ability.star_dragon.constellation.taurus.summary", (int)baseRed, (int)perSec, (int)maxRed, (int)reflect, (int)coolDown),
            Component.translatable("ability.star_dragon.constellation.taurus.detail", (int)baseRed, (int)perSec, (int)maxRed, (int)reflect, (int)coolDown));
    }
    
    /**
     * Finds the TaurusEffect configured inside the player's constellation ability so the text
     * shows values for their real level. A null player, a missing ability, no TaurusEffect or any
     * exception all lead to the static text.
     */
    public static List<MutableComponent> getDynamicDescription(Player player) {
        if (player == null) {
            return getStaticDescription();
        }
        
        try {
            MagicData magicData = MagicData.getData(player);
            ResourceKey<DragonAbility> taurusKey = ResourceKey.create(DragonAbility.REGISTRY, 
                Identifier.parse("star_dragon:constellation_passive"));
            // Null when the player does not have this ability.
            DragonAbilityInstance ability = magicData.getAbilities().get(taurusKey);
            
            if (ability != null) {
                for (ActionContainer action : ability.value().actions()) {
                    // Only the entity-targeting side of the target is searched; the first
                    // TaurusEffect found supplies the description.
                    Optional<AbilityTargeting.EntityTargeting> entityTargeting = action.effect().target().right();
                    if (entityTargeting.isPresent()) {
                        for (AbilityEntityEffect effect : entityTargeting.get().effects()) {
                            if (effect instanceof TaurusEffect taurusEffect) {
                                return taurusEffect.getDescription(player, ability);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The error is logged and the method falls through to the static description rather
            // than failing.
            StarDragonMod.LOGGER.warn("Error in TaurusEffect getDynamicDescription", e);
        }
        
        return getStaticDescription();
    }
    
    /**
     * Fixed numbers in the same argument order as getDescription: base, per-second gain, maximum,
     * reflect percent, cooldown.
     */
    public static List<MutableComponent> getStaticDescription() {
        return List.of(Component.translatable("ability.star_dragon.constellation.taurus.summary",
                10, // 基础减伤
                1,  // 每秒增加
                50, // 最大减伤
                30, // 反伤比例
                10), // 冷却
                Component.translatable("ability.star_dragon.constellation.taurus.detail",
                10, // 基础减伤
                1,  // 每秒增加
                50, // 最大减伤
                30, // 反伤比例
                10)); // 冷却
    }
    /**
     * Dropping the state means the next apply for this UUID starts from a fresh TaurusState with
     * no timer.
     */
    public static void clearPlayer(UUID uuid) {
        STATES.remove(uuid);
    }
}
