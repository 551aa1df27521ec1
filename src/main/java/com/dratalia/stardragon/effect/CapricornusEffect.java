/*
 * Keeps a per-player count of melee hit stacks in a static map keyed by UUID, shared by every
 * instance of the effect. Each call to onHit first halves stale stacks, then adds one stack and
 * returns a bonus fraction for that hit. On reaching the maximum, onHit resets the count and deals
 * a burst of area damage around the target. The ability tick (apply) only applies the same timeout
 * halving, and drops the player's state once their constellation attachment is no longer 9. The
 * description methods turn the level-based values into the arguments of two translated lines, or
 * use fixed numbers when no configured effect can be found.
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
import com.dratalia.stardragon.util.AbilityDamageHelper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.LevelBasedValue;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.NotNull;

/**
 * 摩羯座 - 近战命中叠加能量层数，每层提供额外伤害
 * 超时未命中时层数减半，满层时引爆范围伤害
 */
public class CapricornusEffect implements AbilityEntityEffect {
    /**
     * The five level-based values are required, while damage_type is optional and defaults to
     * "star_dragon:capricornus".
     */
    public static final MapCodec<CapricornusEffect> CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance.group(
                    LevelBasedValue.CODEC.fieldOf("damage_per_stack").forGetter(e -> ((CapricornusEffect) e).damagePerStack),
                    LevelBasedValue.CODEC.fieldOf("max_stacks").forGetter(e -> ((CapricornusEffect) e).maxStacks),
                    LevelBasedValue.CODEC.fieldOf("decay_seconds").forGetter(e -> ((CapricornusEffect) e).decaySeconds),
                    LevelBasedValue.CODEC.fieldOf("explosion_percent").forGetter(e -> ((CapricornusEffect) e).explosionPercent),
                    LevelBasedValue.CODEC.fieldOf("explosion_radius").forGetter(e -> ((CapricornusEffect) e).explosionRadius),
                    Codec.STRING.optionalFieldOf("damage_type", "star_dragon:capricornus").forGetter(e -> ((CapricornusEffect) e).damageType)
            ).apply(instance, CapricornusEffect::new)
    );

    private final LevelBasedValue damagePerStack;
    private final LevelBasedValue maxStacks;
    private final LevelBasedValue decaySeconds;
    private final LevelBasedValue explosionPercent;
    private final LevelBasedValue explosionRadius;
    /**
     * Id handed to AbilityDamageHelper.createSource to build the burst's damage source.
     */
    private final String damageType;

    // 玩家能量状态（静态Map）
    private static final Map<UUID, CapState> STATES = new ConcurrentHashMap<>();
    // Entities taking the burst's hits, so their re-fired damage events do not count as new hits
    private static final Set<LivingEntity> DAMAGE_PROCESSING = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Uses the same default damage type as the codec.
     */
    public CapricornusEffect(LevelBasedValue dp, LevelBasedValue mx, LevelBasedValue ds, LevelBasedValue ep, LevelBasedValue er) {
        this(dp, mx, ds, ep, er, "star_dragon:capricornus");
    }

    public CapricornusEffect(LevelBasedValue dp, LevelBasedValue mx, LevelBasedValue ds, LevelBasedValue ep, LevelBasedValue er, String damageType) {
        this.damagePerStack = dp;
        this.maxStacks = mx;
        this.decaySeconds = ds;
        this.explosionPercent = ep;
        this.explosionRadius = er;
        this.damageType = damageType;
    }

    /**
     * A null or non-9 constellation removes the state, so stacks never carry over to a later
     * return to this constellation.
     */
    @Override
    public void apply(@NotNull ServerPlayer dragon, @NotNull DragonAbilityInstance ability, @NotNull Entity target) {
        // 叠层与爆炸在 onHit 中处理，这里只处理超时衰减
        Integer constellation = dragon.getData(ModAttachments.CONSTELLATION.get());
        if (constellation != null && constellation == 9) {
            // 确保状态存在
            CapState s = STATES.computeIfAbsent(dragon.getUUID(), k -> new CapState());
            int level = ability.level();
            long now = System.currentTimeMillis();
            // Converts the timeout to milliseconds to compare with wall-clock time, so
            // decay_seconds 10 gives 10000.
            float decay = decaySeconds.calculate(level) * 1000;
            // 超时未命中则层数减半，并重新计时
            if (s.stacks > 0 && now - s.lastHitMs > decay) {
                // Integer halving rounds down: 7 stacks become 3, and a single stack becomes 0.
                s.stacks = s.stacks / 2;
                // Restarting the clock means the next halving needs another full timeout, rather
                // than halving again on every tick.
                s.lastHitMs = now;
            }
        } else {
            STATES.remove(dragon.getUUID());
        }
    }

    /**
     * 近战命中时调用
     * @param player 攻击者
     * @param target 被攻击目标
     * @param level 天赋等级
     * @param damage 本次命中的伤害
     * @return 叠层额外伤害百分比（如0.25表示+25%）
     */
    public static float onHit(ServerPlayer player, LivingEntity target, int level, CapricornusEffect e, float damage) {
        // Burst damage re-fires damage events on the marked entities, so those hits return no
        // bonus and leave stacks unchanged.
        if (DAMAGE_PROCESSING.contains(target)) return 0;
        CapState s = STATES.computeIfAbsent(player.getUUID(), k -> new CapState());
        long now = System.currentTimeMillis();
        // The maximum is truncated to an int, so 10.9 gives 10.
        int max = (int) e.maxStacks.calculate(level);
        float decay = e.decaySeconds.calculate(level) * 1000;

        // 衰减检查
        if (s.stacks > 0 && now - s.lastHitMs > decay) {
            // The clock is not reset here because the hit itself stamps lastHitMs just below.
            s.stacks = s.stacks / 2;  // 减半衰减
        }

        // At the cap the count stays put, but the timestamp is still refreshed.
        if (s.stacks < max) {
            s.stacks++;
        }
        // The bonus uses the count after this hit, so 0.05 per stack at 3 stacks gives 0.15.
        s.lastHitMs = now;

        // 计算额外伤害（每层+damagePerStack%）
        float bonus = e.damagePerStack.calculate(level) * s.stacks;

        // 满层引爆
        if (s.stacks >= max) {
            // The returned bonus was already computed from the full count, so the detonating hit
            // still gets the maximum bonus.
            s.stacks = 0;  // 消耗全部层数
            // The burst is explosion_percent of the hit's damage with the bonus. For example, 0.05
            // per stack at 10 stacks gives a bonus of 0.5, so a hit of 6 deals 9, and with
            // explosion_percent 0.5 the burst is 4.5.
            float explosionDmg = damage * (1.0f + bonus) * e.explosionPercent.calculate(level);
            // Radius in blocks, added on each side of the target's block.
            float radius = e.explosionRadius.calculate(level);

            // On a level that is not a ServerLevel the stacks are still consumed, but no burst
            // happens.
            if (player.level() instanceof ServerLevel sl) {
                // 爆炸视觉效果
                sl.sendParticles(ParticleTypes.EXPLOSION, target.getX(), target.getY() + 1, target.getZ(), 10, 0.5, 0.5, 0.5, 0.1);
                // AOE伤害
                DamageSource source = AbilityDamageHelper.createSource(sl, player, e.damageType);
                // A unit block box grown by the radius on every side, so radius 5 gives an
                // 11x11x11 region.
                AABB box = new AABB(target.blockPosition()).inflate(radius);
                // The target is left out here because it is hurt separately after the loop, and
                // the attacker is never hit by their own burst.
                List<LivingEntity> nearby = sl.getEntitiesOfClass(LivingEntity.class, box, m -> m.isAlive() && m != target && m != player);
                // Marking happens before any damage so the re-entrant onHit calls see these
                // entities, and the finally block unmarks them even if a hurt call throws.
                DAMAGE_PROCESSING.addAll(nearby);
                DAMAGE_PROCESSING.add(target);
                try {
                    for (LivingEntity ne : nearby) {
                        // Each nearby entity takes the same flat burst amount, whatever its
                        // distance.
                        ne.hurtServer(sl, source, explosionDmg);
                    }
                    // 主目标也受爆炸伤害
                    target.hurtServer(sl, source, explosionDmg);
                } finally {
                    DAMAGE_PROCESSING.removeAll(nearby);
                    DAMAGE_PROCESSING.remove(target);
                }
            }
        }
        // Callers add this fraction to the hit themselves, for example 0.15 meaning +15%.
        return bonus;
    }

    /**
     * 玩家能量状态
     */
    public static class CapState { public int stacks; public long lastHitMs; }

    @Override
    public MapCodec<? extends AbilityEntityEffect> entityCodec() {
        // The codec through which this effect is serialized by the ability system.
        return CODEC;
    }

    /**
     * Fractions are shown as whole percents by multiplying by 100 and truncating, so 0.05 becomes
     * 5, and the other values are truncated to ints.
     */
    public List<MutableComponent> getDescription(Player dragon, DragonAbilityInstance ability) {
        int lv = ability.level();
        int dp = (int) (damagePerStack.calculate(lv) * 100);
        int mx = (int) maxStacks.calculate(lv);
        int ds = (int) decaySeconds.calculate(lv);
        int ep = (int) (explosionPercent.calculate(lv) * 100);
        int er = (int) explosionRadius.calculate(lv);
        return List.of(
                Component.translatable("ability.star_dragon.constellation.capricornus.summary", dp, mx, ds, ep, er),
                Component.translatable("ability.star_dragon.constellation.capricornus.detail", dp, mx, ds, ep, er)
        );
    }

    /**
     * Looks up the player's constellation_passive ability and returns the description of the first
     * CapricornusEffect found among its entity-targeting actions. It falls back to fixed numbers
     * for a null player, a missing ability or no match.
     */
    public static List<MutableComponent> getDynamicDescription(Player p) {
        if (p == null) return getStaticDescription();
        try {
            MagicData m = MagicData.getData(p);
            ResourceKey<DragonAbility> key = ResourceKey.create(DragonAbility.REGISTRY, Identifier.parse("star_dragon:constellation_passive"));
            DragonAbilityInstance i = m.getAbilities().get(key);
            if (i != null) {
                for (ActionContainer a : i.value().actions()) {
                    // Only the right side of the targeting Either, entity targeting, is searched,
                    // and actions with other targeting are skipped.
                    Optional<AbilityTargeting.EntityTargeting> t = a.effect().target().right();
                    if (t.isPresent()) {
                        for (AbilityEntityEffect e : t.get().effects()) {
                            if (e instanceof CapricornusEffect ce) return ce.getDescription(p, i);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any lookup failure is logged and ends in the static description instead of
            // propagating.
            StarDragonMod.LOGGER.warn("Error in CapricornusEffect getDynamicDescription", ex);
        }
        return getStaticDescription();
    }

    /**
     * Fixed arguments in the same order as getDescription: percent per stack, max stacks, seconds,
     * percent, radius.
     */
    public static List<MutableComponent> getStaticDescription() {
        return List.of(
                Component.translatable("ability.star_dragon.constellation.capricornus.summary", 5, 10, 10, 50, 5),
                Component.translatable("ability.star_dragon.constellation.capricornus.detail", 5, 10, 10, 50, 5)
        );
    }

    /**
     * Lets other code discard a player's stacks without waiting for apply to see a changed
     * constellation.
     */
    public static void clearPlayer(UUID uuid) {
        STATES.remove(uuid);
    }
}
