/*
 * Runs a caster-centred area ability on the server. apply builds a DomainState for the caster,
 * stores it in ACTIVE_STATES keyed by caster UUID, and registers one shared tick listener on the
 * NeoForge event bus. On each server tick the listener migrates, closes or ticks every state. A
 * tick rescans living entities around the caster, revokes effects from those that left, and on
 * refresh ticks applies the environment and buff groups. Remaining time is written to the caster's
 * persistent data so restoreFor can rebuild the state after respawn or relog, and
 * resetOnServerStop closes all states but keeps that data.
 */
package com.dratalia.stardragon.effect;

import by.dragonsurvivalteam.dragonsurvival.common.codecs.Modifier;
import by.dragonsurvivalteam.dragonsurvival.common.codecs.PotionData;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.targeting.TargetingMode;

import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.entity.GravityDomainEntity;
import com.dratalia.stardragon.init.ModEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.LevelBasedValue;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.NotNull;

/**
 * 引力场：以施法者为中心生成领域实体，周期性地对领域内实体施加环境效果，并对非敌对实体额外施加Buff。
 *
 * <p>领域运行状态保存在{@link #ACTIVE_STATES}中；到期时间与总时长写入施法者的Persistent Data，
 * 供重生/重登后通过{@link #restoreFor}恢复。属性修饰符按施法者、目标与分组生成ID，便于精确移除。</p>
 */
public class GravitationalFieldEffect implements AbilityEntityEffect {
    /**
     * Every field is optional: missing keys fall back to radius 15, duration 200 ticks, a refresh
     * every 10 ticks, scan mode ALL and empty effect lists, so an empty object yields a domain
     * with no effects. The order of the group entries must match the constructor's parameter order
     * used by apply(instance, GravitationalFieldEffect::new).
     */
    public static final MapCodec<GravitationalFieldEffect> CODEC = RecordCodecBuilder.<GravitationalFieldEffect>mapCodec(instance -> instance
            .group(
                    LevelBasedValue.CODEC.optionalFieldOf("domain_radius", LevelBasedValue.constant(15.0F)).forGetter(e -> e.domainRadius),
                    LevelBasedValue.CODEC.optionalFieldOf("domain_duration", LevelBasedValue.constant(200.0F)).forGetter(e -> e.domainDuration),
                    LevelBasedValue.CODEC.optionalFieldOf("refresh_interval", LevelBasedValue.constant(10.0F)).forGetter(e -> e.refreshInterval),
                    TargetingMode.CODEC.optionalFieldOf("scan_mode", TargetingMode.ALL).forGetter(e -> e.scanMode),
                    Modifier.CODEC.listOf().optionalFieldOf("environment_modifiers", List.of()).forGetter(e -> e.environmentModifiers),
                    PotionData.CODEC.codec().listOf().optionalFieldOf("environment_potion_effects", List.of()).forGetter(e -> e.environmentPotionEffects),
                    Modifier.CODEC.listOf().optionalFieldOf("buff_modifiers", List.of()).forGetter(e -> e.buffModifiers),
                    PotionData.CODEC.codec().listOf().optionalFieldOf("buff_potion_effects", List.of()).forGetter(e -> e.buffPotionEffects)
            )
            .apply(instance, GravitationalFieldEffect::new));

    /**
     * The level-scaled settings are evaluated with the ability level when a domain starts or is
     * restored; apply and restore clamp the results to at least 1.
     */
    private final LevelBasedValue domainRadius;
    private final LevelBasedValue domainDuration;
    private final LevelBasedValue refreshInterval;
    /**
     * Decides which scanned entities, the caster included, count as inside the domain; buff
     * eligibility is decided separately with NON_ENEMIES.
     */
    private final TargetingMode scanMode;

    /** 环境效果：作用于领域内所有被扫描到的实体。 */
    private final List<Modifier> environmentModifiers;
    private final List<PotionData> environmentPotionEffects;

