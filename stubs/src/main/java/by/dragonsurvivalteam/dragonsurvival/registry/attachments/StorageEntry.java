// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.registry.attachments;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public interface StorageEntry {
    /** True once the entry is done and should be removed. */
    boolean tick(Entity entity);

    Identifier id();
}
