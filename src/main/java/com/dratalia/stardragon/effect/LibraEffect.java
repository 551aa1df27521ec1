/*
 * Runs a Libra balance cycle for a dragon player. A static mark call records a target, and later
 * calls to apply, after a level-based delay, move both sides' health toward the average of their
 * health plus absorption. Per-player progress lives in the static STATES map keyed by player UUID;
 * apply, markCombat or tryApplyMark create an entry on first use, and only clearPlayer drops it.
 * apply also ends the cycle when the combat timeout passes or the combat target is gone, and
 * clearBonus then strips the extra max-health modifier and starts the balance cooldown. Health
 * above a side's maximum is granted as a transient max-health modifier under one fixed id.
 */
package com.dratalia.stardragon.effect;

import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.ActionContainer;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.init.ModAttachments;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.LevelBasedValue;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.NotNull;

/**
 * 天秤座：平衡 (LIBRA_BALANCE)
 * 标记目标 → N秒后平衡执行时双方HP取平均。
 */
public class LibraEffect implements AbilityEntityEffect {

    /**
     * Default for the optional damage_type field in CODEC and for the six-argument constructor.
     */
    public static final String DAMAGE_TYPE = "star_dragon:libra";

    public String getDamageType() { return damageType; }

    /**
     * The six level-based fields are required; damage_type may be left out and then falls back to
     * DAMAGE_TYPE. The field order must match the seven-argument constructor the builder passes
     * them to.
     */
    public static final MapCodec<LibraEffect> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            LevelBasedValue.CODEC.fieldOf("transfer_percent").forGetter(e -> e.transferPercent),
            LevelBasedValue.CODEC.fieldOf("self_reduction").forGetter(e -> e.selfReduction),
            LevelBasedValue.CODEC.fieldOf("balance_cooldown").forGetter(e -> e.balanceCooldown),
            LevelBasedValue.CODEC.fieldOf("balance_delay").forGetter(e -> e.balanceDelay),
            LevelBasedValue.CODEC.fieldOf("transfer_radius").forGetter(e -> e.transferRadius),
            LevelBasedValue.CODEC.fieldOf("combat_timeout").forGetter(e -> e.combatTimeout),
            com.mojang.serialization.Codec.STRING.optionalFieldOf("damage_type", DAMAGE_TYPE).forGetter(e -> e.damageType)
    ).apply(instance, LibraEffect::new));

    /**
     * Each value is read at the ability level. balance_cooldown, balance_delay and combat_timeout
     * are treated as seconds and turned into milliseconds, and transfer_radius is blocks added on
     * every side of the search box.
     */
    private final LevelBasedValue transferPercent;
    private final LevelBasedValue selfReduction;
    private final LevelBasedValue balanceCooldown;
    private final LevelBasedValue balanceDelay;
    private final LevelBasedValue transferRadius;
    private final LevelBasedValue combatTimeout;
    private final String damageType;

    public LibraEffect(LevelBasedValue tp, LevelBasedValue self, LevelBasedValue cd, LevelBasedValue bd,
                       LevelBasedValue tr, LevelBasedValue ct) {
        this(tp, self, cd, bd, tr, ct, DAMAGE_TYPE);
    }

    public LibraEffect(LevelBasedValue tp, LevelBasedValue self, LevelBasedValue cd, LevelBasedValue bd,
                       LevelBasedValue tr, LevelBasedValue ct, String damageType) {
        this.transferPercent = tp;
        this.selfReduction = self;
        this.balanceCooldown = cd;
        this.balanceDelay = bd;
        this.transferRadius = tr;
        this.combatTimeout = ct;
        this.damageType = damageType;
    }

    @Override
    public void apply(@NotNull ServerPlayer dragon, @NotNull DragonAbilityInstance ability, @NotNull Entity target) {
        // Only constellation 6 runs the Libra logic; any other or absent value strips a leftover
        // bonus and returns without touching marks or timers.
        Integer constellation = dragon.getData(ModAttachments.CONSTELLATION.get());
        if (constellation == null || constellation != 6) {
            clearBonus(dragon);
            return;
        }

        LibraState state = STATES.computeIfAbsent(dragon.getUUID(), k -> new LibraState());
        int level = ability.level();
        // All times here are System.currentTimeMillis values, so delays follow real time rather
        // than server ticks.
        long now = System.currentTimeMillis();

        // 脱战检测
        float timeout = combatTimeout.calculate(level) * 1000f;
        // With combat_timeout 30 the limit is 30000 ms; once lastCombatTime is older than that,
        // combat ends and the bonus is removed. markedTargetId is left as it is here, so a pending
        // balance below can still run.
        if (state.inCombat && now - state.lastCombatTime > timeout) {
            state.inCombat = false;
            state.combatTargetId = 0;
            clearBonus(dragon);
            state.bonusMaxHP = 0;
            dragon.sendOverlayMessage(Component.translatable("ability.star_dragon.libra.out_of_combat"));
        }

        // 检测战斗目标是否死亡
        if (state.inCombat && state.combatTargetId > 0) {
            // The lookup uses the entity id in the dragon's current level only, so a target in
            // another level also counts as gone. Clearing markedTargetId here keeps the balance
            // below from running.
            Entity ct = dragon.level().getEntity(state.combatTargetId);
            if (ct == null || !ct.isAlive()) {
                state.inCombat = false;
                state.markedTargetId = 0;
                state.combatTargetId = 0;
                clearBonus(dragon);
                state.bonusMaxHP = 0;
                dragon.sendOverlayMessage(Component.translatable("ability.star_dragon.libra.target_died"));
            }
        }

        // 平衡执行
        if (state.markedTargetId > 0) {
            float delay = balanceDelay.calculate(level) * 1000f;
            // With balance_delay 5 the balance runs once at least 5000 ms have passed since
            // tryApplyMark. executeBalance clears the mark, so it fires once per mark.
            if (now - state.markTime >= delay) {
                executeBalance(dragon, state);
            }
        }
    }

    // ===== 查找转移目标: 找范围内HP百分比最高的Mob =====
    public static LivingEntity findTransferTarget(ServerPlayer player, int level, LibraEffect effect) {
        // The box is the player's block inflated by the radius on every side, e.g. radius 12 gives
        // a 25-block cube; only living Mob instances other than the player are ranked.
        float radius = effect.transferRadius.calculate(level);
        AABB box = new AABB(player.blockPosition()).inflate(radius);
        List<LivingEntity> nearby = player.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && e != player && e instanceof Mob);
        LivingEntity best = null;
        // Starting at -1 lets any mob win even at zero health. Ties keep the first one found,
        // absorption can push a ratio above 1, and no candidates returns null.
        float bestHpPct = -1;
        for (LivingEntity e : nearby) {
            float pct = getEffectiveHP(e) / e.getMaxHealth();
            if (pct > bestHpPct) { bestHpPct = pct; best = e; }
        }
        return best;
    }

    // ===== 刷新战斗时间 =====
    public static void markCombat(ServerPlayer player, LivingEntity involved) {
        // The timeout is refreshed when not in combat, when no combat target is set, or when the
        // involved entity is that target; hits on other entities during combat do not extend it.
        LibraState s = STATES.computeIfAbsent(player.getUUID(), k -> new LibraState());
        if (!s.inCombat || s.combatTargetId <= 0 || involved.getId() == s.combatTargetId) {
            s.lastCombatTime = System.currentTimeMillis();
        }
    }

    /**
     * Refused while in combat, while a mark is pending, or within balance_cooldown seconds of
     * lastBalanceTime, which starts at 0 so the first mark passes. On success the target becomes
     * both the combat and the marked target, and combat starts now.
     */
    public static boolean tryApplyMark(ServerPlayer player, LivingEntity target, int level, LibraEffect effect) {
        LibraState state = STATES.computeIfAbsent(player.getUUID(), k -> new LibraState());
        long now = System.currentTimeMillis();
        if (state.inCombat) return false;
        if (state.markedTargetId > 0) return false;
        float cd = effect.balanceCooldown.calculate(level) * 1000f;
        if (now - state.lastBalanceTime < cd) return false;

        state.combatTargetId = target.getId();
        state.markedTargetId = target.getId();
        state.markTime = now;
        state.inCombat = true;
        state.balanceExecuted = false;
        return true;
    }

    // ===== 平衡执行 =====
    private void executeBalance(ServerPlayer player, LibraState state) {
        // The mark is cleared before the liveness check, so a missing or dead target still ends
        // this mark without a balance.
        Entity ent = player.level().getEntity(state.markedTargetId);
        state.markedTargetId = 0;
        if (!(ent instanceof LivingEntity target) || !target.isAlive()) return;

        float playerTotal = getEffectiveHP(player);
        float targetTotal = getEffectiveHP(target);
        // Example: player at 10 and target at 30 average to 20, so the player gets +10 and the
        // target -10; only the side below the average receives a positive delta.
        float avg = (playerTotal + targetTotal) / 2f;

        applyDelta(player, avg - playerTotal, state);
        applyDelta(target, avg - targetTotal, state);
        // This flag makes clearBonus set lastBalanceTime later, so the cooldown counts from when
        // the bonus ends rather than from the balance itself.
        state.balanceExecuted = true;

        player.sendOverlayMessage(Component.translatable(
                "ability.star_dragon.libra.balance_executed",
                String.format("%.0f", player.getHealth())
        ));
    }

    /**
     * A positive delta heals first, and whatever the heal cannot add at max health becomes extra
     * max health. Example: max 16, health 10, delta 10: the heal reaches 16, the excess is 4, a +4
     * modifier makes the max 20 and a second heal fills it. A negative delta lowers health
     * directly but never below 1, and absorption is left unchanged.
     */
    private static void applyDelta(LivingEntity entity, float delta, LibraState state) {
        if (delta > 0) {
            float before = entity.getHealth();
            entity.heal(delta);
            float healed = entity.getHealth() - before;
            float excess = delta - healed;
            if (excess > 0) {
                AttributeInstance attr = entity.getAttribute(Attributes.MAX_HEALTH);
                if (attr != null) {
                    // Any earlier Libra modifier is removed first, since an attribute holds one
                    // modifier per id.
                    safeRemoveHPMod(entity);
                    attr.addTransientModifier(new AttributeModifier(
                            LIBRA_HP_ID, excess, AttributeModifier.Operation.ADD_VALUE));
                    entity.heal(excess);
                    // bonusMaxHP keeps the excess from the latest call that had one, and the
                    // entity UUID is recorded so clearBonus can find it later.
                    if (state != null) {
                        state.modifiedEntityIds.add(entity.getUUID());
                        state.bonusMaxHP = excess;
                    }
                }
            }
        } else if (delta < 0) {
            entity.setHealth(Math.max(1f, entity.getHealth() + delta));
        }
    }

    private static void clearBonus(ServerPlayer player) {
        LibraState st = STATES.get(player.getUUID());
        if (st != null) {
            if (st.bonusMaxHP > 0) {
                AttributeInstance attr = player.getAttribute(Attributes.MAX_HEALTH);
                if (attr != null) {
                    safeRemoveHPMod(player);
                }
                st.bonusMaxHP = 0;
            }
            // Each recorded entity is searched for by UUID in every server level, since it may
            // have changed level. Entities not found are skipped but still dropped from the set
            // below.
            for (UUID id : st.modifiedEntityIds) {
                Entity e = null;
                MinecraftServer server = player.level().getServer();
                if (server != null) {
                    for (ServerLevel sl : server.getAllLevels()) {
                        e = sl.getEntity(id);
                        if (e != null) break;
                    }
                }
                if (e instanceof LivingEntity le) {
                    safeRemoveHPMod(le);
                }
            }
            st.modifiedEntityIds.clear();
            // The cooldown that tryApplyMark checks starts here, when the bonus from an executed
            // balance is cleared; calls where no balance ran leave lastBalanceTime alone.
            if (st.balanceExecuted) {
                st.lastBalanceTime = System.currentTimeMillis();
                st.balanceExecuted = false;
            }
        }
    }

    /**
     * Absorption counts toward both the balance totals and the transfer-target ranking.
     */
    public static float getEffectiveHP(LivingEntity e) {
        return e.getHealth() + e.getAbsorptionAmount();
    }

    private static void safeRemoveHPMod(LivingEntity entity) {
        AttributeInstance attr = entity.getAttribute(Attributes.MAX_HEALTH);
        if (attr != null) {
            // Matches are collected before removal, so the modifier collection is not changed
            // while it is being walked.
            java.util.List<AttributeModifier> toRemove = new java.util.ArrayList<>();
            for (AttributeModifier m : attr.getModifiers()) {
                if (m.id().equals(LIBRA_HP_ID)) {
                    toRemove.add(m);
                }
            }
            toRemove.forEach(attr::removeModifier);
        }
    }

    public float getTransferPercent(int l) { return transferPercent.calculate(l); }
    public float getSelfReduction(int l) { return selfReduction.calculate(l); }

    /**
     * Shared by all effect instances; entries are created lazily per player UUID.
     */
    private static final Map<UUID, LibraState> STATES = new ConcurrentHashMap<>();

    /**
     * The one id every bonus max-health modifier uses, on players and mobs alike, so it can be
     * found and removed by id.
     */
    private static final Identifier LIBRA_HP_ID = Identifier.fromNamespaceAndPath("star_dragon", "libra_balance_hp");

    /**
     * Entity ids are per-level runtime ids where 0 means none. Times are System.currentTimeMillis
     * values, and modifiedEntityIds holds the UUIDs of entities that got the bonus modifier.
     */
    public static class LibraState {
        public boolean inCombat;
        public boolean balanceExecuted;
        public long lastCombatTime;
        public long lastBalanceTime;
        public int combatTargetId;
        public int markedTargetId;
        public long markTime;
        public float bonusMaxHP;
        public final java.util.Set<java.util.UUID> modifiedEntityIds = new java.util.HashSet<>();
    }

    @Override
    public MapCodec<? extends AbilityEntityEffect> entityCodec() {
        return CODEC;
    }

    public List<MutableComponent> getDescription(Player dragon, DragonAbilityInstance ability) {
        int lv = ability.level();
        // Fractions become whole percents and the other values are truncated, e.g.
        // transfer_percent 0.25 shows as 25 and a radius of 12.7 as 12.
        int tp = (int)(transferPercent.calculate(lv) * 100);
        int tr = (int)transferRadius.calculate(lv);
        int sr = (int)(selfReduction.calculate(lv) * 100);
        int ct = (int)combatTimeout.calculate(lv);
        int bd = (int)balanceDelay.calculate(lv);
        int bc = (int)balanceCooldown.calculate(lv);
        return List.of(
                Component.translatable("ability.star_dragon.constellation.libra.summary",
                        tp, tr, sr, ct, bd, bc),
                Component.translatable("ability.star_dragon.constellation.libra.detail",
                        tp, tr, sr, ct, bd, bc)
        );
    }

    /**
     * Finds the first LibraEffect among the targeted effects of the player's constellation_passive
     * ability and describes it at that ability's level. A null player, a missing ability, no Libra
     * effect or any exception (which is logged) yields the static description.
     */
    public static List<MutableComponent> getDynamicDescription(Player p) {
        if (p == null) return getStaticDescription();
        try {
            MagicData m = MagicData.getData(p);
            ResourceKey<DragonAbility> key = ResourceKey.create(DragonAbility.REGISTRY, Identifier.parse("star_dragon:constellation_passive"));
            DragonAbilityInstance i = m.getAbilities().get(key);
            if (i != null) {
                for (ActionContainer a : i.value().actions()) {
                    var t = a.effect().target().right();
                    if (t.isPresent()) {
                        for (AbilityEntityEffect e : t.get().effects()) {
                            if (e instanceof LibraEffect le) return le.getDescription(p, i);
                        }
                    }
                }
            }
        } catch (Exception e) { StarDragonMod.LOGGER.warn("Error in LibraEffect getDynamicDescription", e); }
        return getStaticDescription();
    }

    /**
     * Fixed arguments in the same order as getDescription, for when no configured effect is found.
     */
    public static List<MutableComponent> getStaticDescription() {
        return List.of(
                Component.translatable("ability.star_dragon.constellation.libra.summary",
                        25, 12, 20, 30, 5, 30),
                Component.translatable("ability.star_dragon.constellation.libra.detail",
                        25, 12, 20, 30, 5, 30)
        );
    }


    /**
     * Drops all Libra state for the UUID without removing any max-health modifier already applied.
     */
    public static void clearPlayer(UUID uuid) { STATES.remove(uuid); }
}
