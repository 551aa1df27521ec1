/*
 * Star dragon abilities are cast on the server through Dragon Survival, then the test advances
 * game ticks and checks both server state and what reached the client: aura state, entity
 * attachments, particles, the link registry and the ring map. Every test shares one game and one
 * player from GameTestSupport. Setup makes that player a star dragon at a block centre facing yaw
 * 0 and pitch 0, and teardown stops any cast, ends the auras and resets the player before the next
 * test. Some tests also post a render-stage event with a bare frame, so the client renderers run
 * over the state the cast left.
 */
package com.dratalia.stardragon.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.dragonsurvivalteam.dragonsurvival.DragonSurvival;
import com.dratalia.stardragon.GameTestSupport;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.client.MultiRingMagicCircleHandler;
import com.dratalia.stardragon.client.StardustArmorClientState;
import com.dratalia.stardragon.client.StellarBreathLinkRegistry;
import com.dratalia.stardragon.client.particle.StellarBreathParticle;
import com.dratalia.stardragon.client.renderer.StarConversionBarRenderer;
import com.dratalia.stardragon.effect.StarConversionEffect;
import com.dratalia.stardragon.init.ModAttachments;
import com.dratalia.stardragon.init.StarDragonModItems;
import com.dratalia.stardragon.logic.StardustArmorHandler;
import com.mojang.blaze3d.vertex.PoseStack;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.launch.StandInLauncher;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J28-J30, J33, J34: a star dragon (shipped species and ability data) casts through Dragon Survival; the client follows. */
class StarAbilitiesTest {
    /**
     * Taken from GameTestSupport rather than built per test, so state a test leaves on them
     * carries into the next test unless reset undoes it.
     */
    private final StandInLauncher.Game game = GameTestSupport.game();
    private final ServerPlayer player = GameTestSupport.player();

    @BeforeEach
    void starDragonFacingSouth() {
        game.client.setScreen(null); // a pausing screen would stop client particles and links
        game.onServer(() -> {
            // Species, position and rotation are all set inside onServer, on the side where the
            // casts also run.
            DragonSurvival.setSpecies(player, StarDragonMod.res("star_dragon"));
            // Block centre x 0.5, z 0.5: the blink test expects z 0.5 + 24 = 24.5 with x
            // unchanged, and its target at x 0.5 sits right on the look line.
            player.snapTo(0.5, 64, 0.5);
            // Yaw 0 looks toward +z and pitch 0 is level, so casts along the look travel straight
            // down the z axis.
            player.setYRot(0);
            player.setXRot(0);
        });
    }

    @AfterEach
    void reset() {
        game.onServer(() -> {
            DragonSurvival.stopCast(player);
            // The aura map is static, so without this an aura from one test would still reduce
            // damage and add health in the next.
            removeAuras();
            GameTestSupport.resetPlayer();
            return null;
        });
    }

    /** Ends every stardust aura the way expiry does (StardustArmorHandler.removeAura). */
    static void removeAuras() throws Exception {
        // AURAS is a private static field, read with a null receiver once it is made accessible.
        Field auras = StardustArmorHandler.class.getDeclaredField("AURAS");
        auras.setAccessible(true);
        // removeAura is private, so it is found by name among the declared methods; each method of
        // that name is called with one aura as its argument.
        for (Method m : StardustArmorHandler.class.getDeclaredMethods()) {
            if (!m.getName().equals("removeAura")) continue;
            m.setAccessible(true);
            // The values are copied first, so removeAura may change the map while the loop walks
            // the copy.
            for (Object aura : List.copyOf(((Map<?, ?>) auras.get(null)).values())) m.invoke(null, aura);
        }
        // The client-side aura state is cleared directly, so the next test's client check cannot
        // find an entry left from this one.
        StardustArmorClientState.clear();
    }

