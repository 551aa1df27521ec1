/*
 * Casts the star laser, meteor shower, supernova and true gravity field abilities through Dragon
 * Survival as a star dragon, then checks damage, block destruction and the state that reaches the
 * client. becomeStarDragon saves four config values and sets the player at (0.5, 64, 0.5) facing
 * +z without gravity; restore stops the cast, removes spawned entities and placed blocks, resets
 * the player and writes those values back. Client state is read and reset by reflection on private
 * static fields. A static BreakBlockEvent listener cancels breaking at protectedPos, which gives
 * the destruction policy a protected block to respect.
 */
package com.dratalia.stardragon.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.dragonsurvivalteam.dragonsurvival.DragonSurvival;
import com.dratalia.stardragon.GameTestSupport;
import com.dratalia.stardragon.GameTestSupport.TargetMob;
import com.dratalia.stardragon.StarDragonConfig;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.client.MeteorShowerClientHandler;
import com.dratalia.stardragon.client.MultiRingMagicCircleHandler;
import com.dratalia.stardragon.client.renderer.OrbitalLaserRenderer;
import com.dratalia.stardragon.handler.StarLaserMagicHandler;
import com.dratalia.stardragon.init.StarDragonModBlocks;
import com.dratalia.stardragon.network.ScreenShakePacket;
import com.dratalia.stardragon.network.SupernovaClientEffectHandler;
import com.mojang.blaze3d.vertex.PoseStack;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.launch.StandInLauncher;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * J22-J25 and J35: the destructive active abilities and the block destruction policy, cast through the Dragon Survival
 * stand-in from the shipped ability data.
 */
class DestructiveAbilitiesTest {
    final StandInLauncher.Game game = GameTestSupport.game();
    final ServerPlayer player = GameTestSupport.player();
    final List<Entity> spawned = new ArrayList<>();
    final List<BlockPos> placed = new ArrayList<>();
    /**
     * Set once a test casts star_laser, so restore waits long enough for the beam to end before
     * the next test starts.
     */
    private boolean lasting;
    /**
     * Slots hold mode, blocks per tick, ore drops and the star_laser skill setting in that order;
     * restore casts each slot back to its type, so both orders must match.
     */
    private final Object[] config = new Object[4];

    @BeforeEach
    void becomeStarDragon() {
        game.onServer(() -> {
            config[0] = StarDragonConfig.BLOCK_DESTRUCTION_MODE.get();
            config[1] = StarDragonConfig.BLOCK_DESTRUCTION_BLOCKS_PER_TICK.get();
            config[2] = StarDragonConfig.BLOCK_DESTRUCTION_ORE_DROPS.get();
            config[3] = StarDragonConfig.getSkillSetting("star_laser");
            GameTestSupport.starDragon(0);
            player.snapTo(0.5, 64, 0.5);
            player.setYRot(0);
            player.setXRot(0);
            // Without gravity the player stays at eye height above y 64, which the aim angles and
            // distances below rely on.
            player.setNoGravity(true);
        });
    }

    @AfterEach
    void restore() {
        game.onServer(() -> {
            DragonSurvival.stopCast(player);
            spawned.forEach(Entity::discard);
            placed.forEach(pos -> player.level().setBlock(pos, Blocks.AIR.defaultBlockState(), 3));
            GameTestSupport.resetPlayer();
            // Nulled so the static listener stops cancelling breaks in later tests.
            protectedPos = null;
            player.setNoGravity(false);
            player.setXRot(0);
            StarDragonConfig.BLOCK_DESTRUCTION_MODE.set((StarDragonConfig.BlockDestructionMode) config[0]);
            StarDragonConfig.BLOCK_DESTRUCTION_BLOCKS_PER_TICK.set((Integer) config[1]);
            StarDragonConfig.BLOCK_DESTRUCTION_ORE_DROPS.set((Boolean) config[2]);
            StarDragonConfig.setSkillBlockDestruction("star_laser", (StarDragonConfig.BlockDestructionSkillSetting) config[3]);
        });
        // 170 ticks after a laser cast, one tick otherwise, so no ability is still running when
        // the next test begins.
        game.tick(lasting ? 170 : 1); // a beam left without targets ends within its minimum duration
    }

    /**
     * Each mob is recorded so restore can discard it.
     */
    TargetMob spawn(double x, double y, double z) {
        TargetMob mob = game.onServer(() -> GameTestSupport.spawnTarget(x, y, z));
        spawned.add(mob);
        return mob;
    }

