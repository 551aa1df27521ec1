// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

public class BlockState {
    static final List<BlockState> BY_ID = new ArrayList<>();

    private final Block block;
    private final int id;

    /** A block's one state: properties keep their default values. */
    public BlockState(Block block) {
        this.block = block;
        synchronized (BY_ID) {
            this.id = BY_ID.size();
            BY_ID.add(this);
        }
    }

    public static int idOf(BlockState state) {
        return state == null ? 0 : state.id;
    }

    public static BlockState byId(int id) {
        synchronized (BY_ID) {
            return id >= 0 && id < BY_ID.size() ? BY_ID.get(id) : null;
        }
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return typeHolder().is(tag);
    }

    /** The registered holder of the block, as block lists and tags hold it. */
    public Holder<Block> typeHolder() {
        return BuiltInRegistries.BLOCK.wrapAsHolder(block);
    }

    public boolean isAir() {
        return block.properties.air;
    }

    public FluidState getFluidState() {
        return FluidState.EMPTY;
    }

    public boolean hasBlockEntity() {
        return block instanceof EntityBlock;
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return block.properties.destroyTime;
    }

    public RenderShape getRenderShape() {
        return isAir() ? RenderShape.INVISIBLE : block.getRenderShape(this);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        return property.defaultValue();
    }

    @Override
    public String toString() {
        return "BlockState{" + block + "}";
    }
}
