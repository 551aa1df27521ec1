/*
 * Star blocks are placed, broken and rendered at one fixed position, and each test covers one
 * family: starcubess light, piston behaviour and renderer; ores and sky bricks dropping
 * themselves; and the star source of magic, which feeds a dragon's magic, raises a beacon particle
 * and picks its GUI texture. For the two mixins, mergedMixin copies the mixin's bytecode with ASM
 * into a class that extends the real target, so their methods can be invoked on a working
 * instance. Restore then clears the server block, its 8 source parts and drops, the client block
 * and particles, resets the player and runs the gaze runnable.
 */
package com.dratalia.stardragon.blocks;

import static org.junit.jupiter.api.Assertions.*;

import by.dragonsurvivalteam.dragonsurvival.DragonSurvival;
import by.dragonsurvivalteam.dragonsurvival.client.gui.screens.SourceOfMagicScreen;
import by.dragonsurvivalteam.dragonsurvival.common.blocks.SourceOfMagicBlock;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.DSEffects;
import by.dragonsurvivalteam.dragonsurvival.server.containers.SourceOfMagicContainer;
import by.dragonsurvivalteam.dragonsurvival.server.tileentity.SourceOfMagicBlockEntity;
import by.dragonsurvivalteam.dragonsurvival.server.tileentity.SourceOfMagicPlaceholder;
import com.dratalia.stardragon.GameTestSupport;
import com.dratalia.stardragon.block.StarcubessBlockEntity;
import com.dratalia.stardragon.client.particle.SkyBeaconParticle;
import com.dratalia.stardragon.client.renderer.StarcubessRenderer;
import com.dratalia.stardragon.init.StarDragonModBlocks;
import com.dratalia.stardragon.init.StarDragonModItems;
import com.dratalia.stardragon.mixin.SourceOfMagicBlockMixin;
import com.dratalia.stardragon.mixin.SourceOfMagicScreenMixin;
import com.mojang.blaze3d.vertex.PoseStack;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.*;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.launch.StandInLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** J44: starcubess, the ores, the sky brick set and the star source of magic. */
class StarBlocksTest {
    final StandInLauncher.Game game = GameTestSupport.game();
    final ServerPlayer player = GameTestSupport.player();
    final ServerLevel level = GameTestSupport.overworld();
    final BlockPos pos = new BlockPos(-400, 70, -400);
    /**
     * The runnable is taken when the test object is built and run at the end of restore, after
     * tests that break starcubess with the shared player.
     */
    final Runnable gaze = GameTestSupport.keepGazeUntouched();

