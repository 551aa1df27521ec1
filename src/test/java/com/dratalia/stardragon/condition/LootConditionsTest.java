/*
 * Custom loot conditions are pulled from the mod's loaded ability data and tested with Dragon
 * Survival's DSConditions in settings that should make each one hold and fail: night for
 * starlight, a glowing last hurt mob for starbound_projection, the time ability's mutex and mode,
 * and star_laser's block destruction setting. Config values and overworld day time are saved first
 * and the target mob is spawned; the finally block restores them, clears the last hurt mob,
 * removes the mob and resets the player.
 */
package com.dratalia.stardragon.condition;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.dragonsurvivalteam.dragonsurvival.DragonSurvival;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.targeting.ShapeTargeting;
import by.dragonsurvivalteam.dragonsurvival.util.DSConditions;
import com.dratalia.stardragon.GameTestSupport;
import com.dratalia.stardragon.StarDragonConfig;
import com.dratalia.stardragon.StarDragonMod;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.fml.launch.StandInLauncher;
import org.junit.jupiter.api.Test;

class LootConditionsTest {
    // The target conditions of one action of the player's ability, as Dragon Survival loaded them from the mod's data.
    private static Optional<LootItemCondition> targetConditions(ServerPlayer dragon, String ability, int action) {
        // The ability's action at that index must be a ShapeTargeting, or the cast throws.
        ShapeTargeting targeting = (ShapeTargeting) DragonSurvival.ability(dragon, StarDragonMod.res(ability)).value().actions().get(action).effect();
        // The target holds one of two sides: the left is used when present, otherwise the right,
        // which must then be present; either way only its target conditions are returned.
        return targeting.target().left().isPresent() ? targeting.target().left().get().targetConditions()
                : targeting.target().right().orElseThrow().targetConditions();
    }

    @Test
    void eachConditionHoldsAndFailsAsTheAbilityDataUsesIt() {
        StandInLauncher.Game game = GameTestSupport.game();
        // The three config values are read before any change so the finally block can put them
        // back.
        var timeMode = StarDragonConfig.TIME_ABILITY_MODE.get();
        var globalMode = StarDragonConfig.BLOCK_DESTRUCTION_MODE.get();
        var laserMode = StarDragonConfig.STAR_LASER_BLOCK_DESTRUCTION.get();
        long dayTime = game.onServer(() -> GameTestSupport.overworld().getDayTime());
        // The mob stands 3 blocks along x from the origin and serves as the last hurt mob below.
        GameTestSupport.TargetMob mob = game.onServer(() -> GameTestSupport.spawnTarget(3.5, 64, 0.5));
        try {
            game.onServer(() -> {
                ServerPlayer dragon = GameTestSupport.starDragon(0);
                ServerLevel level = dragon.level();

                Optional<LootItemCondition> night = targetConditions(dragon, "starlight", 0);
                level.setDayTime(6000);
                assertFalse(DSConditions.test(night, dragon, dragon), "starlight_night at noon");
                level.setDayTime(18000);
                assertTrue(DSConditions.test(night, dragon, dragon), "starlight_night at midnight");

                Optional<LootItemCondition> glowing = targetConditions(dragon, "starbound_projection", 1);
                // target_has_glowing reads the dragon's last hurt mob, so the mob is made that
                // before it is given the effect.
                dragon.setLastHurtMob(mob);
                assertFalse(DSConditions.test(glowing, dragon, dragon), "target_has_glowing: the last hurt mob does not glow");
                // 100 ticks of glowing is ample, since the check follows within the same server
                // call.
                mob.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100));
                assertTrue(DSConditions.test(glowing, dragon, dragon), "target_has_glowing");

                // usageBlocked holds when use is blocked, so true here means time cannot be cast.
                Optional<LootItemCondition> mutex = DragonSurvival.ability(dragon, StarDragonMod.res("time")).value().usageBlocked();
                StarDragonConfig.TIME_ABILITY_MODE.set(StarDragonConfig.TimeAbilityMode.OFF);
                assertTrue(DSConditions.test(mutex, dragon, dragon), "time_ability_mutex blocks time when its mode is OFF");
                // TICK stays set for the two time_mode checks that follow: action 0 tests for TICK
                // and holds, action 1 tests for TIME and fails.
                StarDragonConfig.TIME_ABILITY_MODE.set(StarDragonConfig.TimeAbilityMode.TICK);
                assertFalse(DSConditions.test(mutex, dragon, dragon), "time_ability_mutex: nobody else uses time");

                assertTrue(DSConditions.test(targetConditions(dragon, "time", 0), dragon, dragon), "time_mode TICK");
                assertFalse(DSConditions.test(targetConditions(dragon, "time", 1), dragon, dragon), "time_mode TIME");

                Optional<LootItemCondition> destruction = targetConditions(dragon, "star_laser", 1);
                BlockPos pos = new BlockPos(5, 64, 5);
                StarDragonConfig.BLOCK_DESTRUCTION_MODE.set(StarDragonConfig.BlockDestructionMode.ON);
                // GLOBAL makes star_laser follow the global mode, set ON just above.
                StarDragonConfig.STAR_LASER_BLOCK_DESTRUCTION.set(StarDragonConfig.BlockDestructionSkillSetting.GLOBAL);
                assertTrue(DSConditions.testBlock(destruction, dragon, pos), "block_destruction_enabled follows the global mode");
                // With star_laser OFF the condition fails even though the global mode is still ON.
                StarDragonConfig.STAR_LASER_BLOCK_DESTRUCTION.set(StarDragonConfig.BlockDestructionSkillSetting.OFF);
                assertFalse(DSConditions.testBlock(destruction, dragon, pos), "block_destruction_enabled: star_laser set OFF");
            });
        } finally {
            // Config values are restored before the server cleanup, so they are back even if that
            // cleanup throws.
            StarDragonConfig.TIME_ABILITY_MODE.set(timeMode);
            StarDragonConfig.BLOCK_DESTRUCTION_MODE.set(globalMode);
            StarDragonConfig.STAR_LASER_BLOCK_DESTRUCTION.set(laserMode);
            game.onServer(() -> {
                GameTestSupport.overworld().setDayTime(dayTime);
                // The shared player's last hurt mob is cleared so no later test finds the
                // discarded mob there.
                GameTestSupport.player().setLastHurtMob(null);
                mob.discard();
                GameTestSupport.resetPlayer();
            });
        }
    }
}
