/*
 * Draws a spinning textured circle on the ground under players while the local dragon player casts
 * an ability that carries the time effect, with a fade-in and a fade-out. Each client tick,
 * onClientTick inspects the ability being cast, calls activateEffect or deactivateEffect for the
 * local player's UUID, and then ages every circle through ageStates. onRenderLevel draws each
 * stored circle at its owner's current position. The static states map, keyed by player UUID, is
 * shared by all these methods. A circle leaves the map only after its fade-out finishes, when the
 * level unloads, or when the config mode is OFF; casting and timeout give the local circle a short
 * grace period before it fades.
 */
package com.dratalia.stardragon.client;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.ActionContainer;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.targeting.AbilityTargeting;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.dratalia.stardragon.StarDragonConfig;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.effect.TimeEffect;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "star_dragon", value = Dist.CLIENT)
public class MagicCircleHandler {

    private static final Identifier TIME_ID = StarDragonMod.res("time");
    private static final Identifier TEXTURE = StarDragonMod.res("textures/particle/time_magic_circle.png");

    /**
     * Per-circle record: size is the full radius in blocks, age counts ticks since creation and
     * drives the fade-in, and fadeAge counts ticks since the fade began. Once fade is set it is
     * never cleared, so a new cast replaces the record instead of reviving it.
     */
    private static class State {
        UUID owner;
        float size;
        boolean fade;
        int fadeAge;
        int age;
        final static int FADE_IN_TICKS = 20;
        final static int FADE_OUT_TICKS = 40;
        State(UUID owner, float size) { this.owner = owner; this.size = size; }
    }

    private static final Map<UUID, State> states = new HashMap<>();
    private static boolean casting;
    /**
     * Ticks left before the local circle starts fading once the cast stops matching; it is reset
     * to 10 on every matching tick.
     */
    private static int timeout;

    public static void activateEffect(Vec3 pos, float scale, UUID uid) {
        if (StarDragonConfig.TIME_ABILITY_MODE.get() == StarDragonConfig.TimeAbilityMode.OFF) return;
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        var ex = states.get(uid);
        // A live circle only has its size updated and keeps its age, so the fade-in does not
        // restart. A fading or missing circle is replaced by a new State with age 0; for example,
        // scale 2.0 gives a radius of 3.0.
        if (ex != null && !ex.fade) { ex.size = 1.5f * scale; return; }
        states.put(uid, new State(uid, 1.5f * scale));
    }

    /**
     * Only starts the fade; the entry stays in the map until ageStates removes it after
     * FADE_OUT_TICKS ticks.
     */
    public static void deactivateEffect(UUID uid) {
        var s = states.get(uid);
        if (s != null && !s.fade) { s.fade = true; s.fadeAge = 0; }
    }

    public static void deactivateAllEffects() {
        for (var s : states.values()) {
            if (!s.fade) { s.fade = true; s.fadeAge = 0; }
        }
        casting = false;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        if (StarDragonConfig.TIME_ABILITY_MODE.get() == StarDragonConfig.TimeAbilityMode.OFF) {
            // Clearing right after marking the circles as fading drops them at once, so in OFF
            // mode there is no fade-out animation.
            if (!states.isEmpty()) { deactivateAllEffects(); states.clear(); }
            casting = false;
            return;
        }
        UUID uid = mc.player.getUUID();
        if (!DragonStateProvider.isDragon(mc.player)) {
            // If the player stops being a dragon while casting, the circle fades at once instead
            // of waiting for the timeout.
            if (casting) { deactivateEffect(uid); casting = false; }
            ageStates();
            return;
        }
        MagicData magicData = MagicData.getData(mc.player);
        DragonAbilityInstance ability = magicData.getCurrentlyCasting();
        boolean show = false;
        // show becomes true only when the cast ability is applying effects and one of its actions
        // has an entity effect that is registered under the time id and is also a TimeEffect.
        if (ability != null && ability.isApplyingEffects()) {
            for (ActionContainer action : ability.value().actions()) {
                if (action.effect().target().right().isPresent()) {
                    // The cast assumes that any right-side target is EntityTargeting; the break
                    // leaves only this inner loop.
                    for (AbilityEntityEffect effect : ((AbilityTargeting.EntityTargeting) action.effect().target().right().get()).effects()) {
                        if (TIME_ID.equals(AbilityEntityEffect.REGISTRY.getKey(effect.entityCodec())) && effect instanceof TimeEffect) {
                            show = true; break;
                        }
                    }
                }
            }
        }
        if (show) {
            timeout = 10;
            Vec3 pos = mc.player.position().add(0, 0.1, 0);
            float growthScale = 1f;
            DragonStateHandler handler = DragonStateProvider.getData(mc.player);
            if (handler != null) {
                // Growth is clamped to at least 0.5, so the radius never drops below 0.75 blocks;
                // for example, growth 0.3 becomes 0.5, giving a radius of 0.75.
                growthScale = Math.max(0.5f, (float) handler.getGrowth());
            }
            activateEffect(pos, growthScale, uid);
            casting = true;
        } else if (casting) {
            // After the last matching tick, timeout is 10; the fade starts on the 10th tick in a
            // row without a match, so short gaps in effect application do not make the circle
            // flicker.
            if (--timeout <= 0) { deactivateEffect(uid); casting = false; }
        }
        ageStates();
    }

