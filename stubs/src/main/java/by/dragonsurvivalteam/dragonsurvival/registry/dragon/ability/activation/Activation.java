// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.activation;

import java.util.Optional;
import net.minecraft.world.item.enchantment.LevelBasedValue;

/** How an ability is started: passive (always on), simple (one cast) or channeled (held). */
public interface Activation {
    Optional<LevelBasedValue> initialManaCost();

    Optional<LevelBasedValue> castTime();

    Optional<LevelBasedValue> cooldown();

    Optional<ManaCost> continuousManaCost();

    default float getInitialManaCost(int level) {
        return initialManaCost().map(value -> value.calculate(level)).orElse(0f);
    }

    default int getCastTime(int level) {
        return castTime().map(value -> (int) value.calculate(level)).orElse(0);
    }

    default int getCooldown(int level) {
        return cooldown().map(value -> (int) value.calculate(level)).orElse(0);
    }

    /** "reserved" lowers the max mana while active, "ticking" is paid every tick after the cast time. */
    record ManaCost(boolean reserved, LevelBasedValue amount) {
    }
}
