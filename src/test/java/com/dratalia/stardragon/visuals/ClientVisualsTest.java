/*
 * Checks that each visual effect sent from the server actually drives client drawing code. Drawing
 * goes through three capturing objects: a PoseStack counting pushes and rotations, a
 * SubmitNodeCollector that runs custom geometry into a vertex-counting buffer, and a GUI extractor
 * counting fills. frame posts the level render events and every HUD layer through them and returns
 * the draw count, and drawsMore compares the counts before and after a step. Other helpers read
 * the starfield layer alone, probe the camera shake angles and read private renderer state by
 * reflection. Everything sent or spawned is undone in finally.
 */
package com.dratalia.stardragon.visuals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.dragonsurvivalteam.dragonsurvival.DragonSurvival;
import com.dratalia.stardragon.GameTestSupport;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.client.CastingStarfieldOverlay;
import com.dratalia.stardragon.client.MeteorTargetRenderer;
import com.dratalia.stardragon.entity.StarlightEntity;
import com.dratalia.stardragon.init.ModEntities;
import com.dratalia.stardragon.init.StarDragonModBlocks;
import com.dratalia.stardragon.network.ConstellationFlashPacket;
import com.dratalia.stardragon.network.LaserBeamPacket;
import com.dratalia.stardragon.network.ScreenShakePacket;
import com.dratalia.stardragon.network.StarLaserMagicPacket;
import com.dratalia.stardragon.network.SyncBlackHoleBlockSuctionPacket;
import com.dratalia.stardragon.network.SyncBlackHoleBurstPacket;
import com.dratalia.stardragon.network.SyncMagicCirclePacket;
import com.dratalia.stardragon.network.SyncMeteorShowerPacket;
import com.dratalia.stardragon.network.SyncMultiRingMagicCirclePacket;
import com.dratalia.stardragon.network.SyncStardustArmorPacket;
import com.dratalia.stardragon.network.SyncSupernovaEffectPacket;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.launch.StandInLauncher;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

/** J49: each visual's payload (or entity, or cast) sent from the server reaches its renderer, whose draw code runs. */
class ClientVisualsTest {
    private final StandInLauncher.Game game = GameTestSupport.game();
    private final Minecraft mc = game.client;
    /**
     * Counts pose pushes, vertices, moving blocks and GUI fills together; frame and starfield
     * reset it.
     */
    private int drawn;
    /**
     * Counts pose rotations; reset just before the starlight model is submitted, so only its
     * rotations count.
     */
    private int turns;
    /**
     * Counts only fills exactly as large as the GUI-scaled window; reset by frame.
     */
    private int fullScreenFills;

    private final PoseStack pose = new PoseStack() {
        @Override
        public void pushPose() {
            // Each pushed pose counts as one draw.
            drawn++;
            super.pushPose();
        }

        @Override
        public void mulPose(org.joml.Quaternionfc rotation) {
            // Each rotation is counted as a model turn.
            turns++;
            super.mulPose(rotation);
        }
    };
    private final SubmitNodeCollector collector = new SubmitNodeCollector() {
        @Override
        public void submitCustomGeometry(PoseStack poseStack, RenderType type, CustomGeometryRenderer renderer) {
            // Runs the renderer immediately into a buffer whose addVertex only counts, so geometry
            // code executes without a real render pass.
            renderer.render(poseStack.last(), new BufferBuilder() {
                @Override
                public VertexConsumer addVertex(float x, float y, float z) {
                    drawn++;
                    return this;
                }
            });
        }

        @Override
        public void submitMovingBlock(PoseStack poseStack, MovingBlockRenderState state) {
            // A moving block counts as one draw.
            drawn++;
        }
    };
    private final GuiGraphicsExtractor gui = new GuiGraphicsExtractor() {
        @Override
        public void fill(int x0, int y0, int x1, int y1, int color) {
            drawn++;
            // A fill counts as full-screen only when its width and height both equal the window's
            // GUI-scaled size.
            if (x1 - x0 == mc.getWindow().getGuiScaledWidth() && y1 - y0 == mc.getWindow().getGuiScaledHeight()) fullScreenFills++;
        }
    };

