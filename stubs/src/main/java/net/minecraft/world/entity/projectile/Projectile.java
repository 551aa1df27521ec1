// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/**
 * Concrete here, unlike Minecraft's abstract Projectile, and without its tick checks for leaving
 * the owner.
 */
public class Projectile extends Entity {
    @Nullable
    private EntityReference<Entity> owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(@Nullable Entity owner) {
        this.owner = owner == null ? null : EntityReference.of(owner);
    }

    @Nullable
    public Entity getOwner() {
        return owner == null ? null : owner.getEntity(level(), Entity.class);
    }
}