    /**
     * Increments the age of every circle each tick and removes a fading circle once fadeAge
     * reaches 40. Removing through the iterator keeps the ongoing iteration valid.
     */
    private static void ageStates() {
        Iterator<Map.Entry<UUID, State>> it = states.entrySet().iterator();
        while (it.hasNext()) {
            State s = it.next().getValue();
            s.age++;
            if (s.fade) { s.fadeAge++; if (s.fadeAge >= State.FADE_OUT_TICKS) it.remove(); }
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Unloads of server levels are ignored, so only the client world resets this state.
        if (!(event.getLevel() instanceof ClientLevel)) return;
        states.clear();
        casting = false;
        timeout = 0;
    }

    /**
     * Packed lightmap value with maximum block and sky light, so the circle ignores world
     * lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent.AfterTranslucentParticles event) {
        if (states.isEmpty()) return;
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        // Spin comes from the wall clock, with one turn every 10,000 ms whatever the tick rate;
        // 2,500 ms into a cycle gives 90 degrees.
        float spin = (float)(System.nanoTime() / 1_000_000L % 10_000L) / 10_000.0F * 360.0F;
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();
        VertexConsumer consumer = bufferSource.getBuffer(RenderTypes.text(TEXTURE));
        boolean drawn = false;
        // Iterates over a copy, so changes to the map during the loop cannot disturb it.
        for (State s : new HashMap<>(states).values()) {
            if (s == null) continue;
            // Only players found in the client level are drawn; circles of players who are not
            // loaded are skipped but still age.
            Entity e = mc.level.getPlayerByUUID(s.owner);
            if (e == null) continue;
            Vec3 pos = e.position();
            float alpha = alpha(s, partialTick);
            // Nearly transparent or nearly zero-size circles emit nothing; if none are drawn, the
            // batch is not flushed.
            if (alpha <= 0.01F) continue;
            float radius = scale(s, partialTick);
            if (radius <= 0.01F) continue;
            poseStack.pushPose();
            // Moves to the owner's position relative to the camera and lifts the circle 0.1 block
            // above the feet.
            poseStack.translate(pos.x - camera.x, pos.y - camera.y + 0.1D, pos.z - camera.z);
            poseStack.mulPose(Axis.YP.rotationDegrees(spin));
            PoseStack.Pose pose = poseStack.last();
            int color = ARGB.color((int)(alpha * 255.0F), 255, 255, 255);
            // The quad is emitted in both windings so it is visible from above and below
            consumer.addVertex(pose, -radius, 0.0F, -radius).setColor(color).setUv(0.0F, 1.0F).setLight(FULL_BRIGHT);
            consumer.addVertex(pose,  radius, 0.0F, -radius).setColor(color).setUv(1.0F, 1.0F).setLight(FULL_BRIGHT);
            consumer.addVertex(pose,  radius, 0.0F,  radius).setColor(color).setUv(1.0F, 0.0F).setLight(FULL_BRIGHT);
            consumer.addVertex(pose, -radius, 0.0F,  radius).setColor(color).setUv(0.0F, 0.0F).setLight(FULL_BRIGHT);
            consumer.addVertex(pose, -radius, 0.0F, -radius).setColor(color).setUv(0.0F, 1.0F).setLight(FULL_BRIGHT);
            consumer.addVertex(pose, -radius, 0.0F,  radius).setColor(color).setUv(0.0F, 0.0F).setLight(FULL_BRIGHT);
            consumer.addVertex(pose,  radius, 0.0F,  radius).setColor(color).setUv(1.0F, 0.0F).setLight(FULL_BRIGHT);
            consumer.addVertex(pose,  radius, 0.0F, -radius).setColor(color).setUv(1.0F, 1.0F).setLight(FULL_BRIGHT);
            poseStack.popPose();
            drawn = true;
        }
        // Flushes this render type's batch at once, so the circles are drawn during this render
        // stage.
        if (drawn) bufferSource.endBatch(RenderTypes.text(TEXTURE));
    }

    /**
     * Fade-in rises linearly over 20 ticks, interpolated by the partial tick; age 10 with pt 0.5
     * gives 0.525. Fade-out falls from 1 to 0 over 40 ticks, whatever the fade-in had reached.
     */
    private static float alpha(State s, float pt) {
        if (s.fade) return Math.max(0f, 1f - Math.min(1f, (s.fadeAge + pt) / State.FADE_OUT_TICKS));
        if (s.age < State.FADE_IN_TICKS) return Math.min(1f, (s.age + pt) / State.FADE_IN_TICKS);
        return 1f;
    }

    /**
     * During fade-in the size grows from 20% to 100%; age 10 with pt 0 gives 0.2 + 0.8 × 0.5 =
     * 0.6. During fade-out it shrinks to zero, so fadeAge 20 gives half size.
     */
    private static float scale(State s, float pt) {
        float sc = s.fade ? (1f - Math.min(1f, (s.fadeAge + pt) / State.FADE_OUT_TICKS))
            : s.age < State.FADE_IN_TICKS ? 0.2f + 0.8f * Math.min(1f, (s.age + pt) / State.FADE_IN_TICKS)
            : 1f;
        return s.size * sc;
    }
}
