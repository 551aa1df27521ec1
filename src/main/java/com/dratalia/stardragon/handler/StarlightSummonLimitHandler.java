/*
 * Enforces the starlight summon cap on the server. Each tick it reads a dragon player's level in
 * the star_dragon:starlight ability and compares it with the last level seen. When the level
 * differs, it discards that player's StarlightEntity instances beyond the cap that
 * StarlightEffect.resolveMaxCount gives. LAST_LEVEL is state shared by the tick and logout
 * handlers; removing an entry makes the next tick count as a change, so the check runs again. The
 * cap is checked only at those moments, not on every tick.
 */
package com.dratalia.stardragon.handler;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;

import com.dratalia.stardragon.effect.StarlightEffect;
import com.dratalia.stardragon.entity.StarlightEntity;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * 星光术召唤上限硬执行：当玩家的星光术天赋等级变化时，自动移除超出新上限的星光生物。
 */
@EventBusSubscriber(modid = "star_dragon")
public final class StarlightSummonLimitHandler {

    private static final ResourceKey<DragonAbility> STARLIGHT_ABILITY = ResourceKey.create(
            DragonAbility.REGISTRY, Identifier.parse("star_dragon:starlight"));

    /**
     * Last seen starlight level per player UUID. An entry is removed when the player logs out or
     * is no longer a dragon.
     */
    private static final Map<UUID, Integer> LAST_LEVEL = new HashMap<>();

    private static final double SEARCH_RADIUS = 64.0;

    private StarlightSummonLimitHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server-side players are handled, so entities are discarded on the side that owns
        // them.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        DragonStateHandler dragonState = DragonStateProvider.getData(player);
        if (dragonState == null || !dragonState.isDragon()) {
            LAST_LEVEL.remove(player.getUUID());
            return;
        }

        DragonAbilityInstance ability = MagicData.getData(player).getAbilities().get(STARLIGHT_ABILITY);
        int currentLevel = ability == null ? 0 : ability.level();
        // put returns the old value. On the first tick after login, or after becoming a dragon,
        // that value is null, so the check still runs once.
        Integer previousLevel = LAST_LEVEL.put(player.getUUID(), currentLevel);

        if (previousLevel != null && previousLevel.intValue() == currentLevel) return;
        // A missing ability counts as level 0 and returns here, so ability is non-null when
        // dismissExcess is called.
        if (currentLevel <= 0) return;

        dismissExcess(player, ability);
    }

    private static void dismissExcess(ServerPlayer player, DragonAbilityInstance ability) {
        int maxCount = StarlightEffect.resolveMaxCount(ability);
        // A negative cap skips enforcement entirely.
        if (maxCount < 0) return;

        if (!(player.level() instanceof ServerLevel serverLevel)) return;

        // The box is one block around the player, inflated by 64 on each side, so it is 129 blocks
        // across. Owned cells outside it are neither counted nor removed.
        AABB box = new AABB(player.blockPosition()).inflate(SEARCH_RADIUS);
        List<StarlightEntity> cells = serverLevel.getEntitiesOfClass(
                StarlightEntity.class, box,
                e -> e.getOwner() != null && player.getUUID().equals(e.getOwner().getUUID()));

        int excess = cells.size() - maxCount;
        if (excess <= 0) return;

        // Cells with the lowest ids are discarded first. For example, 5 cells with a cap of 3
        // gives an excess of 2, so the two smallest ids are removed.
        cells.sort(Comparator.comparingInt(Entity::getId));
        for (int i = 0; i < excess; i++) {
            cells.get(i).discard();
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            LAST_LEVEL.remove(player.getUUID());
        }
    }
}