    private LevelRenderState frame() {
        // Only the camera position is filled in; the render events below get this state plus a
        // fresh PoseStack and an identity matrix.
        LevelRenderState state = new LevelRenderState();
        state.cameraRenderState.pos = game.client.player.position();
        return state;
    }

    private boolean cast(String ability) {
        // Runs beginCast on the server and returns whether Dragon Survival accepted it; the
        // ability name is resolved in the mod's namespace through StarDragonMod.res.
        return game.onServer(() -> DragonSurvival.beginCast(player, StarDragonMod.res(ability)));
    }

    @Test
    void stardustArmorReducesAbsorbsAddsHealthRegeneratesAndReachesClient() {
        // Starting at exactly 20 health makes the damage arithmetic below exact.
        game.onServer(() -> player.setHealth(20));
        assertTrue(cast("stardust_armor"));
        // Twelve ticks give the cast time to complete and the aura packet time to reach the
        // client.
        game.tick(12);
        // Base 20 plus the aura's 4 bonus health gives 24.
        assertEquals(24, player.getMaxHealth(), 1e-4, "bonus health 4");
        assertEquals(4, player.getAbsorptionAmount(), 1e-4, "absorption 4");
        StardustArmorClientState.Aura aura = StardustArmorClientState.get(game.client.player.getId());
        assertNotNull(aura, "aura packet reached the client state");
        assertEquals(0.2f, aura.damageReduction(), 1e-4);
        // The remaining time is measured against the client level's game time, so more than 500
        // ticks must still be left there.
        assertTrue(aura.remainingTicks(game.client.level.getGameTime()) > 500);

        game.onServer(() -> player.hurtServer(player.level(), player.level().damageSources().magic(), 10));
        assertEquals(16, player.getHealth(), 1e-4, "10 reduced by 20% to 8, 4 of it absorbed");
        // 41 ticks cover one 40-tick regeneration step but not a second, which would need 80, so
        // health reads 17 rather than 18.
        game.tick(41);
        assertEquals(17, player.getHealth(), 1e-4, "regenerates 1 every 40 ticks");
    }

    @Test
    void starConversionTurnsDroppedAppleIntoStarAppleWithProgressBar() {
        // The apple is spawned 2 blocks along x from the player at the same height; with no
        // gravity it stays on that spot for the whole conversion.
        ItemEntity apple = game.onServer(() -> {
            ItemEntity item = new ItemEntity(player.level(), 2.5, 64, 0.5, new ItemStack(Items.APPLE));
            item.setNoGravity(true);
            player.level().addFreshEntity(item);
            return item;
        });
        try {
            // After 100 of the 200 ticks, the client copy must show partial progress: above 50 and
            // below 200.
            game.tick(100);
            // The client's copy of the same entity is looked up by id, so the attachment checks
            // prove the data was synced.
            ItemEntity seen = (ItemEntity) game.client.level.getEntity(apple.getId());
            StarConversionEffect.ItemProgress progress = seen.getData(ModAttachments.STAR_CONVERSION_DATA.get());
            assertTrue(progress.smeltingProgress > 50 && progress.smeltingProgress < 200, "client progress " + progress.smeltingProgress);
            assertEquals(200, progress.smeltingTime);
            assertTrue(game.subscribers.contains(StarConversionBarRenderer.class), "the bar renderer is registered");
            // Posting AfterParticles while the conversion is in progress makes the registered bar
            // renderer run over it.
            game.postGame(new RenderLevelStageEvent.AfterParticles(frame(), new PoseStack(), new Matrix4f()));

            // 100 + 110 = 210 ticks in total, past the 200-tick smelting time.
            game.tick(110);
            // apple is the server entity, so this checks the conversion on the server; the client
            // copy is checked next.
            assertSame(StarDragonModItems.STAR_APPLE.get(), apple.getItem().getItem(), "converted after 200 ticks");
            assertEquals(0, seen.getData(ModAttachments.STAR_CONVERSION_DATA.get()).smeltingTime, "client told it finished");
        } finally {
            // Discarded in finally, so a failed assertion does not leave the item in the world for
            // later tests.
            game.onServer(apple::discard);
        }
    }