    @AfterEach
    void restore() {
        game.onServer(() -> {
            // Server blocks go first: pos, then the 8 parts a source of magic may have laid out,
            // then any drops within 4 blocks.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            parts().forEach(part -> level.setBlock(part, Blocks.AIR.defaultBlockState(), 3));
            level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(4)).forEach(ItemEntity::discard);
            GameTestSupport.resetPlayer();
        });
        // Some tests set blocks on the client level directly, so the client block at pos is
        // cleared here as well.
        game.client.level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        // Particles are cleared so each test starts from an empty engine, which the beacon test's
        // last-particle lookup relies on.
        game.client.particleEngine.getParticles().clear();
        gaze.run();
    }

    /** The 8 ground neighbours of pos: the parts of a source of magic placed there. */
    List<BlockPos> parts() {
        // Listed row by row from the z-1 row to the z+1 row, leaving out pos itself.
        return List.of(pos.offset(-1, 0, -1), pos.offset(0, 0, -1), pos.offset(1, 0, -1), pos.offset(-1, 0, 0),
                pos.offset(1, 0, 0), pos.offset(-1, 0, 1), pos.offset(0, 0, 1), pos.offset(1, 0, 1));
    }

    /** The player places the item's block at pos, then breaks it: what dropped. */
    List<ItemStack> placeAndBreak(Item item) {
        // The item is put in the main hand on the server before the place call uses that hand.
        game.onServer(() -> player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item)));
        assertTrue(game.playerPlaceBlock(player, InteractionHand.MAIN_HAND, pos), item.toString());
        assertTrue(game.playerDestroyBlock(player, pos));
        return game.onServer(() -> {
            // Drops within 2 blocks are collected, discarded so the next call in a loop sees only
            // its own, and returned as their stacks.
            List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2));
            drops.forEach(ItemEntity::discard);
            return drops.stream().map(ItemEntity::getItem).toList();
        });
    }

    @Test
    void starcubessShinesStaysAgainstPistonsAndRendersItsStars() {
        game.onServer(() -> player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(StarDragonModItems.STARCUBESS.get())));
        assertTrue(game.playerPlaceBlock(player, InteractionHand.MAIN_HAND, pos));
        BlockState state = level.getBlockState(pos);
        // 15 is the highest light level.
        assertEquals(15, state.getLightEmission());
        // BLOCK means pistons can neither push nor pull it.
        assertEquals(PushReaction.BLOCK, state.getBlock().getPistonPushReaction(state));
        StarcubessBlockEntity cube = assertInstanceOf(StarcubessBlockEntity.class, level.getBlockEntity(pos));

        // The renderer is looked up in the game's block entity renderer map by starcubess's block
        // entity type.
        StarcubessRenderer renderer = (StarcubessRenderer) game.blockEntityRenderers.get(StarcubessBlockEntity.TYPE.get());
        var renderState = renderer.createRenderState();
        renderer.extractRenderState(cube, renderState, 0, Vec3.ZERO, null);
        // The test passes if extract and submit run without throwing; nothing checks what was
        // drawn.
        renderer.submit(renderState, new PoseStack(), new SubmitNodeCollector(), new CameraRenderState());
    }

    @Test
    void oresAndSkyBrickSetPlaceAndDropByTheirLootTables() {
        // The loop reuses pos: each item is placed and broken there in turn.
        for (var item : List.of(StarDragonModItems.STARCUBESS, StarDragonModItems.STAR_ORE, StarDragonModItems.END_STAR_ORE,
                StarDragonModItems.STAR_SKY_BRICKS, StarDragonModItems.STAR_SKY_BRICKS_STAIRS, StarDragonModItems.STAR_SKY_BRICKS_SLAB,
                StarDragonModItems.STAR_SKY_BRICKS_WALL)) {
            List<ItemStack> drops = placeAndBreak(item.get());
            // Each block must drop exactly one stack holding one of its own item, so a slab yields
            // a single slab.
            assertEquals(1, drops.size(), item.getId().toString());
            assertEquals(item.get(), drops.getFirst().getItem());
            assertEquals(1, drops.getFirst().getCount());
        }
    }

    /** The mixin's methods in a subclass of its target, as Mixin merges them into the target class. */
    static Object mergedMixin(Class<?> mixin, Class<?> target, Class<?>[] parameters, Object... arguments) throws Exception {
        // The mixin's compiled class is read from the .class resource beside it, and every
        // reference to its own name is remapped to that name plus $Merged, giving the copy a new
        // name in the same package.
        ClassNode node = new ClassNode();
        try (InputStream in = mixin.getResourceAsStream(mixin.getSimpleName() + ".class")) {
            String name = Type.getInternalName(mixin);
            new ClassReader(in).accept(new ClassRemapper(node, new SimpleRemapper(name, name + "$Merged")), 0);
        }
        // Extending the target gives the copied methods the target's fields and methods, as they
        // would have once merged into it.
        node.superName = Type.getInternalName(target);
        // The mixin's own constructors are dropped; a new one is written below with the target's
        // signature.
        node.methods.removeIf(m -> m.name.equals("<init>"));
        String descriptor = Type.getConstructorDescriptor(target.getConstructor(parameters));
        MethodVisitor init = node.visitMethod(Opcodes.ACC_PUBLIC, "<init>", descriptor, null, null);
        // Slot 0 is this and slots 1 to n hold the parameters, all loaded with ALOAD, so every
        // parameter type passed here must be a reference type; a primitive, long or double would
        // need other opcodes and slot counts.
        for (int i = 0; i <= parameters.length; i++) init.visitVarInsn(Opcodes.ALOAD, i);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, node.superName, "<init>", descriptor, false);
        init.visitInsn(Opcodes.RETURN);
        // Zero sizes are placeholders; COMPUTE_MAXS on the writer replaces them.
        init.visitMaxs(0, 0);
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        // privateLookupIn on the mixin defines the new class in the mixin's package and class
        // loader, where its renamed name places it.
        Class<?> merged = MethodHandles.privateLookupIn(mixin, MethodHandles.lookup()).defineClass(writer.toByteArray());
        // The new constructor only hands the arguments to the target's, so they must match the
        // parameters in number and type.
        return merged.getConstructor(parameters).newInstance(arguments);
    }

    @Test
    void dragonInFilledStarSourceOfMagicGetsMagicAndSkyBeaconRises() throws Exception {
        // Placed by its item, the block lays out its 8 ground parts, each a placeholder pointing at the root.
        game.onServer(() -> player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(StarDragonModItems.STAR_SOURCE_OF_MAGIC.get())));
        assertTrue(game.playerPlaceBlock(player, InteractionHand.MAIN_HAND, pos));
        assertInstanceOf(SourceOfMagicBlockEntity.class, level.getBlockEntity(pos));
        for (BlockPos part : parts()) {
            // Each part's placeholder must name pos as its root.
            assertEquals(pos, assertInstanceOf(SourceOfMagicPlaceholder.class, level.getBlockEntity(part)).rootPos);
        }
        // A copy of the placed state with FILLED set; it is written to the level on the server
        // below.
        BlockState filled = level.getBlockState(pos).setValue(SourceOfMagicBlock.FILLED, true);
        // The handler is fetched once; its magicSource is read before and after the ticks.
        DragonStateHandler dragon = DragonStateProvider.getData(player);
        int magicBefore = game.onServer(() -> {
            DragonSurvival.setSpecies(player, Identifier.parse("star_dragon:star_dragon"));
            level.setBlock(pos, filled, 3);
            ((SourceOfMagicBlockEntity) level.getBlockEntity(pos)).setCurrentDuration(200);
            // The player stands inside the root block at its own y, so the block's entityInside
            // acts on it.
            player.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
            return dragon.magicSource;
        });
        // Two server ticks are enough for the magic to rise and the effect to be applied.
        game.tick(2);
        assertTrue(dragon.magicSource > magicBefore);
        assertTrue(player.hasEffect(DSEffects.SOURCE_OF_MAGIC));
        // Filled, the block gives light level 10.
        assertEquals(10, filled.getLightEmission());

        // On the client the same block acts on its player; the mod's injection at the tail of entityInside adds the beacon.
        ClientLevel clientLevel = game.client.level;
        clientLevel.setBlock(pos, filled, 3);
        ((SourceOfMagicBlockEntity) clientLevel.getBlockEntity(pos)).setCurrentDuration(200);
        // The merged object extends SourceOfMagicBlock, so it is built through that constructor:
        // block properties and a function choosing the magic damage source.
        Object block = mergedMixin(SourceOfMagicBlockMixin.class, SourceOfMagicBlock.class,
                new Class<?>[] {BlockBehaviour.Properties.class, Function.class}, BlockBehaviour.Properties.of(),
                (Function<DamageSources, DamageSource>) DamageSources::magic);
        // The injected method takes entityInside's parameters plus the CallbackInfo Mixin passes;
        // it is private, hence setAccessible.
        Method inject = block.getClass().getDeclaredMethod("star_dragon$addStarParticle", BlockState.class,
                Level.class, BlockPos.class, Entity.class,
                InsideBlockEffectApplier.class, boolean.class, CallbackInfo.class);
        inject.setAccessible(true);
        // The CallbackInfo names entityInside and is built non-cancellable, matching a tail
        // injection.
        inject.invoke(block, filled, clientLevel, pos, game.client.player, new InsideBlockEffectApplier() {
        }, true, new CallbackInfo("entityInside", false));
        // Standing on a part, the injection reads the root's source through the part's placeholder.
        BlockPos part = pos.offset(1, 0, 0);
        // This call uses the server level and player, on the part one block east of pos.
        game.onServer(() -> inject.invoke(block, level.getBlockState(part), level, part, player, new InsideBlockEffectApplier() {
        }, true, new CallbackInfo("entityInside", false)));
        // The beacon must be the last particle added; the cast fails the test if it is any other
        // kind.
        SkyBeaconParticle beacon = (SkyBeaconParticle) game.client.particleEngine.getParticles().getLast();
        // Only the particle engine is ticked, not the game, so just particle ages advance; the
        // beacon must be alive through the 30th tick and gone after the 50th.
        for (int i = 0; i < 50; i++) {
            assertTrue(i >= 30 || beacon.isAlive(), "lives 30 to 49 ticks");
            game.client.particleEngine.tick();
        }
        assertFalse(beacon.isAlive());
    }

    @Test
    void starSourceOfMagicScreenShowsTheStarBackground() throws Exception {
        game.client.level.setBlock(pos, StarDragonModBlocks.STAR_SOURCE_OF_MAGIC.get().defaultBlockState(), 3);
        SourceOfMagicBlockEntity source = (SourceOfMagicBlockEntity) game.client.level.getBlockEntity(pos);
        // The merged screen extends SourceOfMagicScreen and is built with a container over the
        // client-side source.
        SourceOfMagicScreen screen = (SourceOfMagicScreen) mergedMixin(SourceOfMagicScreenMixin.class, SourceOfMagicScreen.class,
                new Class<?>[] {SourceOfMagicContainer.class, Component.class}, new SourceOfMagicContainer(source), Component.empty());
        Method background = screen.getClass().getDeclaredMethod("star_dragon$provideStarTexture", Identifier.class);
        background.setAccessible(true);
        // Setting the screen initialises it; the finally block clears it, since a pausing screen
        // would stop client particles in later tests.
        game.client.setScreen(screen);
        try {
            // Mixin hands the method the first Identifier extractBackground stores (the stand-in has no DS block's own).
            for (int duration : new int[] {0, 200}) {
                source.setCurrentDuration(duration);
                // The incoming Identifier is null, yet the returned one must still be the star
                // texture for the current duration.
                Identifier texture = (Identifier) background.invoke(screen, (Identifier) null);
                assertEquals("textures/gui/source_of_magic/star_source_of_magic_" + (duration > 0 ? 1 : 0) + ".png", texture.getPath());
                // The texture file must exist on the classpath under assets, then the namespace,
                // then the path.
                assertNotNull(getClass().getResource("/assets/" + texture.getNamespace() + "/" + texture.getPath()));
            }
        } finally {
            game.client.setScreen(null);
        }
    }
}
