// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.util;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.phys.Vec3;

/** Tests the loot conditions of ability and penalty data; an absent condition holds. */
public class DSConditions {
    /** THIS_ENTITY = the entity tested (the dragon itself for usage_blocked and penalties), ORIGIN = its position. */
    public static boolean test(Optional<LootItemCondition> condition, ServerPlayer dragon, Entity thisEntity) {
        if (condition.isEmpty()) {
            return true;
        }
        LootContext context = new LootContext((ServerLevel) dragon.level())
                .withParameter(LootContextParams.THIS_ENTITY, thisEntity)
                .withParameter(LootContextParams.ORIGIN, thisEntity.position());
        return condition.get().test(context);
    }

    /** Block targets: THIS_ENTITY = the dragon, ORIGIN = the block's centre. */
    public static boolean testBlock(Optional<LootItemCondition> condition, ServerPlayer dragon, BlockPos pos) {
        if (condition.isEmpty()) {
            return true;
        }
        LootContext context = new LootContext((ServerLevel) dragon.level())
                .withParameter(LootContextParams.THIS_ENTITY, dragon)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos));
        return condition.get().test(context);
    }
}
