// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.registry;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;

public class DSAttributes {
    /** Multiplier of ability damage. */
    public static final Holder<Attribute> DRAGON_ABILITY_DAMAGE = Holder.direct(new Attribute("attribute.dragonsurvival.dragon_ability_damage", 1, 0, 10));
    /** Ticks of penalty supply (the maximum of a supply). */
    public static final Holder<Attribute> PENALTY_RESISTANCE_TIME = Holder.direct(new Attribute("attribute.dragonsurvival.penalty_resistance_time", 200, 0, 100000));
}
