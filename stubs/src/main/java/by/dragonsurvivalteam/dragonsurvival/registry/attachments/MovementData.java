// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.registry.attachments;

import net.minecraft.world.entity.Entity;

/** A dragon's body rotation (degrees), kept up to date each player tick. */
public class MovementData {
    public double bodyYaw;

    public static MovementData getData(Entity entity) {
        return entity.getData(DSDataAttachments.MOVEMENT.get());
    }
}
