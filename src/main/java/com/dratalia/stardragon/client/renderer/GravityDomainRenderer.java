/*
 * Draws every domain returned by GravityDomainTracker as additive, camera-relative quad geometry
 * on the client. registerPipelines makes the custom pipeline known, and onSubmitGeometry then
 * submits one batch per frame that walks the domain list through renderDomain. For each domain,
 * renderDomain computes an age-based fade and a tessellation level, then emits two sphere shells,
 * an equatorial ring and seeded star billboards through the shared QUADS buffer. Every helper
 * writes exactly four vertices per quad, which is what the QUADS vertex mode of the render type
 * expects.
 */
package com.dratalia.stardragon.client.renderer;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.dratalia.stardragon.StarDragonClientConfig;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.client.GravityDomainTracker;
import com.dratalia.stardragon.client.IrisPipelineCompat;
import com.dratalia.stardragon.entity.GravityDomainEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * 反引力领域渲染：两层球壳 + 赤道光环 + 球壳上的星点。
 *
 * 外层深紫大球、内层亮紫小球与一圈赤道光环叠加，并带入场淡入与退场淡出，避免生成/消散时的硬边；
 * 星点按领域 UUID 种子撒在球壳附近、绕竖轴自转并闪烁，每隔几颗为一颗十字星，其余为单点。
 */
@EventBusSubscriber(modid = "star_dragon", value = Dist.CLIENT)
public class GravityDomainRenderer {

	/**
	 * Vertical lift applied to the domain centre; the stars reuse the same lifted cy, so they stay
	 * aligned with the shells.
	 */
	private static final float SPHERE_Y_OFFSET = 0.06F;
	/** 入场/退场渐隐 tick 数，使球壳淡入目标半径、结束时淡出。 */
	private static final int FADE_IN = 10;
	/**
	 * Length of the fade-out window, counted back from the lifetime. For example, with lifetime
	 * 200 and age 190, fade = (200 - 190) / 15 ≈ 0.67.
	 */
	private static final int FADE_OUT = 15;
	private static final float TAU = (float) (Math.PI * 2.0D);

	// 球壳两层叠加：外层深紫 + 内层亮紫，再以一圈赤道光环包边。
	private static final float OUTER_SCALE = 1.0F;
	/**
	 * Colour channels here are 0–255 values that argb packs together with an alpha derived from
	 * these float alphas.
	 */
	private static final float OUTER_ALPHA = 0.42F;
	private static final int OUTER_R = 0x10;
	private static final int OUTER_G = 0x0A;
	private static final int OUTER_B = 0x38;
	private static final float INNER_SCALE = 0.62F;
	private static final float INNER_ALPHA = 0.30F;
	private static final int INNER_R = 0x28;
	private static final int INNER_G = 0x1A;
	private static final int INNER_B = 0x70;
	private static final float RIM_ALPHA = 0.42F;
	/** 光环半厚度（相对半径）。 */
	private static final float RIM_THICKNESS = 0.018F;

