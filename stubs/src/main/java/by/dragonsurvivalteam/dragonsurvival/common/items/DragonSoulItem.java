// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.common.items;

import by.dragonsurvivalteam.dragonsurvival.registry.dragon.DragonSpecies;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import org.jetbrains.annotations.Nullable;

/** Holds a dragon's stored state; the stand-in stores none, so no species. */
public class DragonSoulItem extends BlockItem {
    public DragonSoulItem(Block block, Properties properties) {
        super(block, properties);
    }

    public @Nullable ResourceKey<DragonSpecies> getSpecies(ItemStack stack, HolderLookup.Provider provider) {
        return null;
    }
}