    @Test
    void starboundProjectionBlinksAlongTheLookAndHitsThePath() {
        // Both targets are 8 blocks ahead along z: this one at x 0.5 on the look line, the other 6
        // blocks off it at x 6.5.
        var inPath = game.onServer(() -> GameTestSupport.spawnTarget(0.5, 64, 8.5));
        var aside = game.onServer(() -> GameTestSupport.spawnTarget(6.5, 64, 8.5));
        try {
            float health = inPath.getHealth();
            // Clearing first means the ring count below counts only this cast's particles.
            game.client.particleEngine.getParticles().clear();
            assertTrue(cast("starbound_projection"));
            game.tick(6);
            // 0.5 + 24 = 24.5, with a tolerance just over one block for where the blink stops.
            assertEquals(24.5, player.getZ(), 1.01, "blinked 24 blocks along the look");
            assertEquals(0.5, player.getX(), 1e-3);
            assertEquals(health - 8, inPath.getHealth(), 1e-4, "the mob on the path takes 8");
            assertTrue(inPath.hasEffect(MobEffects.GLOWING), "and glows, which lets the circle-ring action run");
            // Only dust and end-rod particles are counted, the kinds the circle rings are made of.
            long rings = game.client.particleEngine.getParticles().stream().filter(p -> p instanceof ParticleEngine.GameParticle g
                    && (g.options instanceof DustParticleOptions || g.options.getType() == ParticleTypes.END_ROD)).count();
            assertEquals(256, rings, "both circle rings (64 directions x 2 x 2) reached the client's particle engine");
            // target_has_glowing reads the dragon's last hurt mob, as LootConditionsTest shows, so
            // it must be the mob on the path.
            assertEquals(inPath, player.getLastHurtMob());
            assertEquals(health, aside.getHealth(), "a mob off the path is spared");
        } finally {
            game.onServer(() -> {
                inPath.discard();
                aside.discard();
            });
        }
    }

    @Test
    void magicCircleSpecialShowsRingsThenHidesThem() throws Exception {
        // rings is a private static map in the client handler keyed by player UUID; the reference
        // is read live, so later checks see its current contents.
        Field field = MultiRingMagicCircleHandler.class.getDeclaredField("rings");
        field.setAccessible(true);
        Map<?, ?> rings = (Map<?, ?>) field.get(null);
        assertTrue(cast("meteor_shower"));
        // 42 ticks give the meteor_shower cast time to create the circle and send it to the
        // client.
        game.tick(42);
        assertTrue(rings.containsKey(player.getUUID()), "the multi-ring circle reached the client");
        // Rendering while the circle is present runs the handler's drawing code over it.
        game.postGame(new RenderLevelStageEvent.AfterTranslucentParticles(frame(), new PoseStack(), new Matrix4f()));
        // 42 + 92 = 134 ticks since the cast, beyond the 60 ticks of its 3 seconds plus the fade.
        game.tick(92);
        assertFalse(rings.containsKey(player.getUUID()), "hidden after its 3 seconds (and the fade)");
    }

    @Test
    void stellarBreathParticlesFormLinksAndDraw() {
        assertTrue(cast("stellar_breath"));
        // 20 ticks let the breath spawn particles on the client and let them form links.
        game.tick(20);
        assertTrue(game.client.particleEngine.getParticles().stream().anyMatch(StellarBreathParticle.class::isInstance),
                "breath particles spawned on the client");
        assertFalse(StellarBreathLinkRegistry.links().isEmpty(), "core stars linked");
        // Posted while links exist, so the link drawing runs; the test passes if that throws
        // nothing.
        game.postGame(new RenderLevelStageEvent.AfterTranslucentParticles(frame(), new PoseStack(), new Matrix4f()));
    }
}