    /** Buff效果：仅作用于领域内的非敌对实体。 */
    private final List<Modifier> buffModifiers;
    private final List<PotionData> buffPotionEffects;

    /** 属性修饰符分组：环境与Buff各一组，分组后缀用于修饰符ID。 */
    private enum EffectGroup {
        /**
         * The suffix becomes a path segment of the modifier ID, so the environment and buff
         * modifiers from one caster on one entity never share an ID.
         */
        ENVIRONMENT("env"),
        BUFF("buff");

        final String idSuffix;

        EffectGroup(String idSuffix) {
            this.idSuffix = idSuffix;
        }
    }

    /**
     * One state per caster UUID, so a second cast by the same caster replaces the first through
     * closeDomain. Iterators of a ConcurrentHashMap do not throw ConcurrentModificationException
     * if the map changes while the tick loop walks it.
     */
    private static final Map<UUID, DomainState> ACTIVE_STATES =
            new ConcurrentHashMap<>();
    /** 领域NBT键：存于施法者Persistent Data。 */
    private static final String NBT_KEY = "gravity_domain";

    /**
     * Tracks whether TICK_LISTENER is on the event bus, so apply and restoreFor register it only
     * once, and the listener or resetOnServerStop unregister it when no domains remain.
     */
    private static boolean globalTickRegistered = false;

    /** GravityDomain运行时Tick状态：管理单个领域的实体生成、效果应用与清理。 */
    private static final class DomainState {
        private final ServerPlayer caster;
        private final GravitationalFieldEffect effect;
        /**
         * Not final because migrate moves the state to the caster's new level.
         */
        private ServerLevel level;
        private final int abilityLevel;
        private final int radius;
        private final int refreshInterval;
        /**
         * Lifetime in ticks; age counts completed ticks, and shouldCleanup ends the domain once
         * age reaches lifetime.
         */
        private final int lifetime;
        private GravityDomainEntity domainEntity;
        private int age;
        /**
         * The entities found by the latest scan. Only these receive effects, and revokeAll clears
         * exactly these.
         */
        private final Map<UUID, LivingEntity> tracked = new HashMap<>();
        /** 曾经获得Buff效果的实体（用于其转为敌对时移除Buff）。 */
        private final Set<UUID> buffed = new HashSet<>();
        /**
         * Forces applyEffects on the next tick. migrate and restore set it so effects return at
         * once instead of waiting for the next interval.
         */
        private boolean refreshPending;

        /**
         * Spawning and persisting happen during construction, so a new state is visible in the
         * world and in persistent data at once; restore then overwrites age and persists again.
         */
        DomainState(ServerPlayer caster, GravitationalFieldEffect effect, int abilityLevel,
                    int radius, int refreshInterval, int lifetime) {
            this.caster = caster;
            this.effect = effect;
            this.level = caster.level();
            this.abilityLevel = abilityLevel;
            this.radius = radius;
            this.refreshInterval = refreshInterval;
            this.lifetime = lifetime;
            spawnDomainEntity();
            persist();
        }

        /** 在施法者位置生成领域实体。 */
        private void spawnDomainEntity() {
            // The entity gets all its display data up front: encoded description JSON, icon sprite
            // name (possibly empty) and caster name. The current age is passed so a migrated
            // domain keeps counting where it left off.
            GravityDomainEntity entity = new GravityDomainEntity(
                    ModEntities.GRAVITY_DOMAIN.get(), level);
            entity.configure(caster.getUUID(), radius, lifetime, abilityLevel,
                    encodeComponent(effect.buildDescription(abilityLevel)),
                    resolveIconSprite(caster, abilityLevel), caster.getName().getString());
            entity.setPos(caster.getX(), caster.getY(), caster.getZ());
            entity.setAgeTicks(age);
            level.addFreshEntity(entity);
            this.domainEntity = entity;
        }

