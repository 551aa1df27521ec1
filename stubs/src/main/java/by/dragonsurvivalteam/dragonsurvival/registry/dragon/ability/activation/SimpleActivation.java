// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.activation;

import java.util.Optional;
import net.minecraft.world.item.enchantment.LevelBasedValue;

public record SimpleActivation(Optional<LevelBasedValue> initialManaCost, Optional<LevelBasedValue> castTime, Optional<LevelBasedValue> cooldown) implements Activation {
    @Override
    public Optional<ManaCost> continuousManaCost() {
        return Optional.empty();
    }
}
