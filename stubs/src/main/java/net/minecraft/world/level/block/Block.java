// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import org.jetbrains.annotations.Nullable;

public class Block extends BlockBehaviour implements ItemLike {
    static {
        Block vanillaBlocksRegistered = Blocks.AIR; // as the game's bootstrap: vanilla blocks exist once blocks do
    }

    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        this.defaultState = new BlockState(this);
    }

    /** The state the block's item places and defaultBlockState gives. */
    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    public static int getId(BlockState state) {
        return BlockState.idOf(state);
    }

    public static BlockState stateById(int id) {
        BlockState state = BlockState.byId(id);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    /** Called once a placer's block item has set the block. */
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    public PushReaction getPistonPushReaction(BlockState state) {
        return PushReaction.NORMAL;
    }

    @Override
    public Item asItem() {
        return Item.BY_BLOCK.getOrDefault(this, Items.AIR);
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