        /**
         * With lifetime 200 the listener ticks the state while age goes from 0 to 200, and on the
         * next pass age 200 >= 200 triggers cleanup, so effects last the full 200 ticks. A domain
         * entity removed by other means also ends the state.
         */
        boolean shouldCleanup() {
            if (caster.isRemoved() || !caster.isAlive()) return true;
            if (age >= lifetime) return true;
            return domainEntity == null || domainEntity.isRemoved();
        }

        /** 施法者跨维：领域无法跨level存在，撤销全部效果并在新维重生。 */
        boolean needsMigration() {
            // The listener checks this before shouldCleanup, so a live caster who changed level
            // gets a new domain even on the pass where the lifetime has run out; cleanup follows
            // on the next pass.
            return !caster.isRemoved() && caster.isAlive() && caster.level() != level;
        }

        /**
         * Effects are revoked first because the tracked entities belong to the old level. Age and
         * lifetime are kept, so the remaining time carries over to the new domain.
         */
        void migrate() {
            revokeAll();
            if (domainEntity != null && !domainEntity.isRemoved()) {
                domainEntity.discard();
            }
            this.level = caster.level();
            spawnDomainEntity();
            refreshPending = true;
        }

        /**
         * age is incremented before the refresh check, so the first tick (age 1) always applies
         * effects. With interval 10 the refreshes then fall on ages 1, 10, 20 and so on. The
         * domain entity follows the caster only when it has drifted more than 0.01 blocks (squared
         * distance 1e-4).
         */
        void tick() {
            this.age++;
            scan();
            if (domainEntity != null && !domainEntity.isRemoved()
                    && domainEntity.distanceToSqr(caster) > 1.0E-4D) {
                domainEntity.setPos(caster.getX(), caster.getY(), caster.getZ());
            }
            if (refreshPending || age == 1 || age % refreshInterval == 0) {
                refreshPending = false;
                applyEffects();
            }
        }

