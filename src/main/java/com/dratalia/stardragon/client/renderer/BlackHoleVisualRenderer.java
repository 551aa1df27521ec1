/*
 * Draws the client-side black hole effects from static state shared across frames: a list of
 * nearby black hole entities refreshed at most once per five game ticks, a map of burst positions
 * to their age, and a bounded queue of blocks flying toward a black hole. Each time custom
 * geometry is submitted, burst ages advance and their additive spheres or rings are queued, and
 * each queued block is queued as a moving block eased from its source toward its black hole. After
 * the level renders, the main colour target is copied to a snapshot, and one camera-facing quad
 * per black hole is drawn with the lens pipeline sampling that snapshot. When quality is HIGH, a
 * disk pass then draws each visible black hole in its own render pass with its own uniforms.
 * Native and GPU buffers are created lazily and only grow, and the three pipelines must be
 * registered through the pipeline event before any pass uses them.
 */
package com.dratalia.stardragon.client.renderer;

import com.dratalia.stardragon.entity.BlackHoleEntity;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.dratalia.stardragon.StarDragonClientConfig;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.client.IrisPipelineCompat;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryUtil;

/**
 * Client-side black hole visuals: Hawking radiation bursts, blocks being sucked in,
 * a screen-space lensing pass and, in high quality mode, an accretion disk pass.
 */
@EventBusSubscriber(modid = "star_dragon", value = Dist.CLIENT)
public class BlackHoleVisualRenderer {
    /**
     * Half-size in blocks of each lens quad, and the base radius that scales every burst shape.
     */
    private static final float VISUAL_RADIUS = 11.0F;
    /**
     * The player's bounding box is grown by this many blocks on every side when searching for
     * black holes.
     */
    private static final double SEARCH_RANGE = 64.0D;

    /**
     * Result of the last entity search, handed back unchanged until it expires.
     */
    private static List<BlackHoleEntity> cachedBlackHoles = List.of();
    /**
     * Game time at which the cache goes stale; Long.MIN_VALUE forces a search on the next call.
     */
    private static long blackHoleCacheExpiresAt = Long.MIN_VALUE;
    /**
     * Game time of the last search, kept so a clock that jumps backwards can be detected.
     */
    private static long blackHoleCacheGameTime = Long.MIN_VALUE;
    /**
     * With 5, a search at game time 100 is reused for times 100 to 104 and redone at 105.
     */
    private static final long BLACK_HOLE_CACHE_TICKS = 5L;

    // ---- Hawking radiation bursts (manual emissive spheres) -------------------
    private static final Map<Vec3, Integer> bursts = new LinkedHashMap<>();

    // ---- Sucked blocks (moving block visuals) ----------------------------------
    private static final Deque<SuckedBlock> suckedBlocks = new ArrayDeque<>();
    /**
     * Number of age steps a burst lives; its age goes up once per geometry submission, not once
     * per game tick.
     */
    private static final int MAX_BURST = 60;
    /**
     * When the queue is full, the oldest block is dropped to make room for a new one.
     */
    private static final int MAX_SUCKED_BLOCKS = 96;

