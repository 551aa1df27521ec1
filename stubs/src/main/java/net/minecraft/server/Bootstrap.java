// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server;

import java.lang.invoke.MethodHandles;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/** Fills the built-in registries with the vanilla entries, so data can name them (e.g. "minecraft:slowness"). */
public class Bootstrap {
    public static void bootStrap() {
        try {
            MethodHandles.lookup().ensureInitialized(MobEffects.class);
            MethodHandles.lookup().ensureInitialized(Attributes.class);
            MethodHandles.lookup().ensureInitialized(Blocks.class);
            MethodHandles.lookup().ensureInitialized(Items.class);
            MethodHandles.lookup().ensureInitialized(SoundEvents.class);
            MethodHandles.lookup().ensureInitialized(ParticleTypes.class);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
