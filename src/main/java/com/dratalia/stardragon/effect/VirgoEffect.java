/*
 * Tracks a per-player combo and mark for one constellation effect, and builds its tooltip text.
 * State lives in a static map keyed by player UUID, so every VirgoEffect instance reads and writes
 * the same entry for a given player. onHit counts consecutive hits on one target and marks it on
 * the third. apply expires old combos and marks and draws particles on the marked entity.
 * spreadMark moves the mark to a nearby mob when the marked target dies. isMarked lets other code
 * query the mark, and clearPlayer drops a player's entry.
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

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.LevelBasedValue;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.NotNull;

/**
 * 处女座效果（星座 5）— 连击 3 次后对目标施加标记（目标身上发出附魔粒子），
 * 提供护甲穿透与真实伤害相关参数。被标记的目标死亡时，标记会扩散到附近怪物。
 */
public class VirgoEffect implements AbilityEntityEffect {
    /**
     * Used as the damage_type value when the codec finds no such field, and by the six-argument
     * constructor.
     */
    public static final String DAMAGE_TYPE = "star_dragon:virgo";

    /**
     * Six level-scaled numbers are required; only damage_type may be absent and then falls back to
     * DAMAGE_TYPE.
     */
    public static final MapCodec<VirgoEffect> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            LevelBasedValue.CODEC.fieldOf("combo_window").forGetter(e -> e.comboWindow),
            LevelBasedValue.CODEC.fieldOf("mark_duration").forGetter(e -> e.markDuration),
            LevelBasedValue.CODEC.fieldOf("armor_ignore").forGetter(e -> e.armorIgnore),
            LevelBasedValue.CODEC.fieldOf("true_damage_percent").forGetter(e -> e.trueDamagePercent),
            LevelBasedValue.CODEC.fieldOf("true_damage_cap").forGetter(e -> e.trueDamageCap),
            LevelBasedValue.CODEC.fieldOf("spread_radius").forGetter(e -> e.spreadRadius),
            Codec.STRING.optionalFieldOf("damage_type", DAMAGE_TYPE).forGetter(e -> e.damageType)
    ).apply(instance, VirgoEffect::new));

    /**
     * Read as ticks: both users multiply by 50 to get milliseconds, and the description divides by
     * 20 to get seconds.
     */
    private final LevelBasedValue comboWindow;
    /**
     * Read as seconds: apply multiplies by 1000 for milliseconds.
     */
    private final LevelBasedValue markDuration;
    /**
     * Treated as a fraction in the description, which multiplies it by 100 for a percent, so 0.4
     * shows as 40.
     */
    private final LevelBasedValue armorIgnore;
    private final LevelBasedValue trueDamagePercent;
    /**
     * Only the whole part is shown in the tooltip.
     */
    private final LevelBasedValue trueDamageCap;
    /**
     * Block radius added on every side of the dead target's block box when spreadMark looks for a
     * new target.
     */
    private final LevelBasedValue spreadRadius;
    private final String damageType;

    public VirgoEffect(LevelBasedValue comboWindow, LevelBasedValue markDuration,
                       LevelBasedValue armorIgnore, LevelBasedValue trueDamagePercent,
                       LevelBasedValue trueDamageCap, LevelBasedValue spreadRadius) {
        this(comboWindow, markDuration, armorIgnore, trueDamagePercent, trueDamageCap, spreadRadius, DAMAGE_TYPE);
    }

    public VirgoEffect(LevelBasedValue comboWindow, LevelBasedValue markDuration,
                       LevelBasedValue armorIgnore, LevelBasedValue trueDamagePercent,
                       LevelBasedValue trueDamageCap, LevelBasedValue spreadRadius,
                       String damageType) {
        this.comboWindow = comboWindow;
        this.markDuration = markDuration;
        this.armorIgnore = armorIgnore;
        this.trueDamagePercent = trueDamagePercent;
        this.trueDamageCap = trueDamageCap;
        this.spreadRadius = spreadRadius;
        this.damageType = damageType;
    }

    public String getDamageType() {
        return damageType;
    }

    @Override
    public void apply(@NotNull ServerPlayer dragon, @NotNull DragonAbilityInstance ability, @NotNull Entity target) {
        // A missing attachment or any constellation other than 5 drops the player's state, so
        // switching constellation clears the combo and the mark.
        Integer constellation = dragon.getData(ModAttachments.CONSTELLATION.get());
        if (constellation == null || constellation != 5) {
            STATES.remove(dragon.getUUID());
            return;
        }

        // apply records no hits; it only ages and shows state that onHit and spreadMark write.
        VirgoState state = STATES.computeIfAbsent(dragon.getUUID(), id -> new VirgoState());
        int level = ability.level();
        long now = System.currentTimeMillis();

        // 连击窗口检查
        int windowMs = (int) (comboWindow.calculate(level) * 50);
        // The comboCount guard skips the reset when no combo is running.
        if (state.comboCount > 0 && now - state.lastHitTime > windowMs) {
            state.resetCombo();
        }

        // 更新标记过期
        int markMs = (int) (markDuration.calculate(level) * 1000);
        // An id of 0 means no mark, so every mark check tests for a positive id.
        if (state.markedTargetId > 0 && now - state.markTime > markMs) {
            state.markedTargetId = 0;
        }

        // 标记视觉效果
        if (state.markedTargetId > 0 && dragon.level() instanceof ServerLevel sl) {
            // The marked id may name an entity that is gone or dead; then no particles are sent
            // and the id is kept until it expires.
            Entity marked = dragon.level().getEntity(state.markedTargetId);
            if (marked != null && marked.isAlive()) {
                // Three enchant particles appear at 60% of the entity's bounding-box height,
                // spread 0.3/0.4/0.3 around it.
                sl.sendParticles(ParticleTypes.ENCHANT, marked.getX(),
                        marked.getY() + marked.getBbHeight() * 0.6, marked.getZ(),
                        3, 0.3, 0.4, 0.3, 0.02);
            }
        }
    }

    // ====== 静态辅助方法 ======

    /** onHit：目标被击中时调用。返回 [连击数, 是否触发了新标记(0/1)] */
    public static int[] onHit(ServerPlayer player, int targetId, int level, VirgoEffect effect) {
        // Unlike apply, this does not check the constellation, so the caller decides when it runs.
        VirgoState state = STATES.computeIfAbsent(player.getUUID(), id -> new VirgoState());
        long now = System.currentTimeMillis();
        int windowMs = (int) (effect.comboWindow.calculate(level) * 50);

        // A hit on the same target inside the window extends the combo; a different target or a
        // late hit starts a new combo at 1 on this target.
        if (state.comboTargetId == targetId && now - state.lastHitTime <= windowMs) {
            state.comboCount++;
        } else {
            state.comboCount = 1;
            state.comboTargetId = targetId;
        }
        state.lastHitTime = now;

        boolean triggered = false;
        // Example with a 10000 ms window: hits on one target at 0, 400 and 800 ms give counts 1,
        // 2, 3; the third marks the target and resets the combo.
        if (state.comboCount >= 3) {
            state.markedTargetId = targetId;
            state.markTime = now;
            state.resetCombo();
            triggered = true;
        }
        // Because the combo is reset before this line, a triggering hit returns [0, 1], not [3,
        // 1].
        return new int[]{state.comboCount, triggered ? 1 : 0};
    }

    /** 检查目标是否被玩家标记 */
    public static boolean isMarked(UUID uuid, int targetId) {
        // Only the stored id is compared; the mark's age is checked and cleared in apply.
        VirgoState s = STATES.get(uuid);
        return s != null && s.markedTargetId == targetId;
    }

    /** 处理目标死亡时的标记扩散 */
    public static void spreadMark(ServerPlayer player, LivingEntity deadTarget, int level, VirgoEffect effect) {
        VirgoState state = STATES.get(player.getUUID());
        // Only the death of this player's marked entity spreads the mark.
        if (state == null || state.markedTargetId != deadTarget.getId()) return;

        // Clearing first means the mark is simply gone when no candidate is found or the level is
        // not a server level.
        state.markedTargetId = 0;
        float radius = effect.spreadRadius.calculate(level);
        if (player.level() instanceof ServerLevel sl) {
            // The box is the dead target's block, grown by the radius on every side, e.g. 1 + 2 *
            // 8 = 17 blocks wide for radius 8.
            AABB box = new AABB(deadTarget.blockPosition()).inflate(radius);
            List<LivingEntity> candidates = sl.getEntitiesOfClass(LivingEntity.class, box,
                    e -> e.isAlive() && e != player && e != deadTarget && e instanceof Mob);
            if (!candidates.isEmpty()) {
                // One candidate is picked at random with the player's random source.
                LivingEntity spread = candidates.get(player.getRandom().nextInt(candidates.size()));
                state.markedTargetId = spread.getId();
                // The new mark starts a fresh duration instead of inheriting the old one's age.
                state.markTime = System.currentTimeMillis();
            }
        }
    }

    // ====== 参数 getter ======

    public float getArmorIgnore(int level) { return armorIgnore.calculate(level); }
    public float getTrueDamagePercent(int level) { return trueDamagePercent.calculate(level); }
    public float getTrueDamageCap(int level) { return trueDamageCap.calculate(level); }


    // ====== 状态 ======

    public static class VirgoState {
        /**
         * Hits counted on comboTargetId; 0 means no combo is running.
         */
        public int comboCount;
        public int comboTargetId;
        /**
         * Wall-clock milliseconds of the last counted hit.
         */
        public long lastHitTime;
        /**
         * Entity id of the current mark, or 0 for none.
         */
        public int markedTargetId;
        public long markTime;

        /**
         * Only the combo is cleared; the mark fields stay as they are.
         */
        void resetCombo() { comboCount = 0; comboTargetId = 0; }
    }

    /**
     * Concurrent map shared by all instances; an entry lives until clearPlayer, or until apply
     * sees a constellation other than 5.
     */
    private static final Map<UUID, VirgoState> STATES = new ConcurrentHashMap<>();

    // ====== 描述 ======

    @Override
    public MapCodec<? extends AbilityEntityEffect> entityCodec() {
        return CODEC;
    }

    public List<MutableComponent> getDescription(Player dragon, DragonAbilityInstance ability) {
        int level = ability.level();
        // Integer division truncates: 200 ticks become 10 seconds and 210 ticks also show as 10.
        int windowSec = (int) (comboWindow.calculate(level) / 20);
        float markDur = markDuration.calculate(level);
        int ignore = (int) (armorIgnore.calculate(level) * 100);
        // A fraction of 0.01 becomes 1.0 and is formatted with one decimal as "1.0".
        float tdPct = trueDamagePercent.calculate(level) * 100;
        int cap = (int) trueDamageCap.calculate(level);
        int spread = (int) spreadRadius.calculate(level);

        // Both keys get the same first five arguments in the same order; only the detail line adds
        // the spread radius.
        return List.of(
                Component.translatable("ability.star_dragon.constellation.virgo.summary",
                        windowSec, (int) markDur, ignore,
                        String.format("%.1f", tdPct), cap),
                Component.translatable("ability.star_dragon.constellation.virgo.detail",
                        windowSec, (int) markDur, ignore,
                        String.format("%.1f", tdPct), cap, spread)
        );
    }

    public static List<MutableComponent> getDynamicDescription(Player player) {
        if (player == null) return getStaticDescription();
        try {
            MagicData magic = MagicData.getData(player);
            ResourceKey<DragonAbility> key = ResourceKey.create(DragonAbility.REGISTRY,
                    Identifier.parse("star_dragon:constellation_passive"));
            // Looks up the player's constellation_passive ability and returns the text of the
            // first VirgoEffect found in its entity-targeting actions.
            var instance = magic.getAbilities().get(key);
            if (instance != null) {
                for (ActionContainer action : instance.value().actions()) {
                    Optional<AbilityTargeting.EntityTargeting> et = action.effect().target().right();
                    if (et.isPresent()) {
                        for (AbilityEntityEffect effect : et.get().effects()) {
                            if (effect instanceof VirgoEffect ve) {
                                return ve.getDescription(player, instance);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading ability data is logged, and the static text is shown
            // instead.
            StarDragonMod.LOGGER.warn("Error in VirgoEffect getDynamicDescription", e);
        }
        // Also reached when the ability is not learned or holds no VirgoEffect.
        return getStaticDescription();
    }

    public static List<MutableComponent> getStaticDescription() {
        // Fixed values passed in the same order as getDescription, so both lines fill the same
        // translation placeholders.
        return List.of(
                Component.translatable("ability.star_dragon.constellation.virgo.summary",
                        10, 5, 40, "1.0", 10),
                Component.translatable("ability.star_dragon.constellation.virgo.detail",
                        10, 5, 40, "1.0", 10, 8)
        );
    }

    public static void clearPlayer(UUID uuid) {
        STATES.remove(uuid);
    }
}
