// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

public class BlockState {
    static final List<BlockState> BY_ID = new ArrayList<>();

    private static final Map<List<Object>, BlockState> VARIANTS = new ConcurrentHashMap<>();

    private final Block block;
    private final int id;
    // The properties set away from their default values (empty: the block's first state).
    private final Map<Property<?>, Comparable<?>> values;

    /** A block's first state: properties keep their default values. */
    public BlockState(Block block) {
        this(block, Map.of());
        VARIANTS.put(List.of(block, Map.of()), this);
    }

    private BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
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

    /**
     * Every state gives the empty fluid here, unlike Minecraft, where a liquid or waterlogged
     * state reports its fluid.
     */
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

    /**
     * A property the block does not define gives that property's default in this stub, where
     * Minecraft throws IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        return value != null ? (T) value : property.defaultValue();
    }

    /** The block's state with the property at the value: one state object per combination, as the game keeps them. */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        // Any property is accepted here, even one the block does not define, while Minecraft
        // throws IllegalArgumentException for that.
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        if (value.equals(property.defaultValue())) changed.remove(property);
        else changed.put(property, value);
        Map<Property<?>, Comparable<?>> key = Map.copyOf(changed);
        return VARIANTS.computeIfAbsent(List.of(block, key), k -> new BlockState(block, key));
    }

    public int getLightEmission() {
        return block.properties.lightEmission.applyAsInt(this);
    }

    public void entityInside(Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier applier, boolean intersects) {
        block.entityInside(this, level, pos, entity, applier, intersects);
    }

    @Override
    public String toString() {
        return "BlockState{" + block + "}";
    }
}