    /** One frame: the level's geometry and stages, then the HUD layers; returns how much was drawn. */
    private int frame() {
        // Both counters start from zero for this frame.
        drawn = fullScreenFills = 0;
        LevelRenderState level = new LevelRenderState();
        // The camera sits at the player's eyes, so effects near the player are in view.
        level.cameraRenderState.pos = mc.player.getEyePosition();
        // Custom geometry is submitted first, then the three level stages in their render order.
        game.postGame(new SubmitCustomGeometryEvent(pose, collector));
        game.postGame(new RenderLevelStageEvent.AfterParticles(level, pose, new Matrix4f()));
        game.postGame(new RenderLevelStageEvent.AfterTranslucentParticles(level, pose, new Matrix4f()));
        game.postGame(new RenderLevelStageEvent.AfterLevel(level, pose, new Matrix4f()));
        for (RegisterGuiLayersEvent.Layer layer : game.guiLayers.getLayers()) {
            layer.layer().render(gui, new DeltaTracker());
            // Each layer is rendered, then its Post event is posted, so handlers hooked to that
            // event run once per layer.
            game.postGame(new RenderGuiLayerEvent.Post(layer.id(), gui));
        }
        return drawn;
    }

    private void send(CustomPacketPayload payload) {
        game.onServer(() -> PacketDistributor.sendToPlayer(game.serverPlayer, payload));
    }

    /** The frame after the step draws more than the frame before it. */
    private void drawsMore(String visual, Runnable step) throws InterruptedException {
        int before = frame();
        step.run();
        // Two ticks let the packet or entity reach the client.
        game.tick(2);
        Thread.sleep(40); // wall-clock fade-ins (the flash, the magic circles) get past their first frame
        int after = frame();
        assertTrue(after > before, visual + ": " + before + " -> " + after);
    }

    /** What the casting-starfield HUD layer draws this frame. */
    private int starfield() {
        drawn = 0;
        // Only the casting-starfield layer renders, so its draws are measured alone.
        game.guiLayers.getLayers().stream().filter(l -> l.id().equals(CastingStarfieldOverlay.ID))
                .forEach(l -> l.layer().render(gui, new DeltaTracker()));
        return drawn;
    }

    private boolean shakes() throws InterruptedException {
        Thread.sleep(60); // the shake swings away from zero within each 1/8 s
        // Both angles start at 0, so any nonzero result means a shake handler moved the camera.
        ViewportEvent.ComputeCameraAngles angles = game.postGame(new ViewportEvent.ComputeCameraAngles(0f, 0f));
        return angles.getYaw() != 0f || angles.getPitch() != 0f;
    }

    private static Object field(Object owner, String name) throws Exception {
        // A Class owner means a static field on that class, read with a null receiver. Otherwise
        // the field is looked up on the object's own runtime class, where getDeclaredField finds
        // only fields declared directly.
        Field f = (owner instanceof Class<?> c ? c : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class<?> ? null : owner);
    }

