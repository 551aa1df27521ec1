// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.common.codecs.ability;

import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.targeting.AbilityTargeting;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.enchantment.LevelBasedValue;

/** One action of an ability: what it targets, when it fires and how often. */
public record ActionContainer(AbilityTargeting effect, TriggerPoint triggerPoint, LevelBasedValue triggerRate) {
    public enum TriggerPoint {
        DEFAULT, CHARGING, CHANNEL_COMPLETION
    }

    /** Fires when (currentTick - castTime) is a multiple of the trigger rate (rate <= 0: every call). */
    public void tick(ServerPlayer dragon, DragonAbilityInstance ability, int currentTick) {
        int rate = (int) triggerRate.calculate(ability.level());
        int sinceCast = currentTick - ability.value().activation().getCastTime(ability.level());
        if (rate > 0 && sinceCast % rate != 0) {
            return;
        }
        effect.apply(dragon, ability);
    }
}
