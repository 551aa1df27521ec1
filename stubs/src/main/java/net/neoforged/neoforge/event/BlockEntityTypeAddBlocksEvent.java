// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.event;

import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

// Posted on the mod bus once the registries are filled: adds blocks to those a block entity type allows.
public class BlockEntityTypeAddBlocksEvent extends Event implements IModBusEvent {
    public void modify(ResourceKey<BlockEntityType<?>> blockEntityType, Block... blocks) {
        BuiltInRegistries.BLOCK_ENTITY_TYPE.get(blockEntityType).orElseThrow().value().getValidBlocks().addAll(List.of(blocks));
    }
}
