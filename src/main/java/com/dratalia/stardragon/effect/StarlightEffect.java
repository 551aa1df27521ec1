/*
 * Summons star cells around the casting player or, in "decrease" mode, discards some of that
 * player's existing cells. apply evaluates every level-based setting at the ability's level and
 * scales both damages through AbilityDamageHelper. In decrease mode it removes the oldest owned
 * cells. Otherwise it checks the cell cap and StarlightSummonCooldown before spawning, and refunds
 * mana when it refuses. Owned cells are found by an owner-UUID filter inside a box around the
 * player. resolveMaxCount scans the ability's action chain so dismissal hints can report the
 * summon branch's cap, and getDescription builds tooltip lines from the same settings.
 */
package com.dratalia.stardragon.effect;

import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.ActionContainer;
import by.dragonsurvivalteam.dragonsurvival.common.handlers.magic.ManaHandler;
import by.dragonsurvivalteam.dragonsurvival.network.syncing.SyncMana;
import by.dragonsurvivalteam.dragonsurvival.registry.DSAttributes;
import by.dragonsurvivalteam.dragonsurvival.registry.DSEffects;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.targeting.AbilityTargeting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dratalia.stardragon.entity.StarlightEntity;
import com.dratalia.stardragon.handler.StarlightSummonCooldown;
import com.dratalia.stardragon.util.AbilityDamageHelper;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.LevelBasedValue;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StarlightEffect implements AbilityEntityEffect {
    /**
     * Distance the search box is inflated by on each side of the owner's block position. Cells
     * outside it count neither toward the cap nor for removal.
     */
    private static final double SEARCH_RADIUS = 64.0;

    /**
     * Holds every codec field except summon_interval. RecordCodecBuilder.group accepts at most
     * sixteen fields, so summon_interval is grouped beside this nested map codec in CODEC.
     */
    private record Fields(
            LevelBasedValue count,
            LevelBasedValue maxCount,
            LevelBasedValue spawnRadius,
            Optional<Identifier> entityType,
            String mode,
            LevelBasedValue dotDamage,
            LevelBasedValue explosionDamage,
            LevelBasedValue explosionDamagePerLevel,
            LevelBasedValue baseOrbitRadius,
            LevelBasedValue targetRange,
            LevelBasedValue homingSpeed,
            LevelBasedValue orbitSpeed,
            LevelBasedValue followSpeed,
            boolean useClaw,
            String dotDamageType,
            String explosionDamageType
    ) {
        /**
         * entity_type has no default: when absent it decodes to an empty Optional and apply falls
         * back to star_dragon:starlight. Any mode other than "decrease" (case-insensitive) behaves
         * as summon.
         */
        static final MapCodec<Fields> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                LevelBasedValue.CODEC.optionalFieldOf("count", LevelBasedValue.constant(2)).forGetter(Fields::count),
                LevelBasedValue.CODEC.optionalFieldOf("max_count", LevelBasedValue.constant(18)).forGetter(Fields::maxCount),
                LevelBasedValue.CODEC.optionalFieldOf("spawn_radius", LevelBasedValue.constant(2.0F)).forGetter(Fields::spawnRadius),
                Identifier.CODEC.optionalFieldOf("entity_type").forGetter(Fields::entityType),
                Codec.STRING.optionalFieldOf("mode", "summon").forGetter(Fields::mode),
                LevelBasedValue.CODEC.optionalFieldOf("dot_damage", LevelBasedValue.constant(1.0F)).forGetter(Fields::dotDamage),
                LevelBasedValue.CODEC.optionalFieldOf("explosion_damage", LevelBasedValue.constant(6.0F)).forGetter(Fields::explosionDamage),
                LevelBasedValue.CODEC.optionalFieldOf("explosion_damage_per_level", LevelBasedValue.constant(2.0F)).forGetter(Fields::explosionDamagePerLevel),
                LevelBasedValue.CODEC.optionalFieldOf("base_orbit_radius", LevelBasedValue.constant(2.5F)).forGetter(Fields::baseOrbitRadius),
                LevelBasedValue.CODEC.optionalFieldOf("target_range", LevelBasedValue.constant(24.0F)).forGetter(Fields::targetRange),
                LevelBasedValue.CODEC.optionalFieldOf("homing_speed", LevelBasedValue.constant(0.8F)).forGetter(Fields::homingSpeed),
                LevelBasedValue.CODEC.optionalFieldOf("orbit_speed", LevelBasedValue.constant(0.12F)).forGetter(Fields::orbitSpeed),
                LevelBasedValue.CODEC.optionalFieldOf("follow_speed", LevelBasedValue.constant(0.1F)).forGetter(Fields::followSpeed),
                Codec.BOOL.optionalFieldOf("use_claw", false).forGetter(Fields::useClaw),
                Codec.STRING.optionalFieldOf("dot_damage_type", "star_dragon:starlight").forGetter(Fields::dotDamageType),
                Codec.STRING.optionalFieldOf("explosion_damage_type", "star_dragon:starlight_burst").forGetter(Fields::explosionDamageType)
        ).apply(instance, Fields::new));
    }

    /**
     * Fields.CODEC is a MapCodec, so its keys sit flat in the same object as summon_interval
     * rather than under a nested key.
     */
    public static final MapCodec<StarlightEffect> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Fields.CODEC.forGetter(StarlightEffect::toFields),
            LevelBasedValue.CODEC.optionalFieldOf("summon_interval", LevelBasedValue.constant(200.0F)).forGetter(e -> e.summonInterval)
    ).apply(instance, StarlightEffect::new));

    private final LevelBasedValue count;
    private final LevelBasedValue maxCount;
    private final LevelBasedValue spawnRadius;
    private final LevelBasedValue summonInterval;
    /**
     * Null when no entity_type was configured; toFields wraps it back with Optional.ofNullable so
     * encoding omits the key again.
     */
    private final Identifier entityType;
    private final String mode;
    private final LevelBasedValue dotDamage;
    private final LevelBasedValue explosionDamage;
    private final LevelBasedValue explosionDamagePerLevel;
    private final LevelBasedValue baseOrbitRadius;
    private final LevelBasedValue targetRange;
    private final LevelBasedValue homingSpeed;
    private final LevelBasedValue orbitSpeed;
    private final LevelBasedValue followSpeed;
    private final boolean useClaw;
    private final String dotDamageType;
    private final String explosionDamageType;

    /**
     * Decoding path: unpacks the nested record into the public constructor.
     */
    private StarlightEffect(Fields fields, LevelBasedValue summonInterval) {
        this(
                fields.count(), fields.maxCount(), fields.spawnRadius(), summonInterval, fields.entityType(),
                fields.mode(), fields.dotDamage(), fields.explosionDamage(), fields.explosionDamagePerLevel(),
                fields.baseOrbitRadius(), fields.targetRange(), fields.homingSpeed(), fields.orbitSpeed(),
                fields.followSpeed(), fields.useClaw(), fields.dotDamageType(), fields.explosionDamageType()
        );
    }

    /**
     * Encoding path: regroups the sixteen non-interval fields for Fields.CODEC.
     */
    private Fields toFields() {
        return new Fields(count, maxCount, spawnRadius, Optional.ofNullable(entityType), mode, dotDamage, explosionDamage, explosionDamagePerLevel, baseOrbitRadius, targetRange, homingSpeed, orbitSpeed, followSpeed, useClaw, dotDamageType, explosionDamageType);
    }

    public StarlightEffect(
            LevelBasedValue count, LevelBasedValue maxCount, LevelBasedValue spawnRadius,
            LevelBasedValue summonInterval, Optional<Identifier> entityType,
            String mode,
            LevelBasedValue dotDamage,
            LevelBasedValue explosionDamage,
            LevelBasedValue explosionDamagePerLevel,
            LevelBasedValue baseOrbitRadius,
            LevelBasedValue targetRange,
            LevelBasedValue homingSpeed,
            LevelBasedValue orbitSpeed,
            LevelBasedValue followSpeed,
            boolean useClaw,
            String dotDamageType,
            String explosionDamageType
    ) {
        this.count = count;
        this.maxCount = maxCount;
        this.spawnRadius = spawnRadius;
        this.summonInterval = summonInterval;
        this.entityType = entityType.orElse(null);
        this.mode = mode;
        this.dotDamage = dotDamage;
        this.explosionDamage = explosionDamage;
        this.explosionDamagePerLevel = explosionDamagePerLevel;
        this.baseOrbitRadius = baseOrbitRadius;
        this.targetRange = targetRange;
        this.homingSpeed = homingSpeed;
        this.orbitSpeed = orbitSpeed;
        this.followSpeed = followSpeed;
        this.useClaw = useClaw;
        this.dotDamageType = dotDamageType;
        this.explosionDamageType = explosionDamageType;
    }

    @Override
    public void apply(@NotNull ServerPlayer dragon, @NotNull DragonAbilityInstance ability, @NotNull Entity target) {
        Level level = dragon.level();
        // Spawning, discarding and cooldown state run only on the server side.
        if (!(level instanceof ServerLevel)) return;

        // The registry lookup yields an Optional holder reference. An unknown id becomes null and
        // the method returns without spawning, removing, hinting or refunding.
        EntityType<?> type = (entityType != null
                ? BuiltInRegistries.ENTITY_TYPE.get(entityType)
                : BuiltInRegistries.ENTITY_TYPE.get(Identifier.fromNamespaceAndPath("star_dragon", "starlight"))
        ).map(Holder.Reference::value).orElse(null);
        if (type == null) return;

        int level_ = ability.level();
        // The cast truncates, so a computed 2.9 becomes 2.
        int finalCount = (int) count.calculate(level_);
        // The cap is evaluated at level 1 or higher and clamped at 0, matching resolveMaxCount and
        // getDescription; a level-0 ability therefore uses the level-1 cap.
        int finalMaxCount = Math.max(0, (int) maxCount.calculate(Math.max(1, level_)));
        float rawDotDamage = dotDamage.calculate(level_);
        float rawExplosionDamage = explosionDamage.calculate(level_);
        float finalBaseOrbitRadius = baseOrbitRadius.calculate(level_);
        float finalTargetRange = targetRange.calculate(level_);
        float finalHomingSpeed = homingSpeed.calculate(level_);
        float finalOrbitSpeed = orbitSpeed.calculate(level_);
        float finalFollowSpeed = followSpeed.calculate(level_);

        // Both damages share one factor: dot 1.0 with scale 1.5 gives 1.5 per hit. The swapped
        // flag is handed back to swapFinish in each finally block.
        AbilityDamageHelper.ScaleResult scaleResult = AbilityDamageHelper.calculateScale(dragon, useClaw);
        float finalDotDamage = rawDotDamage * scaleResult.scale();
        float finalExplosionDamage = rawExplosionDamage * scaleResult.scale();

        if ("decrease".equalsIgnoreCase(mode)) {
            try {
                List<StarlightEntity> cells = findOwnedCells(level, dragon);
                // 确定性顺序:entity id 升序（创建早的优先）。
                cells.sort(Comparator.comparingInt(Entity::getId));
                // Example: count 2 with one owned cell removes 1. Because the list was sorted by
                // ascending entity id, the earliest-created cells go first.
                int toRemove = Math.min(finalCount, cells.size());
                for (int i = 0; i < toRemove; i++) {
                    cells.get(i).discard();
                }
                // 提示移除数量与剩余数量；上限优先取 summon 分支的 max_count。
                int resolvedMax = resolveMaxCount(ability);
                // Arguments are cells removed, cells left and the cap. resolveMaxCount returns -1
                // when the ability has no summon branch, so this effect's own max_count is used
                // instead.
                StarlightSummonCooldown.hintDismiss(
                        dragon,
                        toRemove,
                        Math.max(0, cells.size() - toRemove),
                        resolvedMax >= 0 ? resolvedMax : finalMaxCount
                );
            } finally {
                // Runs even if the search or the hint throws, so the scale swap is always finished
                // on this path.
                AbilityDamageHelper.swapFinish(dragon, scaleResult.swapped());
            }
            return;
        }

        try {
            // Counted before any spawn; the hint below adds the new cells to this figure.
            int existing = findOwnedCells(level, dragon).size();
            // Example: cap 18 with 17 existing gives room 1, so a count of 2 spawns only 1.
            int room = finalMaxCount - existing;
            // Read before the cap check but used only by the waiting branch.
            float waiting = StarlightSummonCooldown.secondsUntilReady(dragon);

            // 两种早退都返还已扣的蓝。
            if (room <= 0) {
                // 已达上限 → 不生成实体、不推进 cooldown，只提示已满
                StarlightSummonCooldown.hintFull(dragon, existing, finalMaxCount);
                // Refuses without spawning and without touching the cooldown.
                refundMana(dragon, ability);
                return;
            }

            // cooldown 没就绪 → 不召唤，提示剩余等待时间。
            if (waiting > 0) {
                // Refuses while the cooldown still runs; the refund keeps a rejected cast free of
                // mana cost.
                StarlightSummonCooldown.hintWaiting(dragon, waiting);
                refundMana(dragon, ability);
                return;
            }

            // cooldown 就绪 → 真召唤
            int toSpawn = Math.min(finalCount, room);
            // Counts only entities that turned out to be StarlightEntity. If the type creates
            // anything else, nothing is added and no cooldown starts.
            int spawned = 0;
            for (int i = 0; i < toSpawn; i++) {
                Entity entity = type.create(level, EntitySpawnReason.MOB_SUMMONED);
                if (entity instanceof StarlightEntity cell) {
                    // Each cell gets its own random angle on a circle of this radius, placed 1.5
                    // blocks above the dragon's feet.
                    double spawnR = spawnRadius.calculate(level_);
                    // Example: angle π/2 with radius 2 gives dx≈0 and dz=2, directly along +Z.
                    double angle = level.getRandom().nextDouble() * Math.PI * 2;
                    double dx = Math.cos(angle) * spawnR;
                    double dz = Math.sin(angle) * spawnR;

                    cell.setPos(
                        dragon.getX() + dx,
                        dragon.getY() + 1.5,
                        dragon.getZ() + dz
                    );
                    // Owner, damage, targeting and speed are all set before addFreshEntity, so the
                    // cell enters the world already configured. The owner is what findOwnedCells
                    // later matches on.
                    cell.setOwner(dragon);
                    cell.setDamageConfig(finalDotDamage, finalExplosionDamage,
                            explosionDamagePerLevel.calculate(level_));
                    cell.setDamageTypes(dotDamageType, explosionDamageType);
                    cell.setBaseOrbitRadius(finalBaseOrbitRadius);
                    cell.setTargetRange(finalTargetRange);
                    cell.setSpeedConfig(finalHomingSpeed, finalOrbitSpeed, finalFollowSpeed);

                    level.addFreshEntity(cell);
                    spawned++;
                }
            }

            // 只有真召出来了才进 cooldown
            if (spawned > 0) {
                // The cast truncates and the result is floored at 1, so a configured 200 gives 200
                // and 0.5 gives 1.
                int interval = Math.max(1, (int) summonInterval.calculate(level_));
                StarlightSummonCooldown.markSummoned(dragon, interval);
                // The reported total is existing plus spawned, e.g. 17 + 1 = 18.
                StarlightSummonCooldown.hintSummon(dragon, spawned, existing + spawned, finalMaxCount);
            }
        } finally {
            // Same scale-swap cleanup as the decrease branch, reached by every return inside the
            // try.
            AbilityDamageHelper.swapFinish(dragon, scaleResult.swapped());
        }
    }

    /** 被拒召唤时退回已扣的蓝。 */
    private static void refundMana(ServerPlayer dragon, DragonAbilityInstance ability) {
        // Refunds the ability's initial mana cost evaluated at its current level.
        float cost = ability.value().activation().getInitialManaCost(ability.level());
        // The refund is skipped when the cost is zero or negative, the player has infinite
        // materials, or has the SOURCE_OF_MAGIC effect.
        if (cost <= 0 || dragon.hasInfiniteMaterials() || dragon.hasEffect(DSEffects.SOURCE_OF_MAGIC)) {
            return;
        }
        // Restores the mana on the server, then sends SyncMana to that player.
        ManaHandler.replenishMana(dragon, cost);
        PacketDistributor.sendToPlayer(dragon, new SyncMana(cost, false));
    }

    /**
     * Lists cells whose owner UUID equals this player's; cells without an owner are excluded.
     */
    private static List<StarlightEntity> findOwnedCells(Level level, ServerPlayer owner) {
        return level.getEntitiesOfClass(
            StarlightEntity.class,
            new AABB(owner.blockPosition()).inflate(SEARCH_RADIUS),
            e -> e.getOwner() != null && owner.getUUID().equals(e.getOwner().getUUID())
        );
    }

    @Override
    public MapCodec<? extends AbilityEntityEffect> entityCodec() {
        return CODEC;
    }

    /**
     * Used by resolveMaxCount to skip dismissal branches when looking for a cap.
     */
    public boolean isDecreaseMode() {
        return "decrease".equalsIgnoreCase(mode);
    }

    /**
     * 从技能的 action 链中解析 summon 分支的 max_count 值。
     * 返回 -1 表示没找到。
     */
    public static int resolveMaxCount(@Nullable DragonAbilityInstance ability) {
        if (ability == null) return -1;
        // Floors the level at 1, as apply and getDescription do for the cap.
        int level = Math.max(1, ability.level());
        int resolved = -1;
        for (ActionContainer action : ability.value().actions()) {
            // Only actions whose target is the entity-targeting (right) side are searched; the
            // rest are skipped.
            Optional<AbilityTargeting.EntityTargeting> targeting = action.effect().target().right();
            if (targeting.isEmpty()) continue;
            for (AbilityEntityEffect effect : targeting.get().effects()) {
                // Example: summon branches with caps 12 and 18 resolve to 18; negative caps count
                // as 0.
                if (effect instanceof StarlightEffect starlight && !starlight.isDecreaseMode()) {
                    // 多条 summon 分支取最大值。
                    resolved = Math.max(resolved, Math.max(0, (int) starlight.maxCount.calculate(level)));
                }
            }
        }
        // Stays -1 when no non-decrease StarlightEffect was found.
        return resolved;
    }

    public List<MutableComponent> getDescription(Player dragon, DragonAbilityInstance ability) {
        int level = ability.level();
        int finalCount = (int) count.calculate(level);
        int finalMaxCount = Math.max(0, (int) maxCount.calculate(Math.max(1, level)));
        // Reads the DRAGON_ABILITY_DAMAGE attribute directly instead of calling
        // AbilityDamageHelper.calculateScale.
        double scale = dragon.getAttributeValue(DSAttributes.DRAGON_ABILITY_DAMAGE);
        float finalDotDamage = dotDamage.calculate(level) * (float) scale;
        float finalExplosionDamage = explosionDamage.calculate(level) * (float) scale;

        // Decrease branches show only the number of cells removed per use.
        if ("decrease".equalsIgnoreCase(mode)) {
            return List.of(Component.translatable(
                "ability.star_dragon.starlight.decrease.desc",
                Component.literal(String.valueOf(finalCount)).withStyle(ChatFormatting.BLUE)
            ));
        }

        // Translation arguments in order: count, dot damage, explosion damage and cap. Damages are
        // formatted to one decimal, so 1.5 shows as "1.5".
        MutableComponent mainDesc = Component.translatable(
                "ability.star_dragon.starlight.summon.desc",
                Component.literal(String.valueOf(finalCount)).withStyle(ChatFormatting.BLUE),
                Component.literal(String.format("%.1f", finalDotDamage)).withStyle(ChatFormatting.BLUE),
                Component.literal(String.format("%.1f", finalExplosionDamage)).withStyle(ChatFormatting.BLUE),
                Component.literal(String.valueOf(finalMaxCount)).withStyle(ChatFormatting.BLUE)
        );

        // 潜行提示条 — 用灰色斜体,作为第二行跟在主描述下方。
        MutableComponent sneakHint = Component.translatable(
                "ability.star_dragon.starlight.sneak_hint",
                Component.literal(String.valueOf(finalCount)).withStyle(ChatFormatting.BLUE)
        ).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);

        // The main line comes first, followed by the gray italic sneak hint.
        return List.of(mainDesc, sneakHint);
    }
}
