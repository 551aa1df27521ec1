/*
 * Casts the gravitational field through Dragon Survival and checks the GravityDomainEntity it
 * spawns: attribute modifiers on nearby entities, restoration after a relog, and the provider list
 * the client HUD reads. cast sets the star dragon species before each cast; reset closes the
 * domain, removes auras, resets the player and ticks once after each test. Modifier ids are built
 * from the caster's UUID, the target's UUID, a kind and an index, so the test can look them up
 * without scanning.
 */
package com.dratalia.stardragon.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.dragonsurvivalteam.dragonsurvival.DragonSurvival;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.DSDataAttachments;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.Storage;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.ClientEffectProvider;
import com.dratalia.stardragon.GameTestSupport;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.client.GravityDomainEffectProvider;
import com.dratalia.stardragon.client.StardustArmorEffectProvider;
import com.dratalia.stardragon.effect.GravitationalFieldEffect;
import com.dratalia.stardragon.entity.GravityDomainEntity;
import com.dratalia.stardragon.mixin.GravityDomainProviderInjector;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.launch.StandInLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J26 Gravitational Field and J48 its HUD entry (with the stardust aura's), cast through Dragon Survival. */
class GravityDomainTest {
    private final StandInLauncher.Game game = GameTestSupport.game();

    /**
     * A box of the player's block inflated by 4 each way, so it finds a domain that sits on the
     * caster.
     */
    private static List<GravityDomainEntity> domains(ServerPlayer player) {
        return player.level().getEntitiesOfClass(GravityDomainEntity.class, new AABB(player.blockPosition()).inflate(4));
    }

    /**
     * Both tests cast through this, so each cast starts from a freshly set species.
     */
    private boolean cast(ServerPlayer player, String ability) {
        return game.onServer(() -> {
            DragonSurvival.setSpecies(player, StarDragonMod.res("star_dragon"));
            return DragonSurvival.beginCast(player, StarDragonMod.res(ability));
        });
    }

    @AfterEach
    void reset() {
        game.onServer(() -> {
            GravitationalFieldEffect.closeDomain(GameTestSupport.player().getUUID());
            StarAbilitiesTest.removeAuras();
            GameTestSupport.resetPlayer();
            return null;
        });
        // One tick lets the closed domain and removed auras take effect before the next test.
        game.tick(1);
    }

    @Test
    void domainAppliesModifiersAndSurvivesRelog() {
        ServerPlayer player = GameTestSupport.player();
        var mob = game.onServer(() -> GameTestSupport.spawnTarget(4.5, 64, 0.5));
        // Id pattern gravity/caster/target/env/0 for the slowing modifier and
        // gravity/caster/target/buff/0 for the buff.
        var speedId = StarDragonMod.res("gravity/" + player.getUUID() + "/" + mob.getUUID() + "/env/0");
        var buffId = StarDragonMod.res("gravity/" + player.getUUID() + "/" + player.getUUID() + "/buff/0");
        try {
            assertTrue(cast(player, "gravitational_field"));
            game.tick(22);
            assertEquals(1, game.onServer(() -> domains(player)).size(), "domain entity spawned on the caster");
            assertNotNull(mob.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(speedId), "environment slows the mob");
            assertNotNull(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(buffId), "caster (non-enemy) gets the buff");
            assertNull(mob.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(
                    StarDragonMod.res("gravity/" + player.getUUID() + "/" + mob.getUUID() + "/buff/0")), "enemy gets no buff");

            GravityDomainEntity before = game.onServer(() -> domains(player)).getFirst();
            game.tick(40);
            // relog replaces the server player, so GameTestSupport.player() is asked again
            // afterwards and the search runs around the new player.
            game.relog();
            game.tick(2);
            List<GravityDomainEntity> restored = game.onServer(() -> domains(GameTestSupport.player()));
            assertEquals(1, restored.size(), "domain restored at login");
            // The old entity is removed and the domain found is a different object, created for
            // the new player.
            assertTrue(before.isRemoved() && restored.getFirst() != before, "a new domain entity for the new player");
            // Age over 40 shows the countdown carried on across the relog instead of starting from
            // zero.
            assertTrue(restored.getFirst().getAgeTicks() > 40, "countdown continues");
            assertNotNull(mob.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(speedId), "restored domain applies again");
        } finally {
            game.onServer(mob::discard);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void dsProviderListHoldsDomainAndAuraWithRemainingTime() throws Exception {
        var mixins = new String(getClass().getResourceAsStream("/star_dragon.mixins.json").readAllBytes());
        // Whitespace is stripped so JSON formatting does not matter; the client array must begin
        // with GravityDomainProviderInjector.
        assertTrue(mixins.replaceAll("\\s", "").contains("\"client\":[\"GravityDomainProviderInjector\""), "kept route, client side");
        assertFalse(mixins.contains("ClientEffectProviderMixin"), "the other route is not applied");
        ServerPlayer player = GameTestSupport.player();
        assertTrue(cast(player, "gravitational_field"));
        game.tick(22);
        assertTrue(game.onServer(() -> DragonSurvival.beginCast(player, StarDragonMod.res("stardust_armor"))));
        game.tick(20);
        GravityDomainEntity domain = game.onServer(() -> domains(player)).getFirst();

        // What the kept mixin does to DS's getStorages return value (the stand-in game applies no injections).
        Method injected = GravityDomainProviderInjector.class.getDeclaredMethod("starDragon$addCustomProviders", List.class, Entity.class, Class.class);
        injected.setAccessible(true);
        List<?> fromDs = DSDataAttachments.getStorages(game.client.player, ClientEffectProvider.class);
        List<Object> providers = new ArrayList<>();
        for (Storage<?> storage : (List<Storage<?>>) injected.invoke(null, fromDs, game.client.player, ClientEffectProvider.class)) {
            providers.addAll(storage.all());
        }
        assertEquals(2, providers.size(), "gravity domain and stardust aura");
        GravityDomainEffectProvider gravity = (GravityDomainEffectProvider) providers.get(0);
        StardustArmorEffectProvider aura = (StardustArmorEffectProvider) providers.get(1);
        // The provider's duration must equal the ticks the domain entity has left, not a separate
        // timer.
        assertEquals(domain.getRemainingTicks(), gravity.currentDuration(), "domain time left");
        assertTrue(gravity.currentDuration() > 150 && gravity.currentDuration() < 200);
        assertEquals(600, aura.getDuration());
        // The aura was cast 20 ticks earlier with a 600-tick duration, so about 580 remain; the
        // window allows for tick timing.
        assertTrue(aura.currentDuration() > 580 && aura.currentDuration() < 600, "aura time left " + aura.currentDuration());
    }
}
