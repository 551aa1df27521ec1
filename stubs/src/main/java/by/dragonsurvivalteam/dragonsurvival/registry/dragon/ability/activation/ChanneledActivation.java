// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.activation;

import java.util.Optional;
import net.minecraft.world.item.enchantment.LevelBasedValue;

/** maxDuration: ticks after the cast time; absent = until the cast is stopped. */
public record ChanneledActivation(Optional<LevelBasedValue> initialManaCost, Optional<ManaCost> continuousManaCost, Optional<LevelBasedValue> castTime,
                                  Optional<LevelBasedValue> cooldown, Optional<LevelBasedValue> maxDuration) implements Activation {
}
