/*
 * Keeps a list of rotating, glowing ring quads per player and draws them flat under that player's
 * feet. showRingsForPlayer and addRingForPlayer fill the rings and counts maps. The client tick
 * ages each ring and drops faded ones, and the render hook reads the same maps every frame.
 * Fade-in and fade-out are measured in ticks but smoothed with the partial tick. Both maps are
 * wiped on client level unload and on logout.
 */
package com.dratalia.stardragon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.dratalia.stardragon.StarDragonMod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "star_dragon", value = Dist.CLIENT)
public class MultiRingMagicCircleHandler {
	// 专属贴图，放在 textures/particle/ 里
	private static final Identifier TEX_CENTER = StarDragonMod.res("textures/particle/magic_circle_center.png");
	private static final Identifier TEX_RING = StarDragonMod.res("textures/particle/magic_circle_ring.png");

	/**
	 * Per-player ring lists, keyed by the owner's UUID. A list can hold fading old rings and fresh
	 * ones at the same time.
	 */
	private static final Map<UUID, List<RingState>> rings = new HashMap<>();
	/**
	 * Index of the outermost ring per player, so addRingForPlayer knows the next ring's index. It
	 * is removed together with the player's list once that list empties.
	 */
	private static final Map<UUID, Integer> counts = new HashMap<>();
	private static final int FB = 15728880; // 满亮

	/**
	 * scale is the full-size half-width of the quad. cw picks the spin direction and center picks
	 * the centre texture. age counts ticks since creation and fadeAge counts ticks since fading
	 * began. FI is the fade-in length and FO the fade-out length, both in ticks.
	 */
	private static class RingState {
		UUID owner;
		float scale;
		boolean cw, center, fade;
		int fadeAge;
		int age;
		static final int FI = 20, FO = 30;

		RingState(UUID o, float s, boolean c, boolean ce) {
			owner = o;
			scale = s;
			cw = c;
			center = ce;
		}
	}

	public static void showRingsForPlayer(UUID uid, Vec3 pos, int level, float growth) {
		// Old rings are only marked fading, not removed, so they shrink away in the same list
		// while the new set is appended after them.
		removeRings(uid);
		counts.remove(uid);
		// Growth is floored at 0.5 so rings never start smaller than that base.
		float base = Math.max(0.5f, growth);
		List<RingState> list = rings.computeIfAbsent(uid, k -> new ArrayList<>());
		for (int i = 0; i <= level; i++) {
			boolean isCenter = (i == 0);
			// With growth 1.0 and level 2: centre 0.25, ring 1 is 1.4*0.4 = 0.56, ring 2 is
			// 1.96*0.4 = 0.784. Even indices spin clockwise, so neighbouring rings turn opposite
			// ways.
			float sc = isCenter ? (base * 0.25f) : (base * (float) Math.pow(1.4, i) * 0.4f);
			list.add(new RingState(uid, sc, i % 2 == 0, isCenter));
		}
		counts.put(uid, level);
	}

	public static void addRingForPlayer(UUID uid, Vec3 pos, float growth) {
		List<RingState> list = rings.computeIfAbsent(uid, k -> new ArrayList<>());
		// merge returns the incremented index. After showRingsForPlayer with level 2 this gives 3,
		// so the scale is 1.4^3*0.4 ≈ 1.10. With no count stored yet it gives 1.
		int idx = counts.merge(uid, 1, Integer::sum);
		float sc = Math.max(0.5f, growth) * (float) Math.pow(1.4, idx) * 0.4f;
		list.add(new RingState(uid, sc, idx % 2 == 0, false));
	}

	public static void removeRings(UUID uid) {
		List<RingState> l = rings.get(uid);
		if (l != null) for (RingState r : l) {
			r.fade = true;
			r.fadeAge = 0;
		}
	}

