// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.targeting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Locale;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;

public enum TargetingMode {
    ALL, ALLIES, ALLIES_AND_SELF, NON_ALLIES, NON_ENEMIES, NEUTRAL, ENEMIES, ITEMS, EXPERIENCE_ORBS, ALL_EXCEPT_SELF;

    public static final Codec<TargetingMode> CODEC = Codec.STRING.comapFlatMap(TargetingMode::byName, mode -> mode.name().toLowerCase(Locale.ROOT));

    private static DataResult<TargetingMode> byName(String name) {
        for (TargetingMode mode : values()) {
            if (mode.name().equalsIgnoreCase(name)) {
                return DataResult.success(mode);
            }
        }
        return DataResult.error(() -> "Unknown targeting mode: " + name);
    }

    public boolean isEntityRelevant(ServerPlayer player, Entity target, boolean isHarmful) {
        switch (this) {
            case ALL -> { return true; }
            case ALL_EXCEPT_SELF -> { return target != player; }
            case ITEMS -> { return target instanceof ItemEntity; }
            case EXPERIENCE_ORBS -> { return false; } // no experience orbs in the stand-in game
            default -> { }
        }
        if (target == player) {
            return this == ALLIES_AND_SELF || this == NON_ENEMIES;
        }
        if (!(target instanceof LivingEntity)) {
            return false;
        }
        boolean ally = player.isAlliedTo(target);
        boolean enemy = !ally && (target instanceof Enemy || target instanceof Mob mob && mob.getTarget() == player);
        return switch (this) {
            case ALLIES, ALLIES_AND_SELF -> ally;
            case NON_ALLIES -> !ally;
            case NON_ENEMIES -> !enemy;
            case NEUTRAL -> !ally && !enemy;
            case ENEMIES -> enemy;
            default -> false;
        };
    }
}
