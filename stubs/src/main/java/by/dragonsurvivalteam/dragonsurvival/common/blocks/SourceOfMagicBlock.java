// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.common.blocks;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.DSEffects;
import by.dragonsurvivalteam.dragonsurvival.server.tileentity.SourceOfMagicBlockEntity;
import by.dragonsurvivalteam.dragonsurvival.server.tileentity.SourceOfMagicPlaceholder;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import org.jetbrains.annotations.Nullable;

/**
 * A pool that gives dragons standing in it free magic while its block entity holds a duration. A multi-block: the root
 * (PRIMARY_BLOCK) holds the source, the parts around it hold placeholders pointing at the root.
 */
public class SourceOfMagicBlock extends Block implements EntityBlock {
    public static final BooleanProperty FILLED = BooleanProperty.create("filled");
    public static final BooleanProperty PRIMARY_BLOCK = BooleanProperty.create("primary_block");

    public SourceOfMagicBlock(BlockBehaviour.Properties properties, Function<DamageSources, DamageSource> damageSource) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(PRIMARY_BLOCK, true));
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return state.getValue(PRIMARY_BLOCK) ? new SourceOfMagicBlockEntity(pos, state) : new SourceOfMagicPlaceholder(pos, state);
    }

    /** The ring of 8 ground neighbours becomes parts of the placed root. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        if (placer == null) {
            return;
        }
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                BlockPos part = pos.offset(x, 0, z);
                if (part.equals(pos)) {
                    continue;
                }
                level.setBlock(part, state.setValue(PRIMARY_BLOCK, false), 3);
                if (level.getBlockEntity(part) instanceof SourceOfMagicPlaceholder placeholder) {
                    placeholder.rootPos = pos;
                }
            }
        }
    }

    public @Nullable SourceOfMagicBlockEntity getSource(Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof SourceOfMagicBlockEntity source ? source : null;
    }

    public boolean isMagic(BlockState state) {
        return state.getValue(PRIMARY_BLOCK) && state.getValue(FILLED);
    }

    public void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier applier, boolean intersects) {
        if (level.isClientSide() || !(entity instanceof Player player)) {
            return;
        }
        if (level.getBlockEntity(pos) instanceof SourceOfMagicPlaceholder placeholder) {
            pos = placeholder.rootPos;
            state = level.getBlockState(pos);
        }
        SourceOfMagicBlockEntity source = getSource(level, pos);
        DragonStateHandler handler = DragonStateProvider.getData(player);
        if (source != null && isMagic(state) && !source.isEmpty() && source.isApplicableFor(handler)) {
            handler.magicSource++;
            player.addEffect(new MobEffectInstance(DSEffects.SOURCE_OF_MAGIC, 20));
        }
    }
}
