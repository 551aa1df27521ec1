// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.common.entity.projectiles;

import by.dragonsurvivalteam.dragonsurvival.registry.projectile.ProjectileData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/** A ball projectile fired by the dragonsurvival:projectile ability effect. */
public class GenericBallEntity extends Projectile {
    private final ProjectileData.GeneralData generalData;

    public GenericBallEntity(EntityType<? extends GenericBallEntity> type, Level level, ProjectileData.GeneralData generalData) {
        super(type, level);
        this.generalData = generalData;
    }
}