        /** 扫描域内实体（含施法者）并以{@link TargetingMode}过滤，离域者撤销效果。 */
        private void scan() {
            // The box query is followed by a squared-distance test, which gives a sphere. With
            // radius 15, radiusSq is 225, so an entity offset by 12 and 10 blocks (144 + 100 =
            // 244) is excluded.
            AABB box = new AABB(caster.getX() - radius, caster.getY() - radius, caster.getZ() - radius,
                    caster.getX() + radius, caster.getY() + radius, caster.getZ() + radius);
            double radiusSq = (double) radius * radius;
            Map<UUID, LivingEntity> inDomain = new HashMap<>();
            // The loop below skips the caster, so the caster is added here, and only if scanMode
            // counts the caster as relevant to itself.
            if (effect.scanMode.isEntityRelevant(caster, caster, false)) {
                inDomain.put(caster.getUUID(), caster);
            }
            for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, box)) {
                if (entity == caster || !entity.isAlive()) {
                    continue;
                }
                if (entity.distanceToSqr(caster) > radiusSq) {
                    continue;
                }
                if (effect.scanMode.isEntityRelevant(caster, entity, false)) {
                    inDomain.put(entity.getUUID(), entity);
                }
            }
            // Entries that are out of range, dead or no longer accepted by scanMode lose both
            // effect groups and their buff record. Entities already removed from the world are
            // dropped without being cleared.
            tracked.entrySet().removeIf(entry -> {
                if (inDomain.containsKey(entry.getKey())) {
                    return false;
                }
                LivingEntity left = entry.getValue();
                if (!left.isRemoved()) {
                    clearEntity(left);
                }
                buffed.remove(entry.getKey());
                return true;
            });
            // Newcomers are only tracked here; they receive effects on the next refresh tick,
            // which can be up to refreshInterval ticks later.
            tracked.putAll(inDomain);
        }

        /** 取技能图标的资源名；获取失败时返回空字符串。 */
        private static String resolveIconSprite(ServerPlayer caster, int abilityLevel) {
            // Any exception during the lookup is logged at debug level and treated as no icon, so
            // a failed lookup never stops the domain from spawning.
            try {
                DragonAbilityInstance instance = MagicData.getData(caster).getAbility(
                        ResourceKey.create(DragonAbility.REGISTRY,
                                Identifier.parse("star_dragon:gravitational_field")));
                if (instance == null) return "";
                return instance.getIcon().toString();
            } catch (Exception e) {
                StarDragonMod.LOGGER.debug("Failed to resolve gravity domain icon", e);
                return "";
            }
        }

        /**
         * Each live tracked entity gets the environment group. The buff group depends on
         * isBeneficiary at this moment, so an entity that turns hostile keeps the environment
         * group but loses the buff group, and this happens only once because buffed.remove returns
         * false afterwards.
         */
        private void applyEffects() {
            for (LivingEntity entity : tracked.values()) {
                if (entity.isRemoved() || !entity.isAlive()) {
                    continue;
                }
                for (Modifier modifier : effect.environmentModifiers) {
                    applyModifier(entity, modifier, EffectGroup.ENVIRONMENT);
                }
                for (PotionData data : effect.environmentPotionEffects) {
                    applyPotion(entity, data);
                }
                UUID entityId = entity.getUUID();
                if (isBeneficiary(entity)) {
                    for (Modifier modifier : effect.buffModifiers) {
                        applyModifier(entity, modifier, EffectGroup.BUFF);
                    }
                    for (PotionData data : effect.buffPotionEffects) {
                        applyPotion(entity, data);
                    }
                    buffed.add(entityId);
                }else if (buffed.remove(entityId)) {
                    removeGroup(entity, EffectGroup.BUFF, effect.buffModifiers, effect.buffPotionEffects);
                }
            }
        }

        /**
         * Always uses NON_ENEMIES relative to the caster, whatever scanMode is configured.
         */
        private boolean isBeneficiary(LivingEntity entity) {
            return TargetingMode.NON_ENEMIES.isEntityRelevant(caster, entity, false);
        }

        /**
         * Both groups are removed even if the entity never got buffs; removeModifier and
         * removePotion do nothing where there is nothing to remove.
         */
        private void clearEntity(LivingEntity entity) {
            removeGroup(entity, EffectGroup.ENVIRONMENT, effect.environmentModifiers, effect.environmentPotionEffects);
            removeGroup(entity, EffectGroup.BUFF, effect.buffModifiers, effect.buffPotionEffects);
        }

        private void removeGroup(LivingEntity entity, EffectGroup group, List<Modifier> modifiers, List<PotionData> potionEffects) {
            for (Modifier modifier : modifiers) {
                removeModifier(entity, modifier, group);
            }
            for (PotionData data : potionEffects) {
                removePotion(entity, data);
            }
        }

        /**
         * Entities without the attribute are skipped. The amount is computed from abilityLevel
         * when the modifier is added and stays fixed until it is removed.
         */
        private void applyModifier(LivingEntity entity, Modifier modifier, EffectGroup group) {
            AttributeInstance instance = entity.getAttribute(modifier.attribute());
            if (instance == null) return;
            Identifier id = entryModifierId(entity, modifier, group);
            // An existing modifier with this ID is kept as is. The ID depends only on caster,
            // target, group and the modifier's position in its list, so a refresh never stacks a
            // second copy.
            if (instance.getModifier(id) != null) return;
            instance.addTransientModifier(new AttributeModifier(id, modifier.calculate(abilityLevel), modifier.operation()));
        }

        /**
         * The list position is found by reference comparison. For the second buff modifier the ID
         * is the mod namespace with path gravity/<caster>/<entity>/buff/1. A modifier that is not
         * in the list gets an index equal to the list size.
         */
        private Identifier entryModifierId(LivingEntity entity, Modifier modifier, EffectGroup group) {
            List<Modifier> list = group == EffectGroup.ENVIRONMENT ? effect.environmentModifiers : effect.buffModifiers;
            int index = 0;
            while (index < list.size() && list.get(index) != modifier) index++;
            return modifierId(caster.getUUID(), entity.getUUID(), group).withSuffix("/" + index);
        }

        /**
         * Rebuilds the same ID as applyModifier, so removal matches only while the lists and their
         * order are the same as when the modifier was added.
         */
        private void removeModifier(LivingEntity entity, Modifier modifier, EffectGroup group) {
            AttributeInstance instance = entity.getAttribute(modifier.attribute());
            if (instance == null) return;
            Identifier id = entryModifierId(entity, modifier, group);
            if (instance.getModifier(id) != null) instance.removeModifier(id);
        }

        /**
         * Duration and amplifier are truncated to int, and a duration of 0 or less skips every
         * effect in the entry. Example: at configured amplifier 1 and duration 100, a current
         * amplifier-1 effect with 300 ticks left is kept; with 50 ticks left it is replaced by a
         * fresh 100-tick effect.
         */
        private void applyPotion(LivingEntity entity, PotionData potionData) {
            int duration = (int) potionData.duration().calculate(abilityLevel);
            int amplifier = (int) potionData.amplifier().calculate(abilityLevel);
            if (duration <= 0) return;
            potionData.effects().forEach(holder -> {
                // A stronger current effect, or an equal one that lasts longer, is kept. Otherwise
                // removing first means the new instance replaces the current one, so each refresh
                // restarts the full duration.
                MobEffectInstance current = entity.getEffect(holder);
                if (current != null && (current.getAmplifier() > amplifier
                        || current.getAmplifier() == amplifier && !current.endsWithin(duration))) return;
                entity.removeEffect(holder);
                // The caster is passed as the source of the effect.
                entity.addEffect(new MobEffectInstance(holder, duration, amplifier, false, potionData.effectParticles(), potionData.showIcon()), caster);
            });
        }

        /**
         * Effects are matched by type and amplifier only, so an effect of the same type at or
         * below the configured amplifier is removed no matter which source applied it.
         */
        private void removePotion(LivingEntity entity, PotionData potionData) {
            int amplifier = (int) potionData.amplifier().calculate(abilityLevel);
            potionData.effects().forEach(holder -> {
                MobEffectInstance current = entity.getEffect(holder);
                // 仅移除等级不高于本效果的药水，保留更强的效果。
                if (current != null && current.getAmplifier() <= amplifier) {
                    entity.removeEffect(holder);
                }
            });
        }

        /** 从NBT恢复领域：按已过时间设置年龄，并在下一tick重新应用效果。 */
        static DomainState restore(ServerPlayer caster, GravitationalFieldEffect effect,
                                   int abilityLevel, int lifetime, int remainingTicks) {
            // Radius and interval are recomputed from the current ability level; only the lifetime
            // comes from the stored total.
            int radius = (int) Math.max(1.0F, effect.domainRadius.calculate(abilityLevel));
            int refreshInterval = Math.max(1, (int) effect.refreshInterval.calculate(abilityLevel));
            DomainState state = new DomainState(caster, effect, abilityLevel, radius, refreshInterval, lifetime);
            // For total 200 and 150 remaining ticks, age becomes 50. If remaining exceeds the
            // total, age is clamped to 0.
            state.age = Math.max(0, Math.min(lifetime, lifetime - remainingTicks));
            // Persisted again because the constructor wrote the expiry from age 0; now it is the
            // game time plus (lifetime - age).
            state.persist();
            if (state.domainEntity != null && !state.domainEntity.isRemoved()) {
                // The entity was spawned with age 0 in the constructor, so its displayed age is
                // corrected here.
                state.domainEntity.setAgeTicks(state.age);
            }
            state.refreshPending = true;
            return state;
        }

        /** 施法者已不在玩家列表中（掉线，之后可能重登）时返回true，以保留NBT供恢复。 */
        private boolean casterWillReturn() {
            // With no server, the caster counts as returning and the data is kept. While the
            // caster is still listed, for example dead but online, this returns false and the
            // stored time is cleared.
            var server = caster.level().getServer();
            if (server == null) return true;
            return server.getPlayerList().getPlayer(caster.getUUID()) == null;
        }

        /** 写领域NBT到施法者Persistent Data：{@code gravity_domain{expiry,total}}。 */
        private void persist() {
            CompoundTag tag = new CompoundTag();
            // Expiry is an absolute game time: at game time 1000 with lifetime 200 and age 50, it
            // is 1150.
            tag.putLong("expiry", level.getGameTime() + Math.max(0, lifetime - age));
            tag.putInt("total", lifetime);
            caster.getPersistentData().put(NBT_KEY, tag);
        }

        /** 从施法者Persistent Data移除领域NBT（到期/施法者死亡；掉线时保留）。 */
        private void clearPersisted() {
            caster.getPersistentData().remove(NBT_KEY);
        }

        /** @param keepPersisted 保留NBT：关服与掉线时true（重生/重登恢复），到期false。 */
        void close(boolean keepPersisted) {
            // domainEntity is set to null afterwards, so shouldCleanup reports the state as
            // finished if it is seen again.
            revokeAll();
            if (domainEntity != null && !domainEntity.isRemoved()) {
                domainEntity.discard();
            }
            domainEntity = null;
            if (!keepPersisted) {
                clearPersisted();
            }
        }

        /**
         * Both collections are emptied, so a migrated state starts tracking from nothing in its
         * new level.
         */
        private void revokeAll() {
            for (LivingEntity entity : tracked.values()) {
                if (!entity.isRemoved()) {
                    clearEntity(entity);
                }
            }
            tracked.clear();
            buffed.clear();
        }
    }

    /**
     * Encodes the component to a JSON string; getOrThrow throws if encoding fails, and the
     * exception propagates out of spawnDomainEntity.
     */
    private static String encodeComponent(MutableComponent component) {
        return ComponentSerialization.CODEC
                .encodeStart(JsonOps.INSTANCE, component)
                .getOrThrow()
                .toString();
    }

    /**
     * The caller appends the list index; the result is unique per caster, target and group.
     */
    private static Identifier modifierId(UUID casterId, UUID entityId, EffectGroup group) {
        return StarDragonMod.res("gravity/" + casterId + "/" + entityId + "/" + group.idSuffix);
    }

    /** 全局tick监听器：逐个处理活跃领域的迁移、清理与tick；无活跃领域时自行注销。 */
    private static final Object TICK_LISTENER = new Object() {
        @SubscribeEvent
        public void onServerTick(ServerTickEvent.Post event) {
            // Each entry gets exactly one of migrate, close or tick per server tick, so a migrated
            // domain starts ticking on the following server tick.
            var iterator = ACTIVE_STATES.entrySet().iterator();
            while (iterator.hasNext()) {
                var entry = iterator.next();
                DomainState state = entry.getValue();
                if (state.needsMigration()) {
                    state.migrate();
                } else if (state.shouldCleanup()) {
                    // 到期/死亡：清NBT；掉线：保留供重登恢复。
                    state.close(state.casterWillReturn());
                    // The entry is removed only after close, so effects and the domain entity are
                    // gone before the state leaves the map.
                    iterator.remove();
                } else {
                    state.tick();
                }
            }
            // The listener removes itself once no domains remain; apply or restoreFor registers it
            // again when needed.
            if (ACTIVE_STATES.isEmpty()) {
                NeoForge.EVENT_BUS.unregister(this);
                globalTickRegistered = false;
            }
        }
    };

    public GravitationalFieldEffect(LevelBasedValue domainRadius,
                                      LevelBasedValue domainDuration,
                                      LevelBasedValue refreshInterval,
                                      TargetingMode scanMode,
                                      List<Modifier> environmentModifiers,               
                                      List<PotionData> environmentPotionEffects,
                                      List<Modifier> buffModifiers,
                                      List<PotionData> buffPotionEffects) {
        this.domainRadius = domainRadius;
        this.domainDuration = domainDuration;
        this.refreshInterval = refreshInterval;
        this.scanMode = scanMode;
        this.environmentModifiers = environmentModifiers;
        this.environmentPotionEffects = environmentPotionEffects;
        this.buffModifiers = buffModifiers;
        this.buffPotionEffects = buffPotionEffects;
    }

    /**
     * The target is not used, because the domain is always centred on the caster. Radius is
     * clamped to 1 before truncation, so 0.5 becomes 1. The interval is clamped to at least 1
     * because tick computes age modulo refreshInterval, which would throw on zero.
     */
    public void apply(@NotNull ServerPlayer caster, @NotNull DragonAbilityInstance ability,
                      @NotNull Entity target) {
        if (caster.level().isClientSide()) {
            return;
        }
        UUID casterId = caster.getUUID();
        // 重释放：先撤旧域（清效果+NBT+域实体），再置新域。
        closeDomain(casterId);

        int level = ability.level();
        int duration = Math.max(1, (int) this.domainDuration.calculate(level));
        int radius = (int) Math.max(1.0F, this.domainRadius.calculate(level));
        int refreshInterval = Math.max(1, (int) this.refreshInterval.calculate(level));

        ACTIVE_STATES.put(casterId, new DomainState(caster, this, level, radius, refreshInterval, duration));
        if (!globalTickRegistered) {
            NeoForge.EVENT_BUS.register(TICK_LISTENER);
            globalTickRegistered = true;
        }
    }

    /** 撤销指定施法者的领域，并清除其领域NBT。 */
    public static void closeDomain(UUID casterUUID) {
        // Does nothing when the caster has no state.
        DomainState state = ACTIVE_STATES.remove(casterUUID);
        if (state != null) {
            state.close(false);
        }
    }

    /**
     * 从持久化NBT恢复领域（重生/重登时）。
     * 无NBT、领域已过期或找不到本效果配置时不恢复。
     */
    public static void restoreFor(ServerPlayer player) {
        if (player.level().isClientSide()) {
            return;
        }
        DomainState existing = ACTIVE_STATES.get(player.getUUID());
        if (existing != null) {
            // 同一玩家实例已有领域则无操作；新玩家实例（如重生后）则关闭旧状态再重建。
            if (existing.caster == player) return;
            existing.close(true); // 保留NBT：即将从新状态重建。
            ACTIVE_STATES.remove(player.getUUID());
        }
        // A missing key is read as an empty compound, which means there is nothing to restore.
        CompoundTag tag = player.getPersistentData().getCompound(NBT_KEY).orElseGet(CompoundTag::new);
        if (tag.isEmpty()) {
            return;
        }
        long now = player.level().getGameTime();
        // A missing expiry reads as 0 and is treated as expired at any non-negative game time, so
        // the stale key is removed.
        long expiry = tag.getLong("expiry").orElse(0L);
        if (now >= expiry) {
            player.getPersistentData().remove(NBT_KEY);
            return;
        }
        // 按施法者当前的技能实例查找效果配置与等级。
        var ability = MagicData.getData(player).getAbility(ResourceKey.create(DragonAbility.REGISTRY,
                Identifier.parse("star_dragon:gravitational_field")));
        // If the caster no longer has the ability, or none of its actions contains this effect,
        // the stored data is dropped.
        GravitationalFieldEffect effect = ability == null ? null : findEffect(ability);
        if (effect == null) {
            player.getPersistentData().remove(NBT_KEY);
            return;
        }
        // A missing total reads as 1; expiry - now is positive at this point because of the
        // earlier check.
        int total = Math.max(1, tag.getInt("total").orElse(1));
        ACTIVE_STATES.put(player.getUUID(),
                DomainState.restore(player, effect, ability.level(), total, (int) (expiry - now)));
        if (!globalTickRegistered) {
            NeoForge.EVENT_BUS.register(TICK_LISTENER);
            globalTickRegistered = true;
        }
    }

    /** 关服时清理全部领域状态，同时注销全局Tick监听。 */
    public static void resetOnServerStop() {
        ACTIVE_STATES.values().forEach(state -> state.close(true)); // 保留NBT，供重开服后恢复。
        ACTIVE_STATES.clear();
        if (globalTickRegistered) {
            NeoForge.EVENT_BUS.unregister(TICK_LISTENER);
            globalTickRegistered = false;
        }
    }

    /** 从技能的actions中找到本效果实例。 */
    private static GravitationalFieldEffect findEffect(DragonAbilityInstance instance) {
        // Returns the first GravitationalFieldEffect from the first action whose target is the
        // right side of the Either; actions with a left-side target are skipped. A restored domain
        // therefore uses the ability's current configuration.
        for (var action : instance.ability().value().actions()) {
            GravitationalFieldEffect found = action.effect().target().right().map(targeting -> {
                for (var entityEffect : targeting.effects()) {
                    if (entityEffect instanceof GravitationalFieldEffect gravity) {
                        return gravity;
                    }
                }
                return null;
            }).orElse(null);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public MapCodec<? extends AbilityEntityEffect> entityCodec() {
        return CODEC;
    }

    /** 按等级计算领域半径。 */
    public int getDomainRadius(int level) {
        // Truncates without the minimum of 1 that apply enforces.
        return (int) this.domainRadius.calculate(level);
    }

    /** 按等级计算领域持续时间（原始tick）。 */
    public int getDomainDuration(int level) {
        // Truncates without the minimum of 1 that apply enforces.
        return (int) this.domainDuration.calculate(level);
    }

    /** 环境效果的属性修饰符。 */
    public List<Modifier> getEnvironmentModifiers() {
        return environmentModifiers;
    }

    /** Buff效果的属性修饰符。 */
    public List<Modifier> getBuffModifiers() {
        return buffModifiers;
    }

    /**
     * Seconds are ticks divided by 20 and rounded: 200 ticks gives 10, and 210 gives 11 because
     * 10.5 rounds up. The lines are the domain summary, then the environment modifiers, then the
     * buff modifiers; potion effects are not listed.
     */
    public List<MutableComponent> getDescription(Player dragon, DragonAbilityInstance ability) {
        int level = ability.level();
        int radius = (int) this.domainRadius.calculate(level);
        int seconds = Math.round(this.domainDuration.calculate(level) / 20.0F);

        List<MutableComponent> lines = new ArrayList<>();
        lines.add(Component.translatable(
                "ability.star_dragon.gravitational_field.desc.domain",
                radius,
                seconds));

        for (Modifier modifier : this.environmentModifiers) {
            lines.add(modifier.getFormattedDescription(level, true));
        }

        for (Modifier modifier : this.buffModifiers) {
            lines.add(modifier.getFormattedDescription(level, true));
        }

        return lines;
    }

    /** 构建领域描述文本（编码后交给领域实体显示）。 */
    public MutableComponent buildDescription(int level) {
        // Has the same content as getDescription, but joined into one component with newline
        // literals, because the domain entity receives one encoded string.
        MutableComponent description = Component.translatable(
                "ability.star_dragon.gravitational_field.desc.domain",
                getDomainRadius(level),
                Math.round(getDomainDuration(level) / 20.0F));

        List<Modifier> allModifiers = new ArrayList<>(this.environmentModifiers);
        allModifiers.addAll(this.buffModifiers);
        for (Modifier modifier : allModifiers) {
            description.append(Component.literal("\n"))
                    .append(modifier.getFormattedDescription(level, true));
        }

        return description;
    }
}
