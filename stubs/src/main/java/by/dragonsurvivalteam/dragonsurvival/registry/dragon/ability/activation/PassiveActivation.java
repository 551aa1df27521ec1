// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.activation;

import java.util.Optional;
import net.minecraft.world.item.enchantment.LevelBasedValue;

/** trigger: the trigger type id; only "dragonsurvival:constant" runs every tick. */
public record PassiveActivation(Optional<ManaCost> continuousManaCost, Optional<LevelBasedValue> cooldown, String trigger) implements Activation {
    public static final String CONSTANT = "dragonsurvival:constant";

    public boolean isConstant() {
        return CONSTANT.equals(trigger);
    }

    @Override
    public Optional<LevelBasedValue> initialManaCost() {
        return Optional.empty();
    }

    @Override
    public Optional<LevelBasedValue> castTime() {
        return Optional.empty();
    }
}