	/** 星点按球面积自适应铺满球壳：约 0.08/格² ≈ 每 12.5 格² 一颗，随半径变大、密度基本恒定。 */
	private static final float STARS_PER_BLOCK_SQUARED = 0.08F;
	/**
	 * Floor and ceiling for the adaptive star count. With radius 8 on LOW, the area is ≈ 804.2,
	 * which gives 804.2 × 0.08 × 0.25 ≈ 16, so the count is raised to 20.
	 */
	private static final int MIN_STARS = 20;
	private static final int MAX_STARS = 900;
	/** 每 N 颗一个十字星（其余单点）。 */
	private static final int CROSS_EVERY = 6;
	/** 星点大小缩放系数。 */
	private static final float STAR_SIZE_SCALE = 0.7F;
	/** 每 tick 的自转速度（弧度）。 */
	private static final float STAR_SPIN_SPEED = 0.003F;
	/**
	 * 反引力领域专用管线：基于 DEBUG_FILLED 片段，加法 lightning 混合，深度测试但不写深度，不剔除背面。
	 */
	private static final RenderPipeline DOMAIN_PIPELINE = RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
			.withLocation(StarDragonMod.res("pipeline/gravity_domain"))
			.withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
			.withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false)).withCull(false)
			.withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS).build();
	/**
	 * The shells, the ring and the stars all go through this one render type, so each helper must
	 * emit whole quads of four POSITION_COLOR vertices.
	 */
	private static final RenderType DOMAIN_TYPE = RenderType.create("star_dragon_gravity_domain",
			RenderSetup.builder(DOMAIN_PIPELINE).setOutputTarget(OutputTarget.MAIN_TARGET).createRenderSetup());

	/**
	 * The pipeline must be registered here before DOMAIN_TYPE can draw with it; it is also passed
	 * to the compat helper's assignBasic.
	 */
	@SubscribeEvent
	public static void registerPipelines(RegisterRenderPipelinesEvent event) {
		event.registerPipeline(DOMAIN_PIPELINE);
		IrisPipelineCompat.assignBasic(DOMAIN_PIPELINE);
	}

	/**
	 * Reads the camera once per frame and shares its position and axes with every domain in the
	 * list.
	 */
	@SubscribeEvent
	public static void onSubmitGeometry(SubmitCustomGeometryEvent event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null) return;
		List<GravityDomainEntity> domains = GravityDomainTracker.domains();
		if (domains.isEmpty()) return; // 无领域时不需提交

		PoseStack ps = event.getPoseStack();
		Vec3 cam = mc.gameRenderer.getMainCamera().position();
		// The camera vectors are copied into new Vector3f objects so that the cross product below
		// writes only into local copies.
		Vector3f forward = new Vector3f(mc.gameRenderer.getMainCamera().forwardVector());
		Vector3f up = new Vector3f(mc.gameRenderer.getMainCamera().upVector());
		Vector3f right = new Vector3f();
		// right = forward × up, written into right while forward stays unchanged; billboards later
		// span right and up.
		forward.cross(up, right);
		right.normalize();

		SubmitNodeCollector collector = event.getSubmitNodeCollector();
		// Detail follows the gravity domain quality setting, read once per frame outside the
		// geometry callback.
		StarDragonClientConfig.EffectQuality quality = StarDragonClientConfig.GRAVITY_DOMAIN_QUALITY.get();
		// All domains are emitted inside a single geometry callback, using the pose matrix that
		// the collector supplies.
		collector.submitCustomGeometry(ps, DOMAIN_TYPE, (pose, buffer) -> {
			Matrix4f mat = pose.pose();
			for (GravityDomainEntity domain : domains) {
				renderDomain(domain, mat, buffer, cam, forward, up, right, quality);
			}
		});
	}

	/**
	 * Each early return skips only this domain. A radius of 0.1 or less, a non-positive lifetime,
	 * or a fade near zero emits no vertices.
	 */
	private static void renderDomain(GravityDomainEntity domain, Matrix4f mat, VertexConsumer buffer,
									 Vec3 cam, Vector3f forward, Vector3f up, Vector3f right,
									 StarDragonClientConfig.EffectQuality q) {
		float radius = domain.getRadius();
		if (radius <= 0.1F) return;

		float fullRadius = radius; // 星点密度按目标半径，避免生成期用逐渐变大的半径下采过少
		int age = domain.getAgeTicks();
		int lifetime = domain.getLifetimeTicks();
		if (lifetime <= 0) return;

		// 入场/退场渐隐：球壳从隐形淡入目标尺寸，结束时淡出，避免硬边突兀。star 层随之同透明度渐隐。
		float fade = 1.0F;
		if (age < FADE_IN) {
			fade = age / (float) FADE_IN;
			// Example: at age 5, fade = 0.5 and the scale becomes 0.4 + 0.3 = 0.7, so a 10-block
			// radius draws at 7.
			radius *= 0.4F + 0.6F * fade; // 由 40% 涨到 100%，与透明度一起"长出来"
		} else if (age > lifetime - FADE_OUT) {
			fade = (lifetime - age) / (float) FADE_OUT;
		}
		if (fade <= 0.01F) return;

		int segments;
		int stacks;
		switch (q) {
			case MEDIUM -> {
				segments = 32;
				stacks = 7;
			}
			case LOW -> {
				segments = 20;
				stacks = 5;
			}
			// Every quality value other than MEDIUM and LOW, HIGH included, gets the densest mesh.
			default -> {
				segments = 48;
				stacks = 10;
			}
		}

		// Positions are made camera-relative so the floats stay small near the viewer; x and z
		// carry no offset.
		float cx = (float) (domain.getX() - cam.x);
		float cy = (float) (domain.getY() - cam.y) + SPHERE_Y_OFFSET;
		float cz = (float) (domain.getZ() - cam.z);

		// 两层球壳叠加（外大深紫 / 内小亮紫）；整体乘 fade 实现渐隐。
		drawSphere(buffer, mat, cx, cy, cz, radius * OUTER_SCALE, stacks, segments, OUTER_ALPHA * fade, OUTER_R, OUTER_G, OUTER_B);
		drawSphere(buffer, mat, cx, cy, cz, radius * INNER_SCALE, stacks, segments, INNER_ALPHA * fade, INNER_R, INNER_G, INNER_B);
		// 赤道亮光环，跨球壳半径两侧，与球壳同样随 fade 渐隐。
		float rimHalf = Math.max(0.02F, radius * RIM_THICKNESS);
		float outerR = radius + rimHalf;
		float innerR = radius - rimHalf;
		drawRing(buffer, mat, cx, cy, cz, innerR, outerR, segments, 0.0F, RIM_ALPHA * fade);

		// The count uses the unshrunk radius so it does not change during fade-in, while the star
		// positions use the current radius.
		int starCount = scaledStarCount(fullRadius, q);
		drawStars(domain, buffer, mat, cam, forward, up, right, age, radius, cy, fade, starCount);
	}

	/** 按球表面积自适应星点数：按画质缩放并夹在 [MIN_STARS, MAX_STARS]。 */
	private static int scaledStarCount(float radius, StarDragonClientConfig.EffectQuality quality) {
		double area = 4.0D * Math.PI * radius * radius;
		float qualityFactor = switch (quality) {
			case LOW -> 0.25F;
			case MEDIUM -> 0.55F;
			default -> 1.0F;
		};
		int count = (int) Math.round(area * STARS_PER_BLOCK_SQUARED * qualityFactor);
		return Math.clamp(count, MIN_STARS, MAX_STARS);
	}

	/** 球面四边形网格：纬向 stacks、经向 segments。越靠近两极透明度越低。 */
	private static void drawSphere(VertexConsumer buffer, Matrix4f mat, float cx, float cy, float cz,
								   float radius, int stacks, int segments, float alpha, int cr, int cg, int cb) {
		// j = 0 starts at the lower pole because y = -r·cos(t). The pole rows have r = 0, so two
		// of their four vertices coincide.
		if (radius <= 0.05F || alpha <= 0.005F) return;
		for (int j = 0; j < stacks; j++) {
			float t1 = (float) Math.PI * j / stacks;
			float t2 = (float) Math.PI * (j + 1) / stacks;
			float y1 = -radius * (float) Math.cos(t1);
			float r1 = radius * (float) Math.sin(t1);
			float y2 = -radius * (float) Math.cos(t2);
			float r2 = radius * (float) Math.sin(t2);
			// Alpha dims toward the poles. With OUTER_ALPHA 0.42 at full fade, the equator gets
			// 107 and a pole gets 0.42 × 0.45 × 255 ≈ 48.
			int a1 = (int) (alpha * (1.0F - 0.55F * (float) Math.abs(Math.cos(t1))) * 255.0F);
			int a2 = (int) (alpha * (1.0F - 0.55F * (float) Math.abs(Math.cos(t2))) * 255.0F);
			int c1 = argb(a1, cr, cg, cb);
			int c2 = argb(a2, cr, cg, cb);
			for (int k = 0; k < segments; k++) {
				float a0 = TAU * k / segments;
				float a0n = TAU * (k + 1) / segments;
				float cA0 = (float) Math.cos(a0), sA0 = (float) Math.sin(a0);
				float cA1 = (float) Math.cos(a0n), sA1 = (float) Math.sin(a0n);
				buffer.addVertex(mat, cx + cA0 * r1, cy + y1, cz + sA0 * r1).setColor(c1);
				buffer.addVertex(mat, cx + cA1 * r1, cy + y1, cz + sA1 * r1).setColor(c1);
				buffer.addVertex(mat, cx + cA1 * r2, cy + y2, cz + sA1 * r2).setColor(c2);
				buffer.addVertex(mat, cx + cA0 * r2, cy + y2, cz + sA0 * r2).setColor(c2);
			}
		}
	}

	/** 水平光环带（内外半径之间），rotation 为起始角。 */
	private static void drawRing(VertexConsumer buffer, Matrix4f mat, float cx, float cy, float cz,
								 float radiusIn, float radiusOut, int segments, float rotation, float alpha) {
		// The ring is a flat annulus in the horizontal plane at cy. renderDomain always passes
		// rotation 0.
		if (radiusOut <= radiusIn || alpha <= 0.01F) return;
		int color = argb((int) (alpha * 255.0F), 0x96, 0xA8, 0xFF);
		for (int i = 0; i < segments; i++) {
			double a0 = rotation + i * Math.PI * 2.0D / segments;
			double a0n = rotation + (i + 1) * Math.PI * 2.0D / segments;
			float cA0 = (float) Math.cos(a0), sA0 = (float) Math.sin(a0);
			float cA1 = (float) Math.cos(a0n), sA1 = (float) Math.sin(a0n);
			buffer.addVertex(mat, cx + cA0 * radiusIn, cy, cz + sA0 * radiusIn).setColor(color);
			buffer.addVertex(mat, cx + cA1 * radiusIn, cy, cz + sA1 * radiusIn).setColor(color);
			buffer.addVertex(mat, cx + cA1 * radiusOut, cy, cz + sA1 * radiusOut).setColor(color);
			buffer.addVertex(mat, cx + cA0 * radiusOut, cy, cz + sA0 * radiusOut).setColor(color);
		}
	}

	/** 星点：按种子撒在球壳附近，绕竖轴自转并闪烁；每 CROSS_EVERY 颗一个十字星，其余为单点。 */
	private static void drawStars(GravityDomainEntity domain, VertexConsumer buffer, Matrix4f mat,
								  Vec3 cam, Vector3f forward, Vector3f up, Vector3f right,
								  int age, float radius, float cy, float fade, int starCount) {
		// The seed depends only on the UUID, so each domain gets the same star layout in every
		// frame.
		long seed = domain.getUUID().getMostSignificantBits() ^ domain.getUUID().getLeastSignificantBits();
		float cx = (float) (domain.getX() - cam.x);
		float czc = (float) (domain.getZ() - cam.z);
		// 星点参数由 UUID 种子哈希得出，同一领域每帧位置稳定。
		for (int i = 0; i < starCount; i++) {
			// Indices i·7+1..3 keep the three hash inputs of each star distinct from those of
			// other stars.
			float r1 = hash01(seed, i * 7L + 1);
			float r2 = hash01(seed, i * 7L + 2);
			float r3 = hash01(seed, i * 7L + 3);
			float phi = r1 * TAU; // 经度，固定排布
			// A uniform height in [-1, 1] combined with rr = √(1 − yy²) spreads the stars evenly
			// over the sphere's area instead of bunching them at the poles.
			float yy = r2 * 2.0F - 1.0F;
			float rr = (float) Math.sqrt(Math.max(0.0F, 1.0F - yy * yy));
			// Stars sit between 86% and 100% of the radius, inside the outer shell.
			float orbit = radius * (0.86F + r3 * 0.14F);
			// 绕竖轴随时间自转
			double ang = phi + (age * STAR_SPIN_SPEED);
			float sx = cx + orbit * rr * (float) Math.cos(ang);
			float sy = cy + orbit * yy;
			float sz = czc + orbit * rr * (float) Math.sin(ang);

			// 闪烁：每颗随机相位。
			float tw = 0.5F + 0.5F * (float) Math.sin(age * 0.12F + (r1 * TAU + r3 * (float) Math.PI));
			// tw lies in [0, 1], so baseAlpha stays in [0.45, 1]. The skip below therefore fires
			// only once fade drops under roughly 0.044.
			float baseAlpha = 0.45F + 0.55F * tw;
			float alpha = baseAlpha * fade; // 随球壳淡入/淡出，尾端无硬切
			// 跳过几乎透明的星，减少 quads 数。
			if (alpha <= 0.02F) continue;
			// 超过 220 格的星点剔除。
			float distance = (float) Math.sqrt(cam.distanceToSqr(sx + cam.x, sy + cam.y, sz + cam.z));
			if (distance > 220.0F) continue;

			// 按距离缩放星点大小，远处放大保可见、近处缩小，夹在 [0.35, 2.4]。
			float sizeScale = Math.clamp(distance / 24.0F, 0.35F, 2.4F);
			// This reuses r2, which also set the height: stars with yy < -0.1, roughly the lower
			// part of the sphere, come out cool.
			boolean cool = r2 < 0.45F; // 冷白星，其余暖白星
			int cr = 0xFF;
			int cg = 0xFF;
			int cb = cool ? 0xFF : 0xE8;

			// Stars 0, 6, 12 and so on become crosses; with 64 stars that makes 11 crosses.
			if (i % CROSS_EVERY == 0) {
				// 十字星：两条正交的细长条。
				float half = 0.0805F * sizeScale * (1.0F + tw * 0.3F);
				float thin = 0.0182F * sizeScale;
				int c = argb((int) (alpha * 255.0F), cr, cg, cb);
				addBillboardQuad(buffer, mat, right, up, sx, sy, sz, half, thin, c); // 水平细长条
				// The second bar swaps the half-width and half-height, giving a bar perpendicular
				// to the first.
				addBillboardQuad(buffer, mat, right, up, sx, sy, sz, thin, half, c); // 竖直细长条
			} else {
				// 单点星：小正方形。
				float w = 0.0392F * sizeScale * (0.7F + tw * 0.6F);
				int c = argb((int) (alpha * 255.0F), cr, cg, cb);
				addBillboardQuad(buffer, mat, right, up, sx, sy, sz, w, w, c);
			}
		}
	}

	/** 在由相机 right/up 构成的平面上画一个半宽 halfW、半高 halfH 的朝向相机的四边形。 */
	private static void addBillboardQuad(VertexConsumer buffer, Matrix4f mat, Vector3f right, Vector3f up,
										 float cx, float cy, float cz, float halfW, float halfH, int color) {
		// The quad lies in the camera's right/up plane, so it stays parallel to the screen
		// wherever the star is. Because culling is off, the corner winding does not matter.
		float rx = right.x * halfW, ry = right.y * halfW, rz = right.z * halfW;
		float ux = up.x * halfH, uy = up.y * halfH, uz = up.z * halfH;
		buffer.addVertex(mat, cx - rx - ux, cy - ry - uy, cz - rz - uz).setColor(color);
		buffer.addVertex(mat, cx + rx - ux, cy + ry - uy, cz + rz - uz).setColor(color);
		buffer.addVertex(mat, cx + rx + ux, cy + ry + uy, cz + rz + uz).setColor(color);
		buffer.addVertex(mat, cx - rx + ux, cy - ry + uy, cz - rz + uz).setColor(color);
	}

	/**
	 * Mixes seed and value through multiplies and shifts, then keeps the top 53 bits and scales
	 * them into [0, 1).
	 */
	private static float hash01(long seed, long value) {
		long h = seed * 6364136223846793005L + value * 1442695040888963407L;
		h ^= h >>> 33;
		h *= -49064778989728563L;
		h ^= h >>> 33;
		h *= -4265267296055464877L;
		h ^= h >>> 33;
		return (float) ((h >>> 11) * (1.0D / (1L << 53)));
	}

	private static int argb(int a, int r, int g, int b) {
		// Each channel is masked to 8 bits, so an out-of-range channel wraps instead of spilling
		// into the neighbouring channel. For example, an alpha of 256 packs as 0.
		return ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
	}
}
