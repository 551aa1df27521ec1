// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.server.tileentity;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.registry.DSBlockEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Holds the ticks of magic left in a source of magic. */
public class SourceOfMagicBlockEntity extends BlockEntity {
    private int currentDuration;

    public SourceOfMagicBlockEntity(BlockPos pos, BlockState state) {
        super(DSBlockEntities.SOURCE_OF_MAGIC_TILE_ENTITY.get(), pos, state);
    }

    public boolean isApplicableFor(DragonStateHandler handler) {
        return handler.isDragon();
    }

    public boolean isEmpty() {
        return currentDuration <= 0;
    }

    public int getCurrentDuration() {
        return currentDuration;
    }

    public void setCurrentDuration(int ticks) {
        currentDuration = Math.max(0, ticks);
    }
}
