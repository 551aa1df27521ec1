// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.registry;

import by.dragonsurvivalteam.dragonsurvival.DragonSurvival;
import by.dragonsurvivalteam.dragonsurvival.server.tileentity.SourceOfMagicBlockEntity;
import by.dragonsurvivalteam.dragonsurvival.server.tileentity.SourceOfMagicPlaceholder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Dragon Survival's block entity types. */
public final class DSBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> REGISTRY = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, DragonSurvival.MODID);
    // Both are built for Dragon Survival's own source of magic blocks (not in the stand-in): they allow no other block.
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SourceOfMagicBlockEntity>> SOURCE_OF_MAGIC_TILE_ENTITY =
            REGISTRY.register("dragon_nest", () -> new BlockEntityType<>(SourceOfMagicBlockEntity::new));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SourceOfMagicPlaceholder>> SOURCE_OF_MAGIC_PLACEHOLDER =
            REGISTRY.register("placeholder", () -> new BlockEntityType<>(SourceOfMagicPlaceholder::new));

    private DSBlockEntities() {
    }
}
