// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ProjectileUtil {
    /** The first block hit along the entity's motion this tick (entities are not checked here). */
    public static HitResult getHitResultOnMoveVector(Entity entity, Predicate<Entity> filter) {
        Vec3 from = entity.position();
        Vec3 to = from.add(entity.getDeltaMovement());
        return entity.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
    }
}
