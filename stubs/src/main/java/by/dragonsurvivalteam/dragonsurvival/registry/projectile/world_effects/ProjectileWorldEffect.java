// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.registry.projectile.world_effects;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.entity.projectile.Projectile;

/** A projectile effect acting on the world where the projectile is (the target is always null). */
public interface ProjectileWorldEffect {
    void apply(Projectile projectile, Void target, int level);

    MapCodec<? extends ProjectileWorldEffect> codec();
}
