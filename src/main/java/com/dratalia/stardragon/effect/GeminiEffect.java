/*
 * Tracks phantom entities spawned for a dragon player and grants a movement-speed bonus per live
 * phantom while the player's constellation attachment is 2. trySpawnPhantom creates a phantom
 * beside the player when below the level-based cap and records its entity id, dimension, health
 * and wall-clock spawn time in a static per-player list. apply prunes records that timed out or
 * whose entity is gone, then rebuilds one speed modifier from the remaining count; with any other
 * constellation it discards every phantom and removes the modifier. clearPlayer discards a
 * player's phantoms, and the description helpers show level-based numbers from the player's
 * constellation_passive ability, falling back to fixed ones.
 */
package com.dratalia.stardragon.effect;

import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.ActionContainer;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.targeting.AbilityTargeting;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.entity.GeminiPhantomEntity;
import com.dratalia.stardragon.init.ModAttachments;
import com.dratalia.stardragon.init.ModEntities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.LevelBasedValue;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.NotNull;

public class GeminiEffect implements AbilityEntityEffect {
    /**
     * All six fields are required in the ability data; each is a level-based value evaluated with
     * the ability level at use.
     */
    public static final MapCodec<GeminiEffect> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            LevelBasedValue.CODEC.fieldOf("trigger_chance").forGetter(e -> e.triggerChance),
            LevelBasedValue.CODEC.fieldOf("phantom_duration").forGetter(e -> e.phantomDuration),
            LevelBasedValue.CODEC.fieldOf("damage_copy_ratio").forGetter(e -> e.damageCopyRatio),
            LevelBasedValue.CODEC.fieldOf("move_speed_per_phantom").forGetter(e -> e.moveSpeedPerPhantom),
            LevelBasedValue.CODEC.fieldOf("max_phantoms").forGetter(e -> e.maxPhantoms),
            LevelBasedValue.CODEC.fieldOf("phantom_health").forGetter(e -> e.phantomHealth)
    ).apply(instance, GeminiEffect::new));

    private final LevelBasedValue triggerChance;
    private final LevelBasedValue phantomDuration;
    private final LevelBasedValue damageCopyRatio;
    private final LevelBasedValue moveSpeedPerPhantom;
    private final LevelBasedValue maxPhantoms;
    private final LevelBasedValue phantomHealth;

    /**
     * Phantom records keyed by player UUID; the lists are plain ArrayLists changed by apply,
     * trySpawnPhantom and clearPlayer.
     */
    private static final Map<UUID, List<PhantomData>> PHANTOMS = new ConcurrentHashMap<>();
    /**
     * A single fixed id for the speed modifier, so removing it by id clears the bonus this class
     * added before a new one is applied.
     */
    private static final Identifier SPEED_MODIFIER_ID = Identifier.fromNamespaceAndPath("star_dragon", "gemini_phantom_speed");

    public static class PhantomData {
        /**
         * Numeric entity id, meaningful only together with dimension, since lookups go through
         * that level's entities.
         */
        public int entityId;
        /**
         * Wall-clock milliseconds, compared by apply against phantom_duration in seconds.
         */
        public long spawnTime;
        public float maxHealth;
        public ResourceKey<Level> dimension;
    }

    public GeminiEffect(LevelBasedValue triggerChance, LevelBasedValue phantomDuration,
                        LevelBasedValue damageCopyRatio, LevelBasedValue moveSpeedPerPhantom,
                        LevelBasedValue maxPhantoms, LevelBasedValue phantomHealth) {
        this.triggerChance = triggerChance;
        this.phantomDuration = phantomDuration;
        this.damageCopyRatio = damageCopyRatio;
        this.moveSpeedPerPhantom = moveSpeedPerPhantom;
        this.maxPhantoms = maxPhantoms;
        this.phantomHealth = phantomHealth;
    }

    @Override
    public void apply(@NotNull ServerPlayer dragon, @NotNull DragonAbilityInstance ability, @NotNull Entity target) {
        // 星象2：维持分身状态，保持移速加成
        Integer constellation = dragon.getData(ModAttachments.CONSTELLATION.get());
        // A null attachment counts as not 2, so the player falls through to the cleanup branch.
        if (constellation != null && constellation == 2) {
            List<PhantomData> phantoms = PHANTOMS.computeIfAbsent(dragon.getUUID(), k -> new ArrayList<>());
            int level = ability.level();
            long now = System.currentTimeMillis();

            // 1. 清理无效/超时的分身
            float durationSecs = phantomDuration.calculate(level);
            // Expiry uses real time and the current level's duration, e.g. 4 seconds is 4000 ms;
            // an expired record's entity is discarded before the record is dropped.
            phantoms.removeIf(data -> {
                // 超时
                if (now - data.spawnTime >= (long)(durationSecs * 1000)) {
                    discardPhantomEntity(dragon, data);
                    return true;
                }
                // 在分身所在维度查找实体，确认实体还存在
                Entity entity = findEntityAcrossLevels(dragon, data);
                // A record whose entity is missing or dead is dropped without a discard, since no
                // live entity remains.
                if (entity == null || !entity.isAlive()) {
                    return true;
                }
                return false;
            });

            // 2. 设置移速加成
            int phantomCount = phantoms.size();
            // The bonus grows linearly with live phantoms; e.g. 0.03 per phantom with 2 phantoms
            // gives 0.06, and ADD_MULTIPLIED_BASE adds 6% of base speed.
            float speedBonus = moveSpeedPerPhantom.calculate(level) * phantomCount;
            AttributeInstance attribute = dragon.getAttribute(Attributes.MOVEMENT_SPEED);
            if (attribute != null) {
                attribute.removeModifier(SPEED_MODIFIER_ID);  // Remove old modifier first
                // With zero phantoms nothing is re-added, so the removal above leaves the player
                // at normal speed.
                if (phantomCount > 0) {
                    AttributeModifier modifier = new AttributeModifier(SPEED_MODIFIER_ID, speedBonus, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
                    attribute.addTransientModifier(modifier);
                }
            }
            // Returning here keeps the records; only the branch below clears them.
            return;
        }

        // 非星象2：移除所有分身并清除移速加成
        List<PhantomData> oldPhantoms = PHANTOMS.remove(dragon.getUUID());
        if (oldPhantoms != null) {
            for (PhantomData data : oldPhantoms) {
                Entity entity = findEntityAcrossLevels(dragon, data);
                if (entity != null) {
                    // Discards whatever entity holds the recorded id in that dimension, without
                    // checking its type.
                    entity.discard();
                }
            }
        }
        AttributeInstance attribute = dragon.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attribute != null) attribute.removeModifier(SPEED_MODIFIER_ID);
    }

    private static void discardPhantomEntity(ServerPlayer owner, PhantomData data) {
        Entity entity = findEntityAcrossLevels(owner, data);
        // Only a GeminiPhantomEntity at the recorded id is discarded; any other entity found there
        // is left alone.
        if (entity instanceof GeminiPhantomEntity phantom) {
            phantom.discard();
        }
    }

    private static Entity findEntityAcrossLevels(ServerPlayer player, PhantomData data) {
        var server = player.level().getServer();
        // Returns null when there is no server, no recorded dimension or that level is not
        // available; callers treat null as a vanished phantom.
        if (server == null || data.dimension == null) return null;
        var targetLevel = server.getLevel(data.dimension);
        return targetLevel != null ? targetLevel.getEntity(data.entityId) : null;
    }

    public static boolean trySpawnPhantom(ServerPlayer player, int level, GeminiEffect effect) {
        List<PhantomData> phantoms = PHANTOMS.computeIfAbsent(player.getUUID(), k -> new ArrayList<>());
        // The cap is truncated to an int, e.g. 2.9 allows 2, and the count includes records apply
        // has not yet pruned.
        int max = (int) effect.maxPhantoms.calculate(level);

        if (phantoms.size() >= max) {
            return false;
        }

        // Spawning needs a server level; otherwise the call returns false without adding a record.
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return false;
        }

        float durationSecs = effect.phantomDuration.calculate(level);
        // Converts seconds at 20 ticks per second, e.g. 4 seconds gives 80 ticks, while apply's
        // own expiry uses real milliseconds.
        int lifetimeTicks = (int) (durationSecs * 20);
        float health = effect.phantomHealth.calculate(level);

        GeminiPhantomEntity phantom = new GeminiPhantomEntity(
                ModEntities.GEMINI_PHANTOM.get(),
                serverLevel
        );
        phantom.configure(player.getUUID(), health, lifetimeTicks);

        // Spawn near player with 2-3.5 block offset
        double angle = player.getRandom().nextDouble() * Math.PI * 2;
        double dist = 2.0 + player.getRandom().nextDouble() * 1.5;
        double x = player.getX() + Math.cos(angle) * dist;
        double z = player.getZ() + Math.sin(angle) * dist;
        // The phantom spawns at the player's height, at a random angle on a ring around the
        // player.
        phantom.setPos(x, player.getY(), z);

        serverLevel.addFreshEntity(phantom);

        PhantomData data = new PhantomData();
        // Entity id and dimension are stored together because findEntityAcrossLevels needs both to
        // find the phantom again.
        data.entityId = phantom.getId();
        data.spawnTime = System.currentTimeMillis();
        data.maxHealth = health;
        data.dimension = serverLevel.dimension();
        phantoms.add(data);

        return true;
    }

    public static List<PhantomData> getPhantoms(UUID playerUUID) {
        List<PhantomData> list = PHANTOMS.get(playerUUID);
        // Returns a read-only view of the live list, or an empty list for a player with no record;
        // later changes by apply show through the view.
        return list != null ? Collections.unmodifiableList(list) : Collections.emptyList();
    }

    public static int getPhantomCount(UUID playerUUID) {
        List<PhantomData> list = PHANTOMS.get(playerUUID);
        // Counts records, which can include phantoms that apply has not yet pruned.
        return list != null ? list.size() : 0;
    }

    public float getTriggerChance(int level) {
        return triggerChance.calculate(level);
    }

    public float getDamageCopyRatio(int level) {
        return damageCopyRatio.calculate(level);
    }

    @Override
    public MapCodec<? extends AbilityEntityEffect> entityCodec() {
        return CODEC;
    }

    @Override
    public List<MutableComponent> getDescription(Player dragon, DragonAbilityInstance ability) {
        int level = ability.level();
        // Fractions become percentages and each value is cast to int, which truncates, e.g. a
        // chance of 0.2 shows as 20.
        float chance = triggerChance.calculate(level) * 100;
        float duration = phantomDuration.calculate(level);
        float ratio = damageCopyRatio.calculate(level) * 100;
        float speed = moveSpeedPerPhantom.calculate(level) * 100;
        float health = phantomHealth.calculate(level);
        // Summary and detail keys get the same five arguments in the same order: chance, duration,
        // ratio, speed and health.
        return List.of(
                Component.translatable("ability.star_dragon.constellation.gemini.summary",
                        (int)chance, (int)duration, (int)ratio, (int)speed, (int)health),
                Component.translatable("ability.star_dragon.constellation.gemini.detail",
                        (int)chance, (int)duration, (int)ratio, (int)speed, (int)health)
        );
    }

    public static List<MutableComponent> getDynamicDescription(Player player) {
        // Without a player the fixed numbers are shown.
        if (player == null) {
            return getStaticDescription();
        }
        try {
            MagicData magic = MagicData.getData(player);
            // Looks up the player's constellation_passive ability and uses the first GeminiEffect
            // among its entity-targeting actions, so the text follows the player's own ability
            // level.
            var key = ResourceKey.create(DragonAbility.REGISTRY, Identifier.parse("star_dragon:constellation_passive"));
            DragonAbilityInstance instance = magic.getAbilities().get(key);
            if (instance != null) {
                for (ActionContainer action : instance.value().actions()) {
                    Optional<AbilityTargeting.EntityTargeting> entityTargeting = action.effect().target().right();
                    if (entityTargeting.isPresent()) {
                        for (AbilityEntityEffect effect : entityTargeting.get().effects()) {
                            if (effect instanceof GeminiEffect gemini) {
                                return gemini.getDescription(player, instance);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while reading magic data is logged and the fixed text is used instead.
            StarDragonMod.LOGGER.warn("Error in GeminiEffect getDynamicDescription", e);
        }
        return getStaticDescription();
    }

    public static List<MutableComponent> getStaticDescription() {
        return List.of(
                Component.translatable("ability.star_dragon.constellation.gemini.summary", 20, 4, 40, 3, 20),
                Component.translatable("ability.star_dragon.constellation.gemini.detail", 20, 4, 40, 3, 20)
        );
    }

    public static void clearPlayer(UUID uuid) {
        // Removes the player's records and discards each recorded entity found in its level;
        // unlike discardPhantomEntity, it does not check the entity's type.
        List<PhantomData> phantoms = PHANTOMS.remove(uuid);
        if (phantoms != null) {
            // 在分身所在维度查找并移除实体
            var server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return;

            for (PhantomData data : phantoms) {
                if (data.dimension != null) {
                    var level = server.getLevel(data.dimension);
                    if (level != null) {
                        Entity entity = level.getEntity(data.entityId);
                        if (entity != null) {
                            entity.discard();
                        }
                    }
                }
            }
        }
    }
}