    /**
     * Flag 3 updates neighbours and sends the change to clients; each position is recorded so
     * restore turns it back to air.
     */
    void place(BlockPos pos, Block block) {
        game.onServer(() -> player.level().setBlock(pos, block.defaultBlockState(), 3));
        placed.add(pos);
    }

    boolean isAir(BlockPos pos) {
        return game.onServer(() -> player.level().getBlockState(pos).isAir());
    }

    static Object staticField(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void setStaticField(Class<?> owner, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** One frame of the client's level drawing: the draw code of every active effect runs against the stand-in. */
    void drawFrame() {
        game.postGame(new SubmitCustomGeometryEvent(new PoseStack(), new SubmitNodeCollector()));
        game.postGame(new RenderLevelStageEvent.AfterTranslucentParticles(new LevelRenderState(), new PoseStack(), new Matrix4f()));
    }

    boolean cast(String ability) {
        // The |= keeps lasting true for the rest of the test once any laser has been cast.
        lasting |= ability.equals("star_laser");
        return game.onServer(() -> DragonSurvival.beginCast(player, StarDragonMod.res(ability)));
    }

    @Test
    void starLaserChargesThenBeamDamagesAndDigs() throws Exception {
        TargetMob mob = spawn(0.5, 64, 6.5);
        BlockPos inColumn = new BlockPos(0, 70, 6);
        BlockPos outside = new BlockPos(3, 70, 6);
        place(inColumn, StarDragonModBlocks.STAR_SKY_BRICKS.get());
        place(outside, StarDragonModBlocks.STAR_SKY_BRICKS.get());
        float health = mob.getHealth();
        ((Map<?, ?>) staticField(OrbitalLaserRenderer.class, "beams")).clear(); // the client drops faded beams only when drawing

        assertTrue(cast("star_laser"));
        // 71 ticks in, the laser is still charging, so the mob's health must be unchanged.
        game.tick(21 + 50);
        assertEquals(health, mob.getHealth(), "no damage while charging");
        Map<?, ?> circles = (Map<?, ?>) staticField(StarLaserMagicHandler.class, "states");
        assertFalse(circles.isEmpty(), "magic circle reached the client");
        game.tick(15);
        assertTrue(mob.getHealth() < health, "beam hurt the mob");
        assertTrue(OrbitalLaserRenderer.hasActiveBeams(), "beam reached the client");
        drawFrame();
        // inColumn and outside share height and z but differ by 3 in x, so only the first lies in
        // the beam's dig column.
        assertTrue(isAir(inColumn), "beam column dug (default PARTIAL_PROTECTION, nothing protected)");
        assertFalse(isAir(outside), "outside the column kept");
        game.tick(120); // no target left: the beam ends and fades, the circle goes
        assertTrue(circles.isEmpty(), "circle faded out");
    }

    @Test
    void meteorShowerOnTargetedBlockDamagesAndShakes() throws Exception {
        // A 25x25 floor at y 60 spanning x -12..12 and z 8..32, under the mob at (0.5, 61, 20.5),
        // so the look ray meets a block near it.
        for (int x = -12; x <= 12; x++) {
            for (int z = 8; z <= 32; z++) {
                place(new BlockPos(x, 60, z), StarDragonModBlocks.STAR_SKY_BRICKS.get());
            }
        }
        TargetMob mob = spawn(0.5, 61, 20.5);
        float health = mob.getHealth();
        // Pitch is atan2(eyeY - 61, 20) in degrees, aiming 20 blocks ahead down to y 61; with the
        // standing eye at about 65.62 that is atan2(4.62, 20), roughly 13 degrees downward.
        game.onServer(() -> player.setXRot((float) Math.toDegrees(Math.atan2(player.getEyeY() - 61, 20))));
        // Zeroes the client's shake so the later check sees only this cast's shake.
        setStaticField(ScreenShakePacket.class, "currentIntensity", 0f);

        assertTrue(cast("meteor_shower"));
        game.tick(45);
        assertTrue(MeteorShowerClientHandler.isActive(), "shower reached the client");
        game.tick(40);
        drawFrame();
        // At 85 ticks the meteors have not landed; by 145 ticks they have and the mob is hurt.
        assertEquals(health, mob.getHealth(), "meteors still falling");
        game.tick(60);
        assertTrue(mob.getHealth() < health, "meteors hurt the mob in the area");
        assertTrue((float) staticField(ScreenShakePacket.class, "currentIntensity") > 0, "screen shook");
        game.tick(30);
    }

    @Test
    void supernovaChargeAddsRingsAndExplosionScalesWithCharge() throws Exception {
        TargetMob mob = spawn(3.5, 64, 0.5);
        game.onServer(() -> {
            // Adding 980 to the 20 base health gives 1000, so a blast of about 100 damage leaves
            // the mob alive and measurable.
            mob.getAttribute(Attributes.MAX_HEALTH).addTransientModifier(
                    new AttributeModifier(StarDragonMod.res("test_tough"), 980, AttributeModifier.Operation.ADD_VALUE));
            mob.setHealth(1000);
        });
        // Along the x axis from the player: near at 1 block, ore at -1, far at 5 just beyond the
        // blast, with the mob at 3.5.
        BlockPos near = new BlockPos(1, 64, 0);
        BlockPos far = new BlockPos(5, 64, 0);
        place(near, StarDragonModBlocks.STAR_SKY_BRICKS.get());
        place(far, StarDragonModBlocks.STAR_SKY_BRICKS.get());
        BlockPos ore = new BlockPos(-1, 64, 0);
        place(ore, StarDragonModBlocks.STAR_ORE.get());
        setStaticField(SupernovaClientEffectHandler.class, "flashIntensity", 0f);
        game.onServer(() -> StarDragonConfig.BLOCK_DESTRUCTION_MODE.set(StarDragonConfig.BlockDestructionMode.ON));
        // near is guarded, yet the assert below expects it destroyed, because mode ON does not
        // consult the listener.
        protectedPos = near; // ON does not ask the protections
        Map<?, ?> ringCounts = (Map<?, ?>) staticField(MultiRingMagicCircleHandler.class, "counts");

        assertTrue(cast("supernova_explosion"));
        game.tick(5);
        // Ring counts are keyed by the caster's UUID.
        assertEquals(1, ringCounts.get(player.getUUID()), "the charge shows the first ring");
        game.tick(200);
        assertEquals(2, ringCounts.get(player.getUUID()), "a longer charge adds a ring");
        drawFrame();
        float health = mob.getHealth();
        game.onServer(() -> DragonSurvival.stopCast(player));
        game.tick(2);
        // Worked: with t about 205, 200 * 205 / 405 is about 101, inside the 95..110 window.
        float damage = health - mob.getHealth(); // 200 * t / (t + 200) after ~205 ticks of charge
        assertTrue(damage > 95 && damage < 110, "damage scaled by the charge: " + damage);
        assertTrue(isAir(near) && isAir(ore), "blocks in the blast destroyed");
        // Ore drops keep their default here, so no item may appear around the origin after the
        // star ore is destroyed.
        assertTrue(game.onServer(() -> player.level().getEntitiesOfClass(ItemEntity.class, new AABB(-3, 62, -3, 3, 67, 3))).isEmpty(),
                "ore drops are off by default");
        assertFalse(isAir(far), "blocks beyond the blast kept");
        assertTrue((float) staticField(SupernovaClientEffectHandler.class, "flashIntensity") > 0, "flash reached the client");
    }

    @Test
    void trueGravityFieldPullsWhileChannellingAndLaunchesOnCompletion() {
        TargetMob mob = spawn(6.5, 64, 0.5);
        assertTrue(cast("true_gravity_field"));
        game.tick(10);
        assertTrue(mob.distanceTo(player) < 4.5, "pulled into orbit: " + mob.distanceTo(player));
        game.tick(190);
        // The launch mark is a boolean in the mob's persistent data: absent at 200 ticks, set by
        // 202.
        assertFalse(mob.getPersistentData().getBoolean("StarDragon_GravityLaunch").orElse(false), "still held");
        game.tick(2);
        assertTrue(mob.getPersistentData().getBoolean("StarDragon_GravityLaunch").orElse(false), "launched");
        // The player looks along +z at pitch 0, so the throw has z speed over 1 and a small upward
        // part.
        assertTrue(mob.getDeltaMovement().z > 1 && mob.getDeltaMovement().y > 0, "thrown along the look: " + mob.getDeltaMovement());
    }

    /** The position a stand-in protection (a BreakBlockEvent listener, as claim mods add) guards; null: none. */
    static volatile BlockPos protectedPos;

    static {
        // Registered once when the class loads and kept on the global bus for the JVM's life; with
        // protectedPos null, equals is false and nothing is cancelled.
        NeoForge.EVENT_BUS.addListener(BreakBlockEvent.class, e -> {
            if (e.getPos().equals(protectedPos)) e.setCanceled(true);
        });
    }

    /** Fills the star laser's dig column over a mob at (0.5, 64, 6.5): 5 blocks a layer, y 66..85; returns the count. */
    int fillLaserColumn(Block block) {
        int n = 0;
        for (int y = 66; y <= 85; y++) {
            // The centre and its four neighbours in a plus shape around (0, y, 6); 20 layers from
            // y 66 to 85 give 100 blocks.
            for (int[] d : new int[][] {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                place(new BlockPos(d[0], y, 6 + d[1]), block);
                n++;
            }
        }
        return n;
    }

    long dug() {
        // distinct is needed because the ore is placed over (0, 66, 6), already recorded as a
        // brick, so that spot counts once.
        return placed.stream().distinct().filter(this::isAir).count();
    }

    List<ItemEntity> drops() {
        // A box around the column, x -3..4, y 60..90, z 3..10, catching items dropped from any dug
        // block.
        return game.onServer(() -> player.level().getEntitiesOfClass(ItemEntity.class, new AABB(-3, 60, 3, 4, 90, 10)));
    }

    @Test
    void starLaserFollowsTheDestructionPolicy() {
        int filled = fillLaserColumn(StarDragonModBlocks.STAR_SKY_BRICKS.get());
        BlockPos ore = new BlockPos(0, 66, 6);
        place(ore, StarDragonModBlocks.STAR_ORE.get());
        protectedPos = new BlockPos(1, 70, 6);
        spawn(0.5, 64, 6.5);
        game.onServer(() -> {
            StarDragonConfig.BLOCK_DESTRUCTION_MODE.set(StarDragonConfig.BlockDestructionMode.OFF);
            StarDragonConfig.setSkillBlockDestruction("star_laser", StarDragonConfig.BlockDestructionSkillSetting.PARTIAL_PROTECTION);
            StarDragonConfig.BLOCK_DESTRUCTION_BLOCKS_PER_TICK.set(64);
            StarDragonConfig.BLOCK_DESTRUCTION_ORE_DROPS.set(true);
        });
        assertTrue(cast("star_laser"));
        // Ticks one at a time, up to 120, until the first tick that digs anything.
        for (int i = 0; i < 120 && dug() == 0; i++) game.tick(1);
        // The skill override PARTIAL_PROTECTION wins over global OFF, and the first digging tick
        // takes exactly 64 blocks.
        assertEquals(64, dug(), "the override beats global OFF; one tick takes blocksPerTick blocks");
        game.tick(1);
        // 100 filled minus the protected block at (1, 70, 6) gives 99 dug after the second tick.
        assertEquals(filled - 1, dug(), "the rest go next tick, but the protected block");
        assertFalse(isAir(protectedPos));
        // Ore drops are on, but only ores drop, so the single star ore yields the single item; the
        // drop is then recorded for cleanup.
        assertEquals(1, drops().size(), "only the ore dropped");
        spawned.addAll(drops());
        game.tick(120); // the beam ends

        // FTB_FORBID without FTB Chunks falls back to OFF: a new cast destroys nothing.
        game.onServer(() -> {
            // The ore is put back as the block this second cast must leave standing.
            player.level().setBlock(ore, StarDragonModBlocks.STAR_ORE.get().defaultBlockState(), 3);
            StarDragonConfig.BLOCK_DESTRUCTION_MODE.set(StarDragonConfig.BlockDestructionMode.FTB_FORBID);
            // GLOBAL makes the laser follow the global FTB_FORBID mode instead of its own
            // override.
            StarDragonConfig.setSkillBlockDestruction("star_laser", StarDragonConfig.BlockDestructionSkillSetting.GLOBAL);
            DragonSurvival.setSpecies(player, StarDragonMod.res("star_dragon")); // fresh cooldown
        });
        spawn(0.5, 64, 6.5);
        assertTrue(cast("star_laser"));
        game.tick(100);
        assertFalse(isAir(ore), "FTB_FORBID without FTB Chunks destroys nothing");
        game.tick(120);
    }
}
