/*
 * Draws a client-side meteor shower described by a SyncMeteorShowerPacket. The constructor turns
 * each impact point into a MeteorInstance with a straight path from sky to impact, a travel time
 * derived from the path length, and a tint from a cycled palette. tick() advances a local counter
 * once per client tick, and syncElapsed() snaps that counter to the server's value when the two
 * drift too far apart. Each frame, submitQuads draws meteors still falling as crossed glowing
 * quads with a trail, and submitStrips draws a sphere that swells and fades at each impact point.
 * Both methods work in camera-relative coordinates and dim colour by fog visibility.
 */
package com.dratalia.stardragon.client.renderer;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.dratalia.stardragon.StarDragonClientConfig;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.client.IrisPipelineCompat;
import com.dratalia.stardragon.network.SyncMeteorShowerPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.joml.Matrix4f;
import org.joml.Vector3fc;

/**
 * Renders meteor shower effects: glowing shapes streaking from sky to ground.
 *
 * <p>Each meteor is drawn as layered star-shaped quads with an additive blend and per-vertex
 * alpha for the fade in, plus a trail behind it. Each meteor takes a warm tint from a fixed
 * palette, cycled by index. After landing, an expanding glow sphere is drawn at the impact point.
 */
@EventBusSubscriber(modid = "star_dragon", value = Dist.CLIENT)
public class MeteorShowerRenderer {

  /**
   * Source packet, kept so that each frame can read the shared fall direction and the total
   * duration.
   */
  private final SyncMeteorShowerPacket data;
  /**
   * Built once in the constructor in packet order, so a meteor's index matches its impact point
   * and picks its palette tint.
   */
  private final List<MeteorInstance> meteors;
  /**
   * Whole ticks since the shower started; the submit methods add the partial tick to it for smooth
   * motion between ticks.
   */
  private int currentTick;

  /**
   * Largest gap between local and server progress that syncElapsed tolerates before it snaps to
   * the server value.
   */
  private static final int MAX_DRIFT_TICKS = 10;
  /**
   * Sets the fade band to at least this fraction of the fog end distance, so meteors fade
   * gradually even when the fog start and end are close together.
   */
  private static final float METEOR_FOG_BAND_RATIO = 0.35F;

  /** Warm color tints for meteors */
  private static final float[][] COLOR_TINTS = {
    {1.0F, 1.0F, 0.5F}, // pale yellow
    {1.0F, 0.85F, 0.3F}, // golden yellow
    {1.0F, 0.7F, 0.2F}, // orange-yellow
    {0.9F, 0.85F, 1.0F}, // cool white-blue
    {1.0F, 0.9F, 0.6F}, // warm white-yellow
    {1.0F, 0.75F, 0.35F}, // golden orange
  };

  // ==================== 渲染管线 ====================

  private static final BlendFunction ADDITIVE_ALPHA =
      new BlendFunction(SourceFactor.SRC_ALPHA, DestFactor.ONE);