	@SubscribeEvent
	public static void onClientTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post e) {
		// Every ring ages each tick. A fading ring is dropped once fadeAge reaches FO (30 ticks).
		// A player whose list becomes empty loses both the list and its count.
		rings.entrySet().removeIf(en -> {
			en.getValue().removeIf(r -> {
				r.age++;
				if (r.fade) {
					r.fadeAge++;
					return r.fadeAge >= RingState.FO;
				}
				return false;
			});
			if (en.getValue().isEmpty()) {
				counts.remove(en.getKey());
				return true;
			}
			return false;
		});
	}

	@SubscribeEvent
	public static void onLevelUnload(net.neoforged.neoforge.event.level.LevelEvent.Unload event) {
		if (!(event.getLevel() instanceof net.minecraft.client.multiplayer.ClientLevel)) return;
		rings.clear();
		counts.clear();
	}

	@SubscribeEvent
	public static void onLoggingOut(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
		rings.clear();
		counts.clear();
	}

	@SubscribeEvent
	public static void onRenderLevel(net.neoforged.neoforge.client.event.RenderLevelStageEvent.AfterTranslucentParticles event) {
		if (rings.isEmpty()) return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null) return;

		// Partial tick lets alpha and scale change smoothly between ticks.
		float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
		Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
		// Spin angle taken from wall-clock milliseconds, one full turn per 10 seconds. For
		// example, 2500 ms into the cycle gives 90 degrees. All rings share this angle, and only
		// cw flips its sign.
		float ba = (System.nanoTime() / 1_000_000L % 10000L) / 10000.0f * 360.0F;

		PoseStack ps = event.getPoseStack();
		MultiBufferSource.BufferSource bs = mc.renderBuffers().bufferSource();
		RenderType rtC = RenderTypes.text(TEX_CENTER);
		RenderType rtR = RenderTypes.text(TEX_RING);

		boolean hc = false, hr = false;

		// Loops over a shallow copy of the map; the inner lists are the live ones.
		for (List<RingState> list : new HashMap<>(rings).values()) {
			if (list == null) continue;
			for (RingState r : list) {
				if (r == null) continue;

				// The ring follows its owner's current position. If the owner is not in the loaded
				// level, the ring is skipped this frame but kept.
				Entity owner = mc.level.getPlayerByUUID(r.owner);
				if (owner == null) continue;
				Vec3 pos = owner.position();

				float a = alpha(r, pt);
				if (a <= 0.01F) continue;
				float sz = scale(r, pt);
				if (sz <= 0.01F) continue;
				float ang = r.cw ? ba : -ba;

				ps.pushPose();
				// Translation is camera-relative, lifted 0.1 so the quad sits just above the
				// ground.
				ps.translate(pos.x - cam.x, (pos.y - cam.y) + 0.1, pos.z - cam.z);
				ps.mulPose(Axis.YP.rotationDegrees(ang));

				PoseStack.Pose pose = ps.last();
				int c = ARGB.color((int) (a * 255), 255, 255, 255);

				if (r.center) hc = true;
				else hr = true;

				com.mojang.blaze3d.vertex.VertexConsumer vc = r.center ? bs.getBuffer(rtC) : bs.getBuffer(rtR);

				vc.addVertex(pose, -sz, 0, -sz).setColor(c).setUv(0, 1).setLight(FB);
				vc.addVertex(pose, sz, 0, -sz).setColor(c).setUv(1, 1).setLight(FB);
				vc.addVertex(pose, sz, 0, sz).setColor(c).setUv(1, 0).setLight(FB);
				vc.addVertex(pose, -sz, 0, sz).setColor(c).setUv(0, 0).setLight(FB);

				// 反面 (双面渲染，不怕绕序剔除)
				vc.addVertex(pose, -sz, 0, -sz).setColor(c).setUv(0, 1).setLight(FB);
				vc.addVertex(pose, -sz, 0, sz).setColor(c).setUv(0, 0).setLight(FB);
				vc.addVertex(pose, sz, 0, sz).setColor(c).setUv(1, 0).setLight(FB);
				vc.addVertex(pose, sz, 0, -sz).setColor(c).setUv(1, 1).setLight(FB);

				ps.popPose();
			}
		}

		// Each render type is flushed only if at least one quad was written to it this frame.
		if (hc) bs.endBatch(rtC);
		if (hr) bs.endBatch(rtR);
	}

	private static float alpha(RingState r, float pt) {
		// Fade-out goes linearly from 1 to 0 over 30 ticks; at fadeAge 15 with pt 0 this gives
		// 0.5. Fade-in goes from 0 to 1 over the first 20 ticks.
		if (r.fade) return Math.max(0, 1 - Math.min(1, (r.fadeAge + pt) / RingState.FO));
		if (r.age < RingState.FI) return Math.min(1, (r.age + pt) / RingState.FI);
		return 1;
	}

	private static float scale(RingState r, float pt) {
		float sc;
		// Fading rings shrink with the same curve as their alpha. New rings grow from 30% to full
		// size; at age 10 this gives 0.3+0.7*0.5 = 0.65 of scale.
		if (r.fade) sc = 1 - Math.min(1, (r.fadeAge + pt) / RingState.FO);
		else if (r.age < RingState.FI) sc = 0.3f + 0.7f * Math.min(1, (r.age + pt) / RingState.FI);
		else sc = 1;
		return r.scale * sc;
	}
}