    /** On the server: the entity placed 2 blocks from the player, set up, added to the level. */
    private <E extends Entity> E spawn(net.minecraft.world.entity.EntityType<E> type, java.util.function.Consumer<E> setup) {
        return game.onServer(() -> {
            // Created without a spawn reason and placed 2 blocks along x.
            E entity = type.create(game.serverPlayer.level(), null);
            entity.snapTo(game.serverPlayer.getX() + 2, game.serverPlayer.getY(), game.serverPlayer.getZ());
            // Configured before it is added, so the entity enters the level already set up.
            setup.accept(entity);
            game.serverPlayer.level().addFreshEntity(entity);
            return entity;
        });
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void eachVisualReachesItsRendererAndDraws() throws Exception {
        var player = game.serverPlayer;
        // The point where most effects are aimed: 3 blocks along x from the player.
        Vec3 near = player.position().add(3, 0, 0);
        // The block directly under the player, used as the meteor target floor.
        BlockPos floor = BlockPos.containing(player.position().add(0, -1, 0));
        List<Entity> spawned = new java.util.ArrayList<>();
        try {
            // The player becomes a star dragon so the casts and effects below apply to it.
            game.onServer(() -> GameTestSupport.starDragon(0));
            game.tick(1);

            drawsMore("constellation flash", () -> send(new ConstellationFlashPacket(player.getId(), 4)));
            drawsMore("orbital laser", () -> send(LaserBeamPacket.setBeam(near, 40, 100)));
            drawsMore("meteors", () -> send(new SyncMeteorShowerPacket(player.getUUID(), near, 6f, 1, new Vec3(0, -1, 0),
                    List.of(new SyncMeteorShowerPacket.ImpactPoint(near.x, near.y + 60, near.z, near.x, near.y, near.z, 0)), 100, 0f, 0)));
            drawsMore("black hole: blocks drawn in", () -> send(new SyncBlackHoleBlockSuctionPacket(BlockPos.containing(near),
                    Block.getId(StarDragonModBlocks.STAR_SKY_BRICKS.get().defaultBlockState()), player.getId(), 40, 1f)));
            drawsMore("black hole: burst", () -> send(new SyncBlackHoleBurstPacket(near.x, near.y, near.z)));
            drawsMore("stardust rings", () -> send(new SyncStardustArmorPacket(player.getId(), 20, 20, "", "Dev", 0.2f, 4f, 4f, 40, 1f)));
            drawsMore("magic circle", () -> send(new SyncMagicCirclePacket(true, near.x, near.y, near.z, 2f, player.getUUID())));
            drawsMore("multi-ring magic circle", () -> send(new SyncMultiRingMagicCirclePacket(true, near, 3, player.getUUID(), 40f)));
            drawsMore("star laser magic circle", () -> send(new StarLaserMagicPacket(true, near.x, near.y, near.z, 2f, Optional.of(player.getUUID()))));
            drawsMore("gravity domain", () -> {
                spawned.add(spawn(ModEntities.GRAVITY_DOMAIN.get(), d -> d.configure(player.getUUID(), 8f, 400, 1, "", "", "Dev")));
                game.tick(5); // the client looks for domains every 5 ticks
            });

            // The baseline: there is no shake before the packet.
            assertTrue(!shakes(), "no shake before");
            // The trailing 4 is the shake's length in ticks, per the assertion below.
            send(new ScreenShakePacket(1f, 8f, 4));
            assertTrue(shakes(), "screen shake");
            // 250 ms is longer than 4 ticks at 20 ticks a second (200 ms).
            Thread.sleep(250);
            assertTrue(!shakes(), "the shake is over after its 4 ticks");
            drawsMore("supernova flash", () -> send(new SyncSupernovaEffectPacket(20f, near.x, near.y, near.z)));
            // Counted during the last frame of drawsMore: the supernova flash fills the whole
            // screen only once across all layers.
            assertEquals(1, fullScreenFills, "the flash is one fill a frame, not one per HUD layer");
            // The supernova also shakes the screen.
            assertTrue(shakes(), "supernova shake");

            // Casting the meteor shower down at the floor: the target marker sits on it and the casting starfield shows.
            game.onServer(() -> {
                // Pitch 90 looks straight down at the floor block.
                player.setXRot(90);
                // Bedrock under the player gives the meteor target a solid surface to land on.
                player.level().setBlock(floor, Blocks.BEDROCK.defaultBlockState(), 3);
            });
            // Nothing is drawn by the starfield layer before casting.
            assertEquals(0, starfield());
            game.onServer(() -> DragonSurvival.beginCast(player, StarDragonMod.res("meteor_shower")));
            game.tick(2);
            // A full frame is rendered before the starfield and target state are read.
            frame();
            assertTrue(starfield() > 0, "the casting starfield shows");
            Object target = ((Map<?, ?>) field(MeteorTargetRenderer.class, "STATES")).get(player.getUUID());
            // The marker's y is the floor block's top face, floor.getY() + 1, within 1e-6.
            assertEquals(floor.getY() + 1, ((Vec3) field(target, "lastTarget")).y, 1e-6, "the meteor target marker is on the floor");
            game.onServer(() -> DragonSurvival.stopCast(player));

            // The starlight's model: its client copy posed by the registered renderer.
            StarlightEntity starlight = spawn(ModEntities.STELLAR_CELL.get(), s -> s.setOwner(player));
            spawned.add(starlight);
            game.tick(1);
            // The client's copy of the entity, looked up by the same id after one tick.
            Entity copy = mc.level.getEntity(starlight.getId());
            EntityRenderer renderer = game.entityRenderers.get(ModEntities.STELLAR_CELL.get());
            EntityRenderState state = renderer.createRenderState();
            // Render state is extracted at partial tick 0.
            renderer.extractRenderState(copy, state, 0f);
            turns = 0;
            // The model is submitted through the counting pose and collector; any rotation counts
            // as a spin.
            renderer.submit(state, pose, collector, new LevelRenderState().cameraRenderState);
            assertTrue(turns > 0, "the starlight model spins");
        } finally {
            game.onServer(() -> {
                DragonSurvival.stopCast(player);
                player.setXRot(0);
                player.level().setBlock(floor, Blocks.AIR.defaultBlockState(), 3);
                spawned.forEach(Entity::discard);
                // Each circle, the star laser circle and the laser beam are switched off, so their
                // client state does not outlast the test.
                send(new SyncMagicCirclePacket(false, 0, 0, 0, 0f, player.getUUID()));
                send(new SyncMultiRingMagicCirclePacket(false, near, 0, player.getUUID(), 0f));
                send(new StarLaserMagicPacket(false, 0, 0, 0, 0f, Optional.of(player.getUUID())));
                send(LaserBeamPacket.clear(near));
                GameTestSupport.resetPlayer();
            });
            // One tick lets the cleanup reach the client.
            game.tick(1);
        }
    }
}
