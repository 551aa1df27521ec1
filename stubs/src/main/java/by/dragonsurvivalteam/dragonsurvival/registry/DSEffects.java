// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.registry;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class DSEffects {
    /** While active, abilities cost no mana. */
    public static Holder<MobEffect> SOURCE_OF_MAGIC = Holder.direct(new MobEffect(MobEffectCategory.BENEFICIAL, 0x6A5ACD) {
    });
}
