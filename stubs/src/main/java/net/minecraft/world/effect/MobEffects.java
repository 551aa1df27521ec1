// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class MobEffects {
    public static final Holder<MobEffect> SLOWNESS = register("slowness", MobEffectCategory.HARMFUL, 0x5A6C81);
    public static final Holder<MobEffect> RESISTANCE = register("resistance", MobEffectCategory.BENEFICIAL, 0x9146F0);
    public static final Holder<MobEffect> BLINDNESS = register("blindness", MobEffectCategory.HARMFUL, 0x1F1F23);
    public static final Holder<MobEffect> WEAKNESS = register("weakness", MobEffectCategory.HARMFUL, 0x484D48);
    public static final Holder<MobEffect> GLOWING = register("glowing", MobEffectCategory.NEUTRAL, 0x94A061);

    /** Registers the effect in the built-in registry (so data can name it) and returns its holder. */
    private static Holder<MobEffect> register(String name, MobEffectCategory category, int color) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Registry.register(BuiltInRegistries.MOB_EFFECT, id, new MobEffect(category, color));
        return BuiltInRegistries.MOB_EFFECT.get(id).orElseThrow();
    }
}
