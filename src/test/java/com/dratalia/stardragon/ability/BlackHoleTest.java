/*
 * Casts the black hole ability through Dragon Survival on the shared server player and follows one
 * black hole entity through its life: launch, pulling and hurting a target mob, drawing blocks out
 * of the world, and bursting at the end. Two reflective helpers read private static state of
 * BlackHoleVisualRenderer, so the test can check that server events reached the client renderer.
 * The finally block clears that renderer state, the placed blocks, stray entities, the player and
 * the config, because every test in the JVM shares one game.
 */
package com.dratalia.stardragon.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.dragonsurvivalteam.dragonsurvival.DragonSurvival;
import com.dratalia.stardragon.GameTestSupport;
import com.dratalia.stardragon.StarDragonConfig;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.client.renderer.BlackHoleVisualRenderer;
import com.dratalia.stardragon.entity.BlackHoleEntity;
import com.dratalia.stardragon.init.StarDragonModBlocks;
import com.mojang.blaze3d.vertex.PoseStack;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.launch.StandInLauncher;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import org.junit.jupiter.api.Test;

/** J27: Black Hole Launch cast through Dragon Survival: pull, damage, block suction, burst, and the client's visuals. */
class BlackHoleTest {
    private final StandInLauncher.Game game = GameTestSupport.game();

    /**
     * Reads a private static field of the renderer by name; renaming suckedBlocks or bursts there
     * makes this throw NoSuchFieldException.
     */
    private static Object renderer(String field) throws Exception {
        Field f = BlackHoleVisualRenderer.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Invokes the renderer's private blackHolesNear with the client's Minecraft instance and
     * returns the list it builds.
     */
    private static List<?> search() throws Exception {
        Method m = BlackHoleVisualRenderer.class.getDeclaredMethod("blackHolesNear", Minecraft.class);
        m.setAccessible(true);
        return (List<?>) m.invoke(null, Minecraft.getInstance());
    }

    @Test
    void launchedBlackHolePullsDamagesSucksAndBursts() throws Exception {
        ServerPlayer player = GameTestSupport.player();
        var mob = game.onServer(() -> GameTestSupport.spawnTarget(0.5, 64, 28.5));
        List<BlockPos> blocks = new ArrayList<>();
        // 125 positions in a 5x5x5 cube: i % 5 gives x 4..8, i / 5 % 5 gives y 62..66, i / 25
        // gives z 34..38; for example i = 37 gives (6, 64, 35). The same list is turned back to
        // air in the finally block.
        for (int i = 0; i < 125; i++) blocks.add(new BlockPos(4 + i % 5, 62 + i / 5 % 5, 34 + i / 25));
        try {
            game.onServer(() -> {
                // Suction can only take blocks while destruction is ON; resetToDefaults in the
                // finally block undoes this.
                StarDragonConfig.BLOCK_DESTRUCTION_MODE.set(StarDragonConfig.BlockDestructionMode.ON);
                blocks.forEach(pos -> player.level().setBlock(pos, StarDragonModBlocks.STAR_SKY_BRICKS.get().defaultBlockState(), 3));
                DragonSurvival.setSpecies(player, StarDragonMod.res("star_dragon"));
                player.snapTo(0.5, 64, 0.5);
                player.setYRot(0);
                player.setXRot(0);
            });
            float health = mob.getHealth();
            // beginCast reports whether the cast started; 22 ticks then pass before the launched
            // entity is searched for within 64 blocks.
            assertTrue(game.onServer(() -> DragonSurvival.beginCast(player, StarDragonMod.res("black_hole"))));
            game.tick(22);
            List<BlackHoleEntity> holes = game.onServer(() -> player.level().getEntitiesOfClass(BlackHoleEntity.class, new AABB(player.blockPosition()).inflate(64)));
            assertEquals(1, holes.size(), "launched");
            game.tick(40);
            assertTrue(mob.getHealth() < health, "the mob was pulled in and hurt");
            // The mob started at z 28.5, so z above 29 means it moved further along +z, the way
            // the player faces at yaw 0.
            assertTrue(mob.getZ() > 29, "pulled toward the hole");
            // Suction samples random blocks around the hole: surround it with bricks so that every run finds some.
            BlockPos center = holes.getFirst().blockPosition();
            // Adds every offset of a 25-block cube whose Manhattan distance from the hole's block
            // exceeds 4, leaving a small diamond of air around the centre; these positions join
            // blocks so cleanup also clears them.
            for (int x = -12; x <= 12; x++) for (int y = -12; y <= 12; y++) for (int z = -12; z <= 12; z++) {
                if (Math.abs(x) + Math.abs(y) + Math.abs(z) > 4) blocks.add(center.offset(x, y, z));
            }
            game.onServer(() -> blocks.forEach(pos -> player.level().setBlock(pos, StarDragonModBlocks.STAR_SKY_BRICKS.get().defaultBlockState(), 3)));
            game.tick(4);
            // Any bricked position that has become air counts as a block drawn in.
            assertTrue(blocks.stream().anyMatch(pos -> player.level().getBlockState(pos).isAir()), "blocks drawn in");
            assertFalse(((Collection<?>) renderer("suckedBlocks")).isEmpty(), "suction reached the client renderer");
            List<?> found = search();
            assertTrue(found.size() == 1 && found.getFirst() instanceof BlackHoleEntity, "the renderer's search finds the mod's black hole");

            // About 156 ticks after the cast in all, enough for the hole to reach the end of its
            // life.
            game.tick(90);
            assertTrue(holes.getFirst().isRemoved(), "exploded at the end of its life");
            assertFalse(((Map<?, ?>) renderer("bursts")).isEmpty(), "burst reached the renderer");
            // Runs the renderer's draw code once with a burst present; the test only needs it not
            // to throw.
            game.postGame(new SubmitCustomGeometryEvent(new PoseStack(), new SubmitNodeCollector()));
        } finally {
            ((Map<?, ?>) renderer("bursts")).clear();
            ((Collection<?>) renderer("suckedBlocks")).clear();
            game.onServer(() -> {
                mob.discard();
                blocks.forEach(pos -> player.level().setBlock(pos, Blocks.AIR.defaultBlockState(), 3));
                // Discards every non-player entity within 20 blocks of (0, 64, 33), which covers
                // the hole's path and anything left near it.
                player.level().getEntitiesOfClass(Entity.class, new AABB(new BlockPos(0, 64, 33)).inflate(20), e -> !(e instanceof ServerPlayer)).forEach(Entity::discard);
                GameTestSupport.resetPlayer();
                StarDragonConfig.resetToDefaults(false);
            });
        }
    }
}