  /**
   * Additive blend (source scaled by its alpha, destination kept at full weight) makes overlapping
   * layers brighten rather than hide each other. Culling is off, so the quads show from both sides
   * whatever their winding.
   */
  private static final RenderPipeline METEOR_QUADS_PIPELINE =
      RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
          .withLocation(StarDragonMod.res("pipeline/meteor_shower_quads"))
          .withColorTargetState(new ColorTargetState(ADDITIVE_ALPHA))
          .withCull(false)
          .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS)
          .build();

  /** 落地光球使用的管线（POSITION_COLOR，叠加混合）。 */
  private static final RenderPipeline METEOR_STRIP_PIPELINE =
      RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
          .withLocation(StarDragonMod.res("pipeline/meteor_shower_strip"))
          .withColorTargetState(new ColorTargetState(ADDITIVE_ALPHA))
          .withCull(false)
          .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS)
          .build();

  /**
   * Pairs the quad pipeline with the main render target; submitQuads draws all falling meteors
   * through this type.
   */
  public static final RenderType METEOR_QUADS_TYPE =
      RenderType.create(
          "star_meteor_shower_quads",
          RenderSetup.builder(METEOR_QUADS_PIPELINE)
              .setOutputTarget(OutputTarget.MAIN_TARGET)
              .createRenderSetup());

  /**
   * Drawn by submitStrips for the impact spheres; it has the same blend and vertex format as the
   * quad type.
   */
  public static final RenderType METEOR_STRIP_TYPE =
      RenderType.create(
          "star_meteor_shower_strip",
          RenderSetup.builder(METEOR_STRIP_PIPELINE)
              .setOutputTarget(OutputTarget.MAIN_TARGET)
              .createRenderSetup());

  /**
   * Registers both pipelines through the mod event bus, which this class joins through its
   * EventBusSubscriber annotation, so the render types built on them are known to the renderer.
   */
  @SubscribeEvent
  public static void registerPipelines(RegisterRenderPipelinesEvent event) {
    event.registerPipeline(METEOR_QUADS_PIPELINE);
    event.registerPipeline(METEOR_STRIP_PIPELINE);
    IrisPipelineCompat.assignBasic(METEOR_QUADS_PIPELINE);
    IrisPipelineCompat.assignBasic(METEOR_STRIP_PIPELINE);
  }

  // ==================== 流星数据 ====================

  /** 单颗流星实例 */
  public static class MeteorInstance {
    /**
     * Sky position at the start of the fall; it is only used in the interpolation done by
     * getPosition.
     */
    final Vec3 startPos;
    final Vec3 endPos;
    /**
     * At least 5, as the constructor ensures, so the divisions by travelTicks never divide by
     * zero.
     */
    final int travelTicks;
    /**
     * The tick at which the meteor lands. The fall starts travelTicks earlier, so a delay smaller
     * than the travel time means the meteor is already partway down at tick 0.
     */
    final int delayTicks;
    /**
     * Points at a shared row of COLOR_TINTS, not a private copy.
     */
    final float[] tint; // RGB tint

    MeteorInstance(Vec3 s, Vec3 e, int tt, int dt, float[] t) {
      this.startPos = s;
      this.endPos = e;
      this.travelTicks = tt;
      this.delayTicks = dt;
      this.tint = t;
    }

    /**
     * True during the fall window [delayTicks - travelTicks, delayTicks]. For example, with delay
     * 60 and travel 20 the meteor shows from tick 40 to tick 60 inclusive.
     */
    boolean isActive(float tick) {
      return tick >= delayTicks - travelTicks && tick <= delayTicks;
    }

    /**
     * Linear interpolation from start to end by the fraction of travel time elapsed, clamped so
     * that ticks outside the window pin the result to an endpoint.
     */
    Vec3 getPosition(float tick) {
      float e = tick - (delayTicks - travelTicks);
      float t = Math.clamp(e / travelTicks, 0f, 1f);
      return new Vec3(
          startPos.x + (endPos.x - startPos.x) * t,
          startPos.y + (endPos.y - startPos.y) * t,
          startPos.z + (endPos.z - startPos.z) * t);
    }

    /**
     * Ramps alpha linearly over the first 10% of the fall and holds 1 afterwards. With 20 travel
     * ticks the fade-in lasts 2 ticks, and 1 tick in gives 0.5. Outside the window the result is
     * 0.
     */
    float getAlpha(float tick) {
      float e = tick - (delayTicks - travelTicks);
      float t = e / travelTicks;
      if (t < 0f || t > 1f) return 0f;
      // Quick fade in, then stay bright
      if (t < 0.10f) return t / 0.10f;
      return 1f;
    }

    /**
     * Strictly after delayTicks, so the landing tick itself still counts as falling.
     */
    boolean hasLanded(float tick) {
      return tick > delayTicks;
    }

    /** 自落地起经历的 tick（<0 == 尚未落地） */
    float timeSinceLand(float tick) {
      return tick - delayTicks;
    }
  }

  // ==================== 构造 ====================

  public MeteorShowerRenderer(SyncMeteorShowerPacket data) {
    // The packet stays referenced, and direction() and durationTicks() are read from it after
    // construction.
    this.data = data;
    this.meteors = new ArrayList<>(data.impacts().size());
    // A negative elapsed value is clamped to 0, so the counter never starts before the shower.
    currentTick = Math.max(0, data.elapsedTicks());

    for (int i = 0; i < data.impacts().size(); i++) {
      SyncMeteorShowerPacket.ImpactPoint ip = data.impacts().get(i);
      Vec3 start = new Vec3(ip.sx(), ip.sy(), ip.sz());
      Vec3 end = new Vec3(ip.ix(), ip.iy(), ip.iz());
      // Travel time scales with the straight-line distance between sky point and impact.
      double travelDist = start.distanceTo(end);
      // Travel speed: ~2.5 blocks/tick so meteors are visibly fast
      double speed = 2.5;
      // Rounds down and keeps at least 5 ticks. For example, 100 blocks gives 40 ticks, while 10
      // blocks gives 4, which is raised to 5.
      int travelTicks = Math.max(5, (int) (travelDist / speed));
      // Cycles through the palette by index. With six tints, meteor 7 takes tint 1.
      float[] tint = COLOR_TINTS[i % COLOR_TINTS.length];
      meteors.add(new MeteorInstance(start, end, travelTicks, ip.delayTicks(), tint));
    }
  }

  // ==================== 时间推进 ====================

  /** 每个客户端 tick 推进一次 */
  public void tick() {
    currentTick++;
  }

  /**
   * Adds 30 ticks on top of the packet's duration; callers use this total as the renderer's full
   * lifespan.
   */
  public int getTotalDuration() {
    return data.durationTicks() + 30;
  }

  /** 与服务端进度偏差过大时直接对齐。 */
  public void syncElapsed(int serverElapsed) {
    // Small drift is left alone to avoid visible jumps. With the local counter at 100, a server
    // value of 108 is ignored, while 115 makes the counter jump to 115.
    if (Math.abs(serverElapsed - currentTick) > MAX_DRIFT_TICKS) {
      currentTick = Math.max(0, serverElapsed);
    }
  }

  // ==================== 提交入口 ====================

  /** 一次性提交所有下落中流星的发光四边面与拖尾。 */
  public void submitQuads(SubmitNodeCollector collector, PoseStack poseStack, float partialTick) {
    // Fractional time used for every meteor this frame, so all meteors move in step.
    float tick = currentTick + partialTick;

    Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
    Vec3 cam = camera.position();
    Vector3fc lfv = camera.forwardVector();
    Vector3fc upv = camera.upVector();
    Vec3 look = new Vec3(lfv.x(), lfv.y(), lfv.z());
    Vec3 up = new Vec3(upv.x(), upv.y(), upv.z());
    // Screen-right axis from the camera's forward and up vectors. Streaks built on right and up
    // lie in a plane facing the camera.
    Vec3 right = look.cross(up).normalize();

    // A single direction shared by all meteors. The trail is laid out backwards along it, not
    // along each meteor's own start-to-end line.
    Vec3 dir = data.direction();
    // The lambda iterates this array copy rather than the list.
    MeteorInstance[] snap = meteors.toArray(new MeteorInstance[0]);
    FogData fogData =
        Minecraft.getInstance()
            .gameRenderer
            .getGameRenderState()
            .levelRenderState
            .cameraRenderState
            .fogData;

    collector.submitCustomGeometry(
        poseStack,
        METEOR_QUADS_TYPE,
        (pose, buffer) -> {
          Matrix4f mat = pose.pose();
          for (MeteorInstance m : snap) {
            // Skips meteors outside their fall window, then any whose fade-in alpha would be
            // invisible.
            if (!m.isActive(tick)) continue;
            float a = m.getAlpha(tick);
            if (a <= 0.01f) continue;

            Vec3 p = m.getPosition(tick);
            // Vertices are placed relative to the camera, which keeps the float coordinates small
            // near far-off world positions.
            float cx = (float) (p.x - cam.x);
            float cy = (float) (p.y - cam.y);
            float cz = (float) (p.z - cam.z);
            float fog = meteorFog(cx, cy, cz, fogData);
            // Meteors almost fully hidden by fog are skipped entirely.
            if (fog <= 0.002f) continue;

            float tcR = m.tint[0], tcG = m.tint[1], tcB = m.tint[2];

            StarDragonClientConfig.EffectQuality meteorQuality =
                StarDragonClientConfig.METEOR_QUALITY.get();
            // HIGH gives 5 glow layers, MEDIUM 3 and any other value 1. The per-layer arrays below
            // have 5 entries, so the count must not exceed 5.
            int layers =
                (meteorQuality == StarDragonClientConfig.EffectQuality.HIGH)
                    ? 5
                    : (meteorQuality == StarDragonClientConfig.EffectQuality.MEDIUM ? 3 : 1);
            // Trail segment count by quality: 16, 8 or 4.
            int segs =
                (meteorQuality == StarDragonClientConfig.EffectQuality.HIGH)
                    ? 16
                    : (meteorQuality == StarDragonClientConfig.EffectQuality.MEDIUM ? 8 : 4);

            // ===== 水平光芒 =====
            float[] hLen = {1.5f, 3.0f, 5.0f, 6.5f, 8.0f};
            // Each layer's half-length and half-width; quad spans twice these values, so the outer
            // layer is 16 blocks long.
            float[] hWid = {0.08f, 0.06f, 0.045f, 0.03f, 0.02f};
            // Each outer layer is longer and thinner, with a redder and dimmer colour. Alpha falls
            // from 0.9a at layer 0 to 0.18a at layer 4, and colour channels driven below 0 are
            // clamped in quad.
            for (int i = 0; i < layers; i++) {
              quad(
                  buffer,
                  mat,
                  cx,
                  cy,
                  cz,
                  right,
                  up,
                  hLen[i],
                  hWid[i],
                  tcR - i * 0.08f,
                  tcG - i * 0.12f,
                  tcB - i * 0.2f,
                  a * (0.9f - i * 0.18f),
                  fog);
            }

            // ===== 垂直光芒 =====
            float[] vLen = {0.7f, 1.5f, 2.2f, 3.0f, 3.5f};
            float[] vWid = {0.08f, 0.06f, 0.045f, 0.03f, 0.02f};
            // The same layering as the horizontal streak, with the axes swapped so that length
            // runs along the camera's up vector.
            for (int i = 0; i < layers; i++) {
              quad(
                  buffer,
                  mat,
                  cx,
                  cy,
                  cz,
                  up,
                  right,
                  vLen[i],
                  vWid[i],
                  tcR - i * 0.08f,
                  tcG - i * 0.12f,
                  tcB - i * 0.2f,
                  a * (0.9f - i * 0.18f),
                  fog);
            }

            // ===== 核心 =====
            float[] dd = {0.2f, 0.4f, 0.65f, 0.9f, 1.2f};
            // The core is square, with equal half-extents, growing from 0.2 to 1.2. Its layers
            // start fully opaque (1.0a) and fade less steeply toward blue.
            for (int i = 0; i < layers; i++) {
              quad(
                  buffer,
                  mat,
                  cx,
                  cy,
                  cz,
                  right,
                  up,
                  dd[i],
                  dd[i],
                  tcR - i * 0.05f,
                  tcG - i * 0.1f,
                  tcB - i * 0.25f,
                  a * (1.0f - i * 0.18f),
                  fog);
            }

            // ===== 拖尾：沿运动方向反向排列的细长四边面，越远越淡 =====
            Vec3 along = dir;
            // The trail width runs perpendicular to both the fall direction and the view
            // direction, so the thin quads face the camera as much as they can.
            Vec3 perp = dir.cross(look).normalize();
            float trailLen = 24.0f;
            for (int i = 0; i < segs; i++) {
              // Segment centres sit at even spacing along 24 blocks. With 4 segments they lie at
              // 3, 9, 15 and 21 blocks behind the meteor.
              float d = (i + 0.5f) / segs * trailLen;
              // Alpha falls linearly with distance. With 4 segments, d=3 gives 0.8125a and d=21
              // gives 0.2875a. Because the floor is 0.2a, the skip below only applies when a is
              // under about 0.15.
              float ta = a * (0.2f + (1 - d / trailLen) * 0.7f);
              if (ta < 0.03f) continue;
              // Each segment centre is stepped back from the meteor along dir by d, then made
              // relative to the camera.
              float tx = (float) (p.x - dir.x * d - cam.x);
              float ty = (float) (p.y - dir.y * d - cam.y);
              float tz = (float) (p.z - dir.z * d - cam.z);
              quad(
                  buffer, mat, tx, ty, tz, along, perp, 1.2f, 0.04f, tcR, tcG * .8f, tcB * .4f, ta,
                  fog);
            }
          }
        });
  }

  /** 一次性提交流星落地后在落点扩散的光球。 */
  public void submitStrips(
      SubmitNodeCollector collector, PoseStack poseStack, float partialTick) {
    // Uses the same interpolated time as submitQuads, so a sphere appears in step with its
    // meteor's arrival.
    float tick = currentTick + partialTick;

    Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
    Vec3 cam = camera.position();
    MeteorInstance[] snap = meteors.toArray(new MeteorInstance[0]);
    FogData fogData =
        Minecraft.getInstance()
            .gameRenderer
            .getGameRenderState()
            .levelRenderState
            .cameraRenderState
            .fogData;

    collector.submitCustomGeometry(
        poseStack,
        METEOR_STRIP_TYPE,
        (pose, buffer) -> {
          Matrix4f mat = pose.pose();
          for (MeteorInstance meteor : snap) {
            float sl = meteor.timeSinceLand(tick);
            // A 50-tick window that starts 3 ticks before landing, so the glow begins just as the
            // meteor reaches the ground.
            if (sl < -3f || sl >= 47f) continue; // 落地前 3 tick 至落地后 47 tick

            // The sphere is centred on the impact point, not on the meteor's current position.
            Vec3 lp = meteor.endPos;
            float cx = (float) (lp.x - cam.x);
            float cy = (float) (lp.y - cam.y);
            float cz = (float) (lp.z - cam.z);
            float fog = meteorFog(cx, cy, cz, fogData);
            if (fog <= 0.002f) continue;

            // Maps the window to 0..1; for example, sl = 22 gives life 0.5.
            float life = (sl + 3f) / 50f; // 0 to 1
            // Ease-in-out quadratic, so the radius grows slowly, then fast, then slowly again,
            // from 0.3 to 10.3 blocks. At life 0.25, ease is 0.125 and the radius is 1.55.
            float ease = life < 0.5f ? 2f * life * life : 1f - (float) Math.pow(-2f * life + 2f, 2) / 2f;
            float R = 0.3f + ease * 10.0f;

            // Alpha rises over the first 8% of the window (4 ticks), holds at 1 until halfway,
            // then falls linearly to 0. At life 0.75 it is 0.5.
            float alpha = life < 0.08f ? (life / 0.08f) : (life > 0.5f ? (1f - life) / 0.5f : 1f);
            if (alpha <= 0.005f) continue;

            // Two shells, each given as radius, alpha, red, green and blue: a faint warm outer
            // shell, and a brighter white inner shell 0.5 smaller, never below 0.1.
            float[][] layers = {
              {R, alpha * 0.25f, 255f, 235f, 200f}, 
              {Math.max(0.1f, R - 0.5f), alpha * 0.75f, 255f, 255f, 255f}  
            };

            // Each shell is a UV sphere of 6 stacks by 12 slices, which makes 72 quads per shell.
            int st = 6, slices = 12;
            for (float[] L : layers) {
              float lr = L[0];
              float la = L[1];
              if (la < 0.005f) continue;
              // Packs the colour as ARGB, with alpha from the layer's 0..1 value and the channels
              // given directly in 0..255.
              int col = applyFog((((int) (la * 255f) & 0xff) << 24)
                  | (((int) L[2] & 0xff) << 16)
                  | (((int) L[3] & 0xff) << 8)
                  | ((int) L[4] & 0xff), fog);
              for (int j = 0; j < st; j++) {
                float t1 = (float) Math.PI * j / st;
                float t2 = (float) Math.PI * (j + 1) / st;
                // Polar angle 0 to π runs y from -lr to +lr, with ring radius lr·sin. The first
                // and last stacks therefore meet at a single pole point.
                float y1 = -lr * (float) Math.cos(t1), r1 = lr * (float) Math.sin(t1);
                float y2 = -lr * (float) Math.cos(t2), r2 = lr * (float) Math.sin(t2);
                for (int k = 0; k < slices; k++) {
                  float a1 = 2f * (float) Math.PI * k / slices, a2 = 2f * (float) Math.PI * (k + 1) / slices;
                  float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
                  float c2 = (float) Math.cos(a2), s2 = (float) Math.sin(a2);
                  // The four corners of one stack-and-slice patch, taken in order around the patch
                  // as QUADS mode expects.
                  buffer.addVertex(mat, cx + c1 * r1, cy + y1, cz + s1 * r1).setColor(col);
                  buffer.addVertex(mat, cx + c2 * r1, cy + y1, cz + s2 * r1).setColor(col);
                  buffer.addVertex(mat, cx + c2 * r2, cy + y2, cz + s2 * r2).setColor(col);
                  buffer.addVertex(mat, cx + c1 * r2, cy + y2, cz + s1 * r2).setColor(col);
                }
              }
            }
          }
        });
  }

  // ==================== 工具方法 ====================

  /** 以 cx/cy/cz 为中心，沿 hd/vd 方向提交一个四边面。 */
  private static void quad(
      VertexConsumer vc,
      Matrix4f mat,
      float cx,
      float cy,
      float cz,
      Vec3 hd,
      Vec3 vd,
      float hl,
      float vl,
      float r,
      float g,
      float b,
      float a,
      float fog) {
    // Colour channels are clamped below at 0 because callers subtract per-layer offsets that can
    // go negative. Alpha is not clamped and relies on callers keeping a at or above 0.
    int c =
        applyFog(
            argb(
                (int) (a * 255.0f),
                (int) (Math.max(0f, r) * 255.0f),
                (int) (Math.max(0f, g) * 255.0f),
                (int) (Math.max(0f, b) * 255.0f)),
            fog);
    float hx = (float) hd.x, hy = (float) hd.y, hz = (float) hd.z;
    float vx = (float) vd.x, vy = (float) vd.y, vz = (float) vd.z;
    // Corners lie at centre ± hd·hl ± vd·vl, taken in order around the rectangle, so the quad is
    // 2·hl by 2·vl.
    vc.addVertex(mat, cx - hx * hl - vx * vl, cy - hy * hl - vy * vl, cz - hz * hl - vz * vl)
        .setColor(c);
    vc.addVertex(mat, cx - hx * hl + vx * vl, cy - hy * hl + vy * vl, cz - hz * hl + vz * vl)
        .setColor(c);
    vc.addVertex(mat, cx + hx * hl + vx * vl, cy + hy * hl + vy * vl, cz + hz * hl + vz * vl)
        .setColor(c);
    vc.addVertex(mat, cx + hx * hl - vx * vl, cy + hy * hl - vy * vl, cz + hz * hl - vz * vl)
        .setColor(c);
  }

  /** 按环境雾（球面距离）与渲染距离雾（柱面距离）取较小的可见度。 */
  private static float meteorFog(float dx, float dy, float dz, FogData fog) {
    // Straight-line distance feeds the environmental fog. The render-distance fog uses the larger
    // of the horizontal distance and the vertical offset, which gives cylinder-shaped bounds.
    float spherical = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    float cylindrical = Math.max((float) Math.sqrt(dx * dx + dz * dz), Math.abs(dy));
    return Math.min(
        fogVisibility(spherical, fog.environmentalStart, fog.environmentalEnd),
        fogVisibility(cylindrical, fog.renderDistanceStart, fog.renderDistanceEnd));
  }

  /** 在雾终点前的渐隐带内用 smoothstep 平滑降低可见度。 */
  private static float fogVisibility(float dist, float fogStart, float fogEnd) {
    // A non-increasing or NaN fog range means no fog, so the object stays fully visible.
    if (!(fogEnd > fogStart)) {
      return 1.0F;
    }
    float span = fogEnd - fogStart;
    if (span < 1.0E-4f || !Float.isFinite(span)) {
      return 1.0F;
    }
    // The fade band is the wider of the fog span and 35% of the fog end. With start 100 and end
    // 120 the span is 20 and 0.35·120 is 42, so fading begins at 78, before the fog start.
    float band = Math.max(span, fogEnd * METEOR_FOG_BAND_RATIO);
    if (band < 1.0E-4f || !Float.isFinite(band)) {
      return 1.0F;
    }
    float fadeStart = fogEnd - band;
    if (!(dist > fadeStart)) {
      return 1.0F;
    }
    if (dist >= fogEnd) {
      return 0.0F;
    }
    // The fraction of the band still left before the fog end. In the example above, dist 99 gives
    // t = 21/42 = 0.5, which maps to visibility 0.5.
    float t = (fogEnd - dist) / band;
    if (t >= 1.0F) {
      return 1.0F;
    }
    if (t <= 0.0F) {
      return 0.0F;
    }
    // Smoothstep, which gives a gentle start and end to the fade.
    return t * t * (3.0F - 2.0F * t);
  }

  /** 按雾可见度缩放 ARGB 颜色的 RGB 分量，alpha 保持不变。 */
  private static int applyFog(int argbColor, float fog) {
    // Under additive blending, lower RGB adds less light, so scaling colour alone fades the glow
    // while alpha is left unchanged.
    if (fog >= 1.0F) return argbColor;
    int a = (argbColor >> 24) & 0xff;
    int r = scale255((argbColor >> 16) & 0xff, fog);
    int g = scale255((argbColor >> 8) & 0xff, fog);
    int b = scale255(argbColor & 0xff, fog);
    return (a << 24) | (r << 16) | (g << 8) | b;
  }

  /**
   * Truncates the scaled channel and clamps it to 0..255, so out-of-range fog values cannot spill
   * into the next channel.
   */
  private static int scale255(int c, float fog) {
    int v = (int) (c * fog);
    return v < 0 ? 0 : (v > 255 ? 255 : v);
  }

  /**
   * Masks each argument to 8 bits before shifting, so each value lands in its own byte of the
   * packed colour.
   */
  private static int argb(int a, int r, int g, int b) {
    return ((a & 0xff) << 24)
        | ((r & 0xff) << 16)
        | ((g & 0xff) << 8)
        | (b & 0xff);
  }
}