    /**
     * Position-colour quads with additive blending and culling off, so the insides of burst
     * spheres are drawn too.
     */
    private static final RenderPipeline BH_ADDITIVE_PIPELINE = RenderPipeline
            .builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(StarDragonMod.res("pipeline/bh_additive"))
            .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
            .withCull(false)
            .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS)
            .build();

    /**
     * Wraps the additive pipeline so the burst callback can submit geometry that lands on the main
     * target.
     */
    private static final RenderType BH_ADDITIVE_TYPE = RenderType.create(
            "star_dragon_bh_additive",
            RenderSetup.builder(BH_ADDITIVE_PIPELINE)
                    .setOutputTarget(OutputTarget.MAIN_TARGET)
                    .createRenderSetup()
    );

    /**
     * The lens and disk pipelines both use this shader; on the Java side they differ only in the
     * uniform data and geometry sent to them.
     */
    private static final Identifier LENS_SHADER = StarDragonMod.res("core/black_hole");

    /**
     * Translucent blend with depth test less-or-equal and depth writes off, so the quad is hidden
     * by nearer geometry but hides nothing itself.
     */
    private static final RenderPipeline BH_LENS_PIPELINE = RenderPipeline
            .builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
            .withLocation(StarDragonMod.res("pipeline/bh_lens"))
            .withVertexShader(LENS_SHADER)
            .withFragmentShader(LENS_SHADER)
            .withSampler("Sampler0")
            .withUniform("BlackHoleUniforms", UniformType.UNIFORM_BUFFER)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
            .withCull(false)
            .withVertexFormat(DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS)
            .build();

    /**
     * Same state as the lens pipeline, registered under its own location for the per-hole disk
     * passes.
     */
    private static final RenderPipeline BH_DISK_PIPELINE = RenderPipeline
            .builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
            .withLocation(StarDragonMod.res("pipeline/bh_disk"))
            .withVertexShader(LENS_SHADER)
            .withFragmentShader(LENS_SHADER)
            .withSampler("Sampler0")
            .withUniform("BlackHoleUniforms", UniformType.UNIFORM_BUFFER)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
            .withCull(false)
            .withVertexFormat(DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS)
            .build();

    // std140 layout of BlackHoleUniforms (matches the GLSL block), 96 bytes total
    private static final int BH_UBO_SIZE = 96;

    /**
     * Bytes per POSITION_TEX vertex: three position floats plus two texture floats, five floats of
     * 4 bytes each.
     */
    private static final int POSITION_TEX_STRIDE = 20;
    /**
     * Both constants open every uniform block written here, for the lens and for each disk.
     */
    private static final float EVENT_HORIZON_RATIO = 0.3F;
    private static final float LENS_STRENGTH = 0.04F;
    /**
     * Lower bound on the disk quad's half-size.
     */
    private static final float DISK_HALF_MIN = 12.0F;
    /**
     * Radius that computeDiskHalf scales by perspective when picking the quad size.
     */
    private static final float DISK_OUTER_RADIUS = 9.7F;
    /**
     * Upper bound, reached when the view looks almost along the disk plane.
     */
    private static final float MAX_DISK_HALF = 512.0F;
    /**
     * Minimum half-size as a multiple of the distance to the quad centre.
     */
    private static final float DISK_FOV = 1.5F;
    /**
     * Angle of the disk normal away from world +Y.
     */
    private static final float DISK_TILT = (float) Math.toRadians(16.0D);
    /**
     * Direction around +Y in which the normal leans.
     */
    private static final float DISK_YAW = (float) Math.toRadians(25.0D);
    /**
     * Disk intensity rises by 1/15 per tick of entity age and is capped at 0.6, which is reached
     * at age 9.
     */
    private static final float DISK_FADE_IN_TICKS = 15.0F;
    /**
     * Disk normal and two in-plane axes, filled once by the static block and only read afterwards.
     */
    private static final Vector3f DISK_N = new Vector3f();
    private static final Vector3f DISK_U = new Vector3f();
    private static final Vector3f DISK_V = new Vector3f();

    /**
     * Scratch vectors that each fillDiskUniforms call overwrites with view-space data before
     * serialising them.
     */
    private static final Vector3f V_CENTER = new Vector3f();
    private static final Vector3f V_NORMAL = new Vector3f();
    private static final Vector3f V_U = new Vector3f();
    private static final Vector3f V_V = new Vector3f();
    /**
     * Set by each fillDiskUniforms call just before it is written to the uniform buffer.
     */
    private static float diskTimeSec;
    private static float diskIntensity;

    /**
     * Snapshot of the main colour target that the lens and disk shaders sample; it is resized to
     * match the main target.
     */
    private static TextureTarget lensCopyTarget;
    /**
     * Grows to fit the current number of lens quads and is never shrunk.
     */
    private static GpuBuffer lensVertexBuffer;
    /**
     * Written once at creation, because every value in the lens uniform block is fixed.
     */
    private static GpuBuffer lensUniformBuffer;
    /**
     * Native staging memory for lens vertices, freed only when it is replaced by a larger one.
     */
    private static ByteBuffer lensVertexData;

    // 复用的GPU资源和对象（避免每帧分配）
    private static GpuBuffer diskVertexBuffer;
    /**
     * Holds one hole's disk uniforms at a time and is rewritten before each disk pass.
     */
    private static GpuBuffer diskUniformBuffer;
    private static ByteBuffer diskVertexData;
    /**
     * Native staging memory for one disk uniform block, reused for every hole.
     */
    private static ByteBuffer diskUboData;

    /**
     * Ensures a failing lensing pass is logged once instead of every frame.
     */
    private static boolean lensErrorLogged;

    // Disk basis: normal tilted by DISK_TILT and rotated by DISK_YAW, with two in-plane axes
    static {
        // Spherical form with tilt from +Y, giving a unit vector; with 16° and 25° it is about
        // (0.250, 0.961, 0.117).
        DISK_N.set((float) (Math.sin(DISK_TILT) * Math.cos(DISK_YAW)), (float) Math.cos(DISK_TILT),
                (float) (Math.sin(DISK_TILT) * Math.sin(DISK_YAW)));
        // Up × N equals (Nz, 0, -Nx), a horizontal axis perpendicular to N; normalised here it is
        // about (0.423, 0, -0.906).
        new Vector3f(0.0F, 1.0F, 0.0F).cross(DISK_N, DISK_U).normalize();
        // N and U are orthonormal, so N × U is already unit length and completes the disk basis.
        DISK_N.cross(DISK_U, DISK_V);
    }

    @SubscribeEvent
    public static void registerPipelines(RegisterRenderPipelinesEvent e) {
        // Any pipeline used by a render pass or RenderType here has to be registered in this event
        // first.
        e.registerPipeline(BH_ADDITIVE_PIPELINE);
        e.registerPipeline(BH_LENS_PIPELINE);
        e.registerPipeline(BH_DISK_PIPELINE);
        IrisPipelineCompat.assignBasic(BH_ADDITIVE_PIPELINE);
        IrisPipelineCompat.assignBasic(BH_LENS_PIPELINE);
        IrisPipelineCompat.assignBasic(BH_DISK_PIPELINE);
    }

    public static void triggerBurst(Vec3 pos) {
        // Starts or restarts a burst at age 0; a second trigger at an equal position resets the
        // existing entry instead of adding another.
        bursts.put(pos, 0);
    }

    /**
     * Queues a block to be drawn flying into a black hole. We capture source position,
     * state, source center, and the black hole entity id. The anchor is looked up
     * every frame so blocks follow the black hole as it moves; if it disappears,
     * the block falls back to its original source spot.
     */
    public static void addSuckedBlock(BlockPos blockPos, BlockState state, int bhId, int lifetime, float spin) {
        // Only blocks with a MODEL render shape are queued, so air and other shapes are dropped.
        if (state.isAir() || state.getRenderShape() != RenderShape.MODEL) {
            return;
        }

        // Blocks start from the centre of their source cell.
        Vec3 start = Vec3.atCenterOf(blockPos);
        // Evicting from the head removes the oldest entries, keeping the queue at or below the
        // cap.
        while (suckedBlocks.size() >= MAX_SUCKED_BLOCKS) {
            suckedBlocks.removeFirst();
        }
        // With no level loaded the start time is 0.
        long startTick = Minecraft.getInstance().level == null ? 0 : Minecraft.getInstance().level.getGameTime();
        // The position is stored immutable, and lifetimes under 8 ticks are raised to 8 so the
        // flight is never a single frame.
        suckedBlocks.addLast(new SuckedBlock(blockPos.immutable(), state, start, bhId, startTick, Math.max(8, lifetime), spin));
    }

    // Draw moving-block visuals. Vanilla renderer does the texturing and shading.
    @SubscribeEvent
    public static void onSubmitGeometry(SubmitCustomGeometryEvent event) {
        // Skips the level and camera lookups when nothing is queued.
        if (suckedBlocks.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (!(mc.level instanceof ClientLevel level)) {
            return;
        }
        // Fraction of the current tick, so animation stays smooth between game ticks.
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        Vec3 camPos = mc.gameRenderer.getMainCamera().position();
        var ps = event.getPoseStack();
        var collector = event.getSubmitNodeCollector();

        var it = suckedBlocks.iterator();
        while (it.hasNext()) {
            SuckedBlock sb = it.next();
            // Age in ticks including the fraction; started at 100, now at 105 with partial tick
            // 0.5, t is 5.5.
            float t = (level.getGameTime() - sb.startTick) + pt;
            // Expired blocks leave the queue here, so the queue also empties when nothing new is
            // added.
            if (t > sb.lifetime) {
                it.remove();
                continue;
            }

            // Looked up every frame, so a moving black hole drags the block's path along with it.
            Vec3 target = sb.getTarget(level);
            // ease out quad
            float p = Math.min(1F, t / sb.lifetime);
            float eased = 1F - (1F - p) * (1F - p);
            Vec3 cur = sb.start.lerp(target, eased);

            // Shrinks linearly from full size to 0.35 at the end of the lifetime.
            float scale = 1F - 0.65F * p;
            // Spin is in degrees per tick; the X axis turns at 60% of the Y rate.
            float spin = sb.spin * t;

            // The cell containing the current point supplies biome and lighting, so shading
            // follows the block in flight.
            BlockPos renderPos = BlockPos.containing(cur);
            MovingBlockRenderState state = new MovingBlockRenderState();
            // Seeding from the source position keeps the block's model variant steady while it
            // moves.
            state.randomSeedPos = sb.sourcePos;
            state.blockPos = renderPos;
            state.blockState = sb.state;
            state.biome = level.getBiome(renderPos);
            state.cardinalLighting = level.cardinalLighting();
            state.lightEngine = level.getLightEngine();

            // Order matters: move to the camera-relative point, rotate and scale about it, then
            // shift by half a block so the unit model is centred on that point.
            ps.pushPose();
            ps.translate(cur.x - camPos.x, cur.y - camPos.y, cur.z - camPos.z);
            ps.mulPose(Axis.YP.rotationDegrees(spin));
            ps.mulPose(Axis.XP.rotationDegrees(spin * 0.6F));
            ps.scale(scale, scale, scale);
            ps.translate(-0.5D, -0.5D, -0.5D);
            collector.submitMovingBlock(ps, state);
            ps.popPose();
        }
    }

    /**
     * Hawking radiation spheres (manual ADDITIVE).
     */
    @SubscribeEvent
    public static void onRenderGeometry(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level and player there is nothing to age or draw.
        if (mc.level == null || mc.player == null) return;

        // Ages advance before drawing; an entry whose new age passes MAX_BURST is removed and not
        // drawn.
        Iterator<Map.Entry<Vec3, Integer>> it = bursts.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Vec3, Integer> ent = it.next();
            int tick = ent.getValue() + 1;
            if (tick > MAX_BURST) {
                it.remove();
                continue;
            }
            ent.setValue(tick);
        }

        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 cp = cam.position();
        Vector3f forward = new Vector3f(cam.forwardVector());
        Vector3f up = new Vector3f(cam.upVector());
        Vector3f right = new Vector3f();
        // Right is forward × up, so the burst quads built from right and up face the camera.
        forward.cross(up, right);
        right.normalize();

        PoseStack ps = event.getPoseStack();

        // Passed to the burst shapes as their base size.
        float half = VISUAL_RADIUS;
        float rx = right.x(), ry = right.y(), rz = right.z();
        float ux = up.x(), uy = up.y(), uz = up.z();

        SubmitNodeCollector collector = event.getSubmitNodeCollector();

        if (!bursts.isEmpty()) {
            // The callback gets its own copy, so later age changes and removals in bursts do not
            // alter the geometry already submitted.
            final Map<Vec3, Integer> burstCopy = new LinkedHashMap<>(bursts);
            collector.submitCustomGeometry(ps, BH_ADDITIVE_TYPE, (pose, buffer) -> {
                // Burst positions are made camera-relative before this pose matrix is applied.
                Matrix4f mat = pose.pose();
                for (Map.Entry<Vec3, Integer> ent : burstCopy.entrySet()) {
                    renderHawkingBurst(buffer, mat, ent.getKey(), ent.getValue(), cp, half, rx, ry, rz, ux, uy, uz);
                }
            });
        }
    }

    // ---- Screen-space lensing -------------------------------------------------

    @SubscribeEvent
    public static void onAfterLevel(RenderLevelStageEvent.AfterLevel event) {
        // Any error from the pass is caught here so it cannot escape the render event.
        try {
            renderLensing(event);
        } catch (Throwable t) {
            if (!lensErrorLogged) {
                lensErrorLogged = true;
                StarDragonMod.LOGGER.error("[StarDragon] Black hole lensing pass failed", t);
            }
        }
    }

    /**
     * Returns the cached list while it is fresh, otherwise searches a box around the player and
     * caches the result.
     */
    private static List<BlackHoleEntity> blackHolesNear(Minecraft mc) {
        if (mc.level == null || mc.player == null) return List.of();

        long now = mc.level.getGameTime();
        // Game time lower than at the last search means the clock jumped back, so the expiry is
        // reset and a search is forced.
        if (now < blackHoleCacheGameTime) blackHoleCacheExpiresAt = Long.MIN_VALUE;
        if (now < blackHoleCacheExpiresAt) return cachedBlackHoles;

        // The result is held as-is until the next refresh, so entities that leave or arrive in the
        // meantime show up up to five ticks late.
        cachedBlackHoles = mc.level.getEntitiesOfClass(BlackHoleEntity.class,
                mc.player.getBoundingBox().inflate(SEARCH_RANGE));
        blackHoleCacheGameTime = now;
        blackHoleCacheExpiresAt = now + BLACK_HOLE_CACHE_TICKS;
        return cachedBlackHoles;
    }

    /**
     * Resets to the empty, expired state so the next call searches again.
     */
    private static void clearBlackHoleCache() {
        cachedBlackHoles = List.of();
        blackHoleCacheExpiresAt = Long.MIN_VALUE;
        blackHoleCacheGameTime = Long.MIN_VALUE;
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Only a client level unload drops the cache, since the cache holds that level's entities.
        if (event.getLevel() instanceof ClientLevel) clearBlackHoleCache();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Drops cached entities when leaving the server.
        clearBlackHoleCache();
    }

    /**
     * 透镜通道：把当前渲染好的世界颜色缓冲拷到副本 RT 上，
     * 再用 BH_LENS_PIPELINE 把每个 BH 周围一块矩形区域"反扭曲"地重采样回主 RT。
     */
    private static void renderLensing(RenderLevelStageEvent.AfterLevel event) {
        // Also runs renderDiskPass at the end, which reuses the snapshot and the list of black
        // holes.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 cp = cam.position();

        var list = blackHolesNear(mc);
        if (list.isEmpty()) return;

        RenderTarget mainRT = mc.getMainRenderTarget();
        GpuTexture mainColorTex = mainRT.getColorTexture();
        // Without a colour texture and view there is nothing to copy or draw into.
        if (mainColorTex == null || mainRT.getColorTextureView() == null) return;

        // The snapshot has to match the main target exactly, because the copy below covers its
        // full width and height.
        if (lensCopyTarget == null) {
            lensCopyTarget = new TextureTarget("star_dragon Black Hole Lens Copy", mainRT.width, mainRT.height, false);
        } else if (lensCopyTarget.width != mainRT.width || lensCopyTarget.height != mainRT.height) {
            lensCopyTarget.resize(mainRT.width, mainRT.height);
        }

        Vector3f forward = new Vector3f(cam.forwardVector());
        Vector3f up = new Vector3f(cam.upVector());
        Vector3f right = new Vector3f();
        forward.cross(up, right);
        right.normalize();
        float half = VISUAL_RADIUS;
        // Axes are scaled once here, so each corner is centre ± right ± up.
        float rx = right.x() * half, ry = right.y() * half, rz = right.z() * half;
        float ux = up.x() * half, uy = up.y() * half, uz = up.z() * half;

        int quadCount = list.size();
        // Four vertices per hole at 20 bytes each; three holes need 240 bytes.
        long vertexSize = (long) quadCount * 4 * POSITION_TEX_STRIDE;
        // Native memory is only replaced when too small; the old block is freed before the new one
        // is allocated.
        if (lensVertexData == null || lensVertexData.capacity() < vertexSize) {
            if (lensVertexData != null) MemoryUtil.memFree(lensVertexData);
            lensVertexData = MemoryUtil.memAlloc((int) vertexSize);
        }
        // clear resets position and limit so writing starts at the front, and flip later marks how
        // much was written.
        ByteBuffer verts = lensVertexData.clear();
        for (BlackHoleEntity e : list) {
            Vec3 wp = e.getPosition(pt);
            float dx = (float) (wp.x - cp.x);
            float dy = (float) (wp.y - cp.y);
            float dz = (float) (wp.z - cp.z);
            // Corners go bottom-left, top-left, top-right, bottom-right, with texture coordinates
            // from 0 to 1 across the quad.
            putVertex(verts, dx - rx - ux, dy - ry - uy, dz - rz - uz, 0.0F, 0.0F);
            putVertex(verts, dx - rx + ux, dy - ry + uy, dz - rz + uz, 0.0F, 1.0F);
            putVertex(verts, dx + rx + ux, dy + ry + uy, dz + rz + uz, 1.0F, 1.0F);
            putVertex(verts, dx + rx - ux, dy + ry - uy, dz + rz - uz, 1.0F, 0.0F);
        }
        verts.flip();

        // Reallocated only when the data no longer fits; a larger existing buffer is kept and only
        // its front slice is written.
        if (lensVertexBuffer == null || lensVertexBuffer.size() < vertexSize) {
            if (lensVertexBuffer != null) lensVertexBuffer.close();
            lensVertexBuffer = RenderSystem.getDevice().createBuffer(
                    () -> "star_dragon Black Hole Lens Vertices",
                    GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST, vertexSize);
        }
        // The centre and disk basis are zero and the final int is 0 for the lens, unlike the disk
        // blocks, which set it to 1.
        if (lensUniformBuffer == null) {
            lensUniformBuffer = RenderSystem.getDevice().createBuffer(
                    () -> "star_dragon Black Hole Lens Uniforms",
                    GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, BH_UBO_SIZE);
            ByteBuffer ubo = MemoryUtil.memCalloc(BH_UBO_SIZE);
            Std140Builder.intoBuffer(ubo)
                    .putFloat(EVENT_HORIZON_RATIO).putFloat(LENS_STRENGTH)
                    .putVec3(0.0F, 0.0F, 0.0F)
                    .putVec3(0.0F, 0.0F, 0.0F).putVec3(0.0F, 0.0F, 0.0F).putVec3(0.0F, 0.0F, 0.0F)
                    .putFloat(0.0F).putFloat(0.0F)
                    .putInt(0)
                    .get();
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(lensUniformBuffer.slice(), ubo);
            // The staging memory can be freed right away because its contents were already handed
            // to the encoder.
            MemoryUtil.memFree(ubo);
        }

        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // 把主 RT 快照拷贝到副本 RT
        encoder.copyTextureToTexture(mainColorTex, lensCopyTarget.getColorTexture(), 0, 0, 0, 0, 0, mainRT.width, mainRT.height);
        encoder.writeToBuffer(lensVertexBuffer.slice(0, vertexSize), verts);

        var modelView = event.getModelViewMatrix();
        // Six indices per quad, two triangles each, taken from the shared sequential quad index
        // buffer.
        int indexCount = quadCount * 6;

        // Draws into the main colour and depth views; the empty optionals mean neither is cleared.
        try (RenderPass pass = encoder.createRenderPass(
                () -> "star_dragon Black Hole Lens",
                mainRT.getColorTextureView(), OptionalInt.empty(),
                mainRT.getDepthTextureView(), OptionalDouble.empty()
        )) {
            pass.setPipeline(BH_LENS_PIPELINE);
            RenderSystem.bindDefaultUniforms(pass);
            // Only the model-view matrix changes the transform; colour is white, the offset is
            // zero and the texture matrix is identity.
            pass.setUniform("DynamicTransforms", RenderSystem.getDynamicUniforms().writeTransform(modelView, new Vector4f(1, 1, 1, 1), new Vector3f(), new Matrix4f()));
            pass.setUniform("BlackHoleUniforms", lensUniformBuffer.slice());
            // Clamp-to-edge sampling keeps offsets near the screen border from wrapping to the
            // other side.
            pass.bindTexture("Sampler0", lensCopyTarget.getColorTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            pass.setVertexBuffer(0, lensVertexBuffer);

            RenderSystem.AutoStorageIndexBuffer sequentialIndices = RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
            pass.setIndexBuffer(sequentialIndices.getBuffer(indexCount), sequentialIndices.type());
            pass.drawIndexed(0, 0, indexCount, 1);
        }

        // ---- Disk pass (High quality only) ----
        renderDiskPass(encoder, event, list, pt, cp, mainRT);
    }

    private static void putVertex(ByteBuffer buf, float x, float y, float z, float u, float v) {
        buf.putFloat(x).putFloat(y).putFloat(z).putFloat(u).putFloat(v);
    }

    private static void renderDiskPass(CommandEncoder encoder, RenderLevelStageEvent.AfterLevel event,
                                        List<BlackHoleEntity> allList, float pt, Vec3 cp,
                                        RenderTarget mainRT) {
        // Returns right away unless the quality setting is HIGH.
        if (StarDragonClientConfig.BLACK_HOLE_QUALITY.get() != StarDragonClientConfig.EffectQuality.HIGH) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        Camera cam = mc.gameRenderer.getMainCamera();
        Vector3f forward = new Vector3f(cam.forwardVector());
        Vector3f up = new Vector3f(cam.upVector());
        Vector3f right = new Vector3f();
        forward.cross(up, right);
        right.normalize();
        float rx = right.x(), ry = right.y(), rz = right.z();
        float ux = up.x(), uy = up.y(), uz = up.z();

        // 第一步：收集视图可见的球体
        List<BlackHoleEntity> visible = new ArrayList<>();
        // Sized for every hole, because which ones are in front of the camera is not known until
        // the loop has run.
        long vertexSize = (long) allList.size() * 4 * POSITION_TEX_STRIDE;
        if (diskVertexData == null || diskVertexData.capacity() < vertexSize) {
            if (diskVertexData != null) MemoryUtil.memFree(diskVertexData);
            diskVertexData = MemoryUtil.memAlloc((int) vertexSize);
        }
        ByteBuffer verts = diskVertexData.clear();
        for (BlackHoleEntity e : allList) {
            Vec3 wp = e.getPosition(pt);
            float dx = (float) (wp.x - cp.x);
            float dy = (float) (wp.y - cp.y);
            float dz = (float) (wp.z - cp.z);

            // 相机前向向量 f = cross(up, right)，depth 为球心在其上的投影
            float fx = uy * rz - uz * ry;
            float fy = uz * rx - ux * rz;
            float fz = ux * ry - uy * rx;
            float depth = dx * fx + dy * fy + dz * fz;
            // Holes at or behind the camera plane are skipped and get no quad.
            if (depth <= 0.01F) continue;

            // 可见球：收集数据并填充顶点缓冲区
            float cx = depth * fx, cy = depth * fy, cz = depth * fz;
            visible.add(e);

            // Gets a size from how far away that axis point is and how edge-on the disk plane
            // appears from there.
            float dHalf = computeDiskHalf(cx, cy, cz);
            putVertex(verts, cx - rx * dHalf - ux * dHalf, cy - ry * dHalf - uy * dHalf, cz - rz * dHalf - uz * dHalf, 0f, 0f);
            putVertex(verts, cx - rx * dHalf + ux * dHalf, cy - ry * dHalf + uy * dHalf, cz - rz * dHalf + uz * dHalf, 0f, 1f);
            putVertex(verts, cx + rx * dHalf + ux * dHalf, cy + ry * dHalf + uy * dHalf, cz + rz * dHalf + uz * dHalf, 1f, 1f);
            putVertex(verts, cx + rx * dHalf - ux * dHalf, cy + ry * dHalf - uy * dHalf, cz + rz * dHalf - uz * dHalf, 1f, 0f);
        }
        verts.flip();

        // Exits after filling the staging memory if every hole was skipped.
        if (visible.isEmpty()) return;

        // Only the visible holes' quads were written, so this is the number of bytes uploaded.
        long actualVertexSize = (long) visible.size() * 4 * POSITION_TEX_STRIDE;
        if (diskVertexBuffer == null || diskVertexBuffer.size() < actualVertexSize) {
            if (diskVertexBuffer != null) diskVertexBuffer.close();
            diskVertexBuffer = RenderSystem.getDevice().createBuffer(
                    () -> "star_dragon Black Hole Disk Vertices",
                    GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST, actualVertexSize);
        }
        if (diskUniformBuffer == null) {
            diskUniformBuffer = RenderSystem.getDevice().createBuffer(
                    () -> "star_dragon Black Hole Disk Uniforms",
                    GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, BH_UBO_SIZE);
        }
        if (diskUboData == null) {
            diskUboData = MemoryUtil.memCalloc(BH_UBO_SIZE);
        }

        // Quad i in the buffer belongs to visible.get(i), which the draw loop depends on.
        encoder.writeToBuffer(diskVertexBuffer.slice(0, actualVertexSize), verts);
        var modelView = event.getModelViewMatrix();
        float gameTime = (float) mc.level.getGameTime();

        // 第二步：只为可见的球体执行渲染通道
        for (int i = 0; i < visible.size(); i++) {
            BlackHoleEntity e = visible.get(i);
            Vec3 wp = e.getPosition(pt);

            ByteBuffer ubo = diskUboData.clear();
            fillDiskUniforms(ubo, e, wp, cp, modelView, pt, gameTime);
            encoder.writeToBuffer(diskUniformBuffer.slice(), ubo);

            try (RenderPass pass = encoder.createRenderPass(
                    () -> "star_dragon Black Hole Accretion Disk",
                    mainRT.getColorTextureView(), OptionalInt.empty(),
                    mainRT.getDepthTextureView(), OptionalDouble.empty()
            )) {
                pass.setPipeline(BH_DISK_PIPELINE);
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("DynamicTransforms", RenderSystem.getDynamicUniforms().writeTransform(modelView, new Vector4f(1, 1, 1, 1), new Vector3f(), new Matrix4f()));
                pass.setUniform("BlackHoleUniforms", diskUniformBuffer.slice());
                // Samples the snapshot taken before the lens pass, so the lens output is not part
                // of what the disk shader reads.
                pass.bindTexture("Sampler0", lensCopyTarget.getColorTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
                pass.setVertexBuffer(0, diskVertexBuffer);

                RenderSystem.AutoStorageIndexBuffer sequentialIndices = RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
                pass.setIndexBuffer(sequentialIndices.getBuffer(6), sequentialIndices.type());
                // A base vertex of i * 4 picks quad i from the shared vertex buffer, drawn with
                // the same six indices.
                pass.drawIndexed(i * 4, 0, 6, 1);
            }
        }
    }

    /**
     * Example at offset (0, 0, 20): dist 20, planeDist about 2.33, perspectiveScale about 8.58, so
     * the result is max(30, 83.2) = 83.2, inside [12, 512].
     */
    private static float computeDiskHalf(float dx, float dy, float dz) {
        float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        float planeDist = Math.abs(DISK_N.x() * dx + DISK_N.y() * dy + DISK_N.z() * dz);
        // Flooring the plane distance at 0.25 caps perspectiveScale and prevents dividing by zero
        // when the view lies in the disk plane.
        float near = Math.max(planeDist, 0.25F);
        float perspectiveScale = dist / near;
        float dHalf = Math.max(dist * DISK_FOV, DISK_OUTER_RADIUS * perspectiveScale);
        dHalf = Math.max(dHalf, DISK_HALF_MIN);
        return Math.min(dHalf, MAX_DISK_HALF);
    }

    private static void fillDiskUniforms(ByteBuffer ubo, BlackHoleEntity e, Vec3 wp, Vec3 cp,
                                          Matrix4fc modelView, float pt, float gameTime) {
        // The camera-relative centre is moved into view space, matching the space of the three
        // basis vectors.
        V_CENTER.set((float) (wp.x - cp.x), (float) (wp.y - cp.y), (float) (wp.z - cp.z));
        modelView.transformPosition(V_CENTER);
        modelView.transformDirection(DISK_N, V_NORMAL);
        modelView.transformDirection(DISK_U, V_U);
        modelView.transformDirection(DISK_V, V_V);

        // Game ticks become seconds at 20 ticks per second, including the partial tick.
        diskTimeSec = (gameTime + pt) / 20.0F;
        // Ramps with the entity's age; at tickCount 3 with partial tick 0 it is 0.2, and from age
        // 9 on it stays at 0.6.
        diskIntensity = StarDragonClientConfig.BLACK_HOLE_QUALITY.get() == StarDragonClientConfig.EffectQuality.HIGH
                ? Math.min(0.6F, (e.tickCount + pt) / DISK_FADE_IN_TICKS) : 0.0F;
        int enableDisk = 1;

        // The field order matches the lens block, so both passes can read the same uniform layout.
        Std140Builder.intoBuffer(ubo)
                .putFloat(EVENT_HORIZON_RATIO).putFloat(LENS_STRENGTH)
                .putVec3(V_CENTER)
                .putVec3(V_NORMAL).putVec3(V_U).putVec3(V_V)
                .putFloat(diskTimeSec).putFloat(diskIntensity)
                .putInt(enableDisk)
                .get();
    }

    // ---- Hawking burst sphere geometry (manual ADDITIVE pipeline) -------------

    private static void renderHawkingBurst(VertexConsumer vc, Matrix4f mat, Vec3 pos, int tick,
                                            Vec3 cp,
                                            float half, float rx, float ry, float rz,
                                            float ux, float uy, float uz) {
        // Burst age as a fraction of its lifetime, from above 0 up to 1.
        float progress = (float) tick / MAX_BURST;
        float cx = (float) (pos.x - cp.x);
        float cy = (float) (pos.y - cp.y);
        float cz = (float) (pos.z - cp.z);

        // Burst timeline:
        // 0-33%: collapse (material compressing to singularity)
        // 33-67%: photon burst (bright flash, sphere explodes outward)
        // 67-100%: expanding luminous ring

        if (progress < 0.33f) {
            // Phase 1: Collapse — bright spike at center
            float collapse = 1.0f - (progress / 0.33f);
            // The radius shrinks from 0.3 × half (3.3) down to a floor of 5% of that, so the core
            // never vanishes; at progress 0.165 it is 1.65.
            float r = half * 0.3f * Math.max(collapse, 0.05f);
            float bright = 0.5f + (1.0f - collapse) * 0.5f;
            renderSphere(vc, mat, cx, cy, cz, r, 10, 20, 255, (int) (220 * bright), (int) (180 * bright),
                    (int) (150 * collapse + 180 * (1 - collapse)));
        } else if (progress < 0.67f) {
            // Phase 2: Explosion — expanding bright sphere
            float fp = (progress - 0.33f) / 0.34f;
            float flash = (float) Math.sin(fp * Math.PI);
            // Grows from 1.65 to 14.85 at the peak, then shrinks back as the flash fades.
            float r = half * 0.15f + flash * half * 1.2f;
            renderSphere(vc, mat, cx, cy, cz, r, 10, 20, 255, 255, (int) (220 + 35 * flash),
                    (int) (200 * flash + 50 * (1 - flash)));
            // Inner hot core
            renderSphere(vc, mat, cx, cy, cz, r * 0.4f, 8, 16, 255, 255, 255, (int) (255 * flash));
        } else {
            // Phase 3: Expanding ring
            float rp = (progress - 0.67f) / 0.33f;
            // The ring widens from 5.5 to 44 while its half-width narrows from 1.65 to 0 and alpha
            // drops from 200.
            float ringR = half * 0.5f + rp * half * 3.5f;
            float ringW = half * 0.15f * (1.0f - rp);
            float alpha = (1.0f - rp);
            int a = (int)(alpha * 200);
            // Render ring as flat annulus quads
            float inR = ringR - ringW;
            float outR = ringR + ringW;
            // Each of the 64 segments is one quad spanning the outer and inner radius.
            int segs = 64;
            for (int i = 0; i < segs; i++) {
                double a1 = 2 * Math.PI * i / segs;
                double a2 = 2 * Math.PI * (i + 1) / segs;
                float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
                float c2 = (float) Math.cos(a2), s2 = (float) Math.sin(a2);
                // Ring on XZ plane, transparent outer edge fading to the inner edge
                float x1, z1, x2, z2;
                // Outer vertices get alpha 0 and inner vertices alpha a, so the colour fades
                // across the ring's width.
                x1 = cx + c1 * outR; z1 = cz + s1 * outR; vc.addVertex(mat, x1, cy, z1).setColor(argb(0, 150, 180, 255));
                x2 = cx + c2 * outR; z2 = cz + s2 * outR; vc.addVertex(mat, x2, cy, z2).setColor(argb(0, 150, 180, 255));
                x2 = cx + c2 * inR; z2 = cz + s2 * inR; vc.addVertex(mat, x2, cy, z2).setColor(argb(a, 200, 220, 255));
                x1 = cx + c1 * inR; z1 = cz + s1 * inR; vc.addVertex(mat, x1, cy, z1).setColor(argb(a, 200, 220, 255));
            }
        }
    }

    /**
     * Latitude bands run from the top pole (phi 0) to the bottom (phi π), with one quad per band
     * and segment; 10 by 20 gives 800 vertices.
     */
    private static void renderSphere(VertexConsumer vc, Matrix4f mat,
                                      float cx, float cy, float cz,
                                      float r, int rings, int segs,
                                      int cr, int cg, int cb, int alpha) {
        for (int j = 0; j < rings; j++) {
            float phi0 = (float) Math.PI * j / rings;
            float phi1 = (float) Math.PI * (j + 1) / rings;
            // Height and band radius come from cos and sin of phi, so at the poles the band radius
            // is 0 and the quads collapse to triangles.
            float y0 = (float) Math.cos(phi0) * r;
            float r0 = (float) Math.sin(phi0) * r;
            float y1 = (float) Math.cos(phi1) * r;
            float r1 = (float) Math.sin(phi1) * r;
            for (int i = 0; i < segs; i++) {
                double a0 = 2 * Math.PI * i / segs;
                double a1 = 2 * Math.PI * (i + 1) / segs;
                float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
                float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
                int col = argb(alpha, cr, cg, cb);
                vc.addVertex(mat, cx + c0 * r0, cy + y0, cz + s0 * r0).setColor(col);
                vc.addVertex(mat, cx + c1 * r0, cy + y0, cz + s1 * r0).setColor(col);
                vc.addVertex(mat, cx + c1 * r1, cy + y1, cz + s1 * r1).setColor(col);
                vc.addVertex(mat, cx + c0 * r1, cy + y1, cz + s0 * r1).setColor(col);
            }
        }
    }

    private static int argb(int a, int r, int g, int b) {
        // Each channel is masked to 8 bits, so an out-of-range value wraps, for example 256
        // becomes 0, instead of spilling into the next channel.
        return ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    /**
     * One queued flight; every field is fixed at creation, and only the target is worked out again
     * each frame.
     */
    private static class SuckedBlock {
        final BlockPos sourcePos;
        final BlockState state;
        final Vec3 start;
        final int bhId;
        final long startTick;
        final int lifetime;
        final float spin;

        SuckedBlock(BlockPos sourcePos, BlockState state, Vec3 start, int bhId, long startTick, int lifetime, float spin) {
            this.sourcePos = sourcePos;
            this.state = state;
            this.start = start;
            this.bhId = bhId;
            this.startTick = startTick;
            this.lifetime = lifetime;
            this.spin = spin;
        }

        Vec3 getTarget(ClientLevel level) {
            Entity e = level.getEntity(bhId);
            // Aims half a block above the entity's position; if the entity is gone, the target is
            // the start, so the block drifts back toward its source.
            return e != null ? e.position().add(0D, 0.5D, 0D) : start;
        }
    }
}
