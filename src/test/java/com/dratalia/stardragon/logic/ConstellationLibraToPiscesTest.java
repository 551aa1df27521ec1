/*
 * Checks the passives of signs 6 to 11 on a star-dragon player, in the same pattern throughout.
 * dragon sets the player up far from spawn and mob spawns targets beside it. Each test checks
 * exact health values and then switches the sign to Aquarius, index 10, to show the passive stops
 * applying. Some passives run on the wall clock, so the Libra test sleeps, while others run on
 * game ticks. cleanUp discards every spawned mob, clears the constellation states and resets the
 * shared player.
 */
package com.dratalia.stardragon.logic;

import static com.dratalia.stardragon.GameTestSupport.game;
import static com.dratalia.stardragon.GameTestSupport.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratalia.stardragon.GameTestSupport;
import com.dratalia.stardragon.GameTestSupport.TargetMob;
import com.dratalia.stardragon.init.ModAttachments;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J13-J18: the Libra..Pisces passives with the shipped constellation_passive values (level 1). */
class ConstellationLibraToPiscesTest {
    /**
     * Aquarius, the sign most tests switch to once their own passive has been checked.
     */
    private static final int AQUARIUS = 10;
    private final List<Entity> spawned = new ArrayList<>();

    /** The player a star dragon with the sign, away from the spawn; then two game ticks run the passive. */
    private ServerPlayer dragon(int sign) {
        // Constellation states are cleared only in cleanUp, so each test relies on the previous
        // test's cleanup.
        ServerPlayer p = game().onServer(() -> {
            GameTestSupport.resetPlayer();
            player().snapTo(-300.5, 64, 200.5);
            return GameTestSupport.starDragon(sign);
        });
        // Two ticks let the passive's tick handler run with the new sign.
        game().tick(2);
        return p;
    }

    private TargetMob mob(double dx, double dz) {
        ServerPlayer p = player();
        TargetMob mob = GameTestSupport.spawnTarget(p.getX() + dx, p.getY(), p.getZ() + dz);
        spawned.add(mob);
        return mob;
    }

    private static void sign(ServerPlayer p, int sign) {
        p.setData(ModAttachments.CONSTELLATION.get(), sign);
    }

    @AfterEach
    void cleanUp() {
        game().onServer(() -> {
            spawned.forEach(Entity::discard);
            GameTestSupport.clearConstellationStates(player().getUUID());
            GameTestSupport.resetPlayer();
        });
    }

    @Test
    void libraPassesAQuarterToTheHealthiestMobWhenHealthierElseTakesLess() throws InterruptedException {
        ServerPlayer p = dragon(6);
        // The attacker stands 2 blocks east and the bystander 3 blocks west.
        TargetMob attacker = game().onServer(() -> mob(2, 0));
        TargetMob bystander = game().onServer(() -> mob(-3, 0));
        game().onServer(() -> {
            // The attacker is at half health and the player at full, so the player is healthier; a
            // quarter of the 8 damage, 2, goes to the mob with the highest health share, the
            // full-health bystander.
            attacker.setHealth(10);
            p.hurtServer(p.level(), p.damageSources().mobAttack(attacker), 8);
            assertEquals(14, p.getHealth(), 1e-3, "player at 100 % > attacker at 50 %: 25 % of 8 goes elsewhere");
            assertEquals(18, bystander.getHealth(), 1e-3, "to the mob with the highest health share");
        });
        Thread.sleep(5100); // a mark's balance comes 5 s later (wall clock)
        game().tick(1);
        game().onServer(() -> {
            assertEquals(18, bystander.getHealth(), 1e-3, "the passed damage marked nothing: no balance");
            // Player and attacker now both stand at 50 %, a tie that takes the reduction branch: 5
            // less 20 % is 4.
            p.setHealth(10);
            p.hurtServer(p.level(), p.damageSources().mobAttack(attacker), 5);
            assertEquals(6, p.getHealth(), 1e-3, "tie at 50 %: 20 % less");

            sign(p, AQUARIUS);
            p.setHealth(20);
            // Under Aquarius the full 8 lands and nothing is passed on.
            p.hurtServer(p.level(), p.damageSources().mobAttack(attacker), 8);
            assertEquals(12, p.getHealth(), 1e-3);
            assertEquals(18, bystander.getHealth(), 1e-3);
        });
    }

    @Test
    void scorpiusPoisonsWhatItHitsAndSpreadsOnKill() {
        ServerPlayer p = dragon(7);
        TargetMob victim = game().onServer(() -> mob(2, 0));
        game().onServer(() -> p.attack(victim));
        // 20 ticks are one second of poison.
        game().tick(20);
        // 1 from the hit, then 20 ticks of min(HP*0.5 %, 10)/s: about 0.095.
        assertEquals(19 - 0.095, victim.getHealth(), 0.01);
        // The neighbour stands 2 blocks from the victim; the 100-damage player hit kills the
        // victim, and the kill spreads a poison layer to the neighbour.
        TargetMob neighbour = game().onServer(() -> {
            TargetMob n = GameTestSupport.spawnTarget(victim.getX() + 2, victim.getY(), victim.getZ());
            spawned.add(n);
            victim.hurtServer(p.level(), p.damageSources().playerAttack(p), 100);
            return n;
        });
        // One second on the full-health neighbour: 0.5 % of 20 is 0.1.
        game().tick(20);
        assertEquals(20 - 0.1, neighbour.getHealth(), 0.01, "the kill spread a layer");

        TargetMob other = game().onServer(() -> {
            sign(p, AQUARIUS);
            TargetMob o = mob(-2, 0);
            p.attack(o);
            return o;
        });
        // Under Aquarius only the hit's 1 damage lands, exactly, so there is no poison.
        game().tick(20);
        assertEquals(19, other.getHealth(), 1e-6);
    }

    @Test
    void sagittariusAddsAFifthOfAHitFromFifteenBlocks() {
        ServerPlayer p = dragon(8);
        game().onServer(() -> {
            // 16 blocks is past the 15-block line; 3 blocks is not.
            TargetMob far = mob(16, 0);
            TargetMob near = mob(3, 0);
            far.hurtServer(p.level(), p.damageSources().playerAttack(p), 5);
            near.hurtServer(p.level(), p.damageSources().playerAttack(p), 5);
            // 5 plus 20 % is 6.
            assertEquals(14, far.getHealth(), 1e-3, "5 and a 20 % far bonus");
            assertEquals(15, near.getHealth(), 1e-3);

            sign(p, AQUARIUS);
            far.setHealth(20);
            far.hurtServer(p.level(), p.damageSources().playerAttack(p), 5);
            assertEquals(15, far.getHealth(), 1e-3);
        });
    }

    @Test
    void capricornusStacksFivePercentPerHit() {
        ServerPlayer p = dragon(9);
        game().onServer(() -> {
            // Each hit adds a stack before it lands: the first hit does 1.05, the second 1.10.
            TargetMob m = mob(2, 0);
            p.attack(m);
            p.attack(m);
            assertEquals(20 - 1.05 - 1.10, m.getHealth(), 1e-3);

            sign(p, AQUARIUS);
            m.setHealth(20);
            p.attack(m);
            p.attack(m);
            // Under Aquarius, two plain hits of 1.
            assertEquals(18, m.getHealth(), 1e-3);
        });
    }

    @Test
    void capricornusBurstHitsEachMobOnceAndStartsTheStacksAfresh() {
        ServerPlayer p = dragon(9);
        game().onServer(() -> {
            TargetMob target = mob(2, 0);
            List<TargetMob> around = new ArrayList<>();
            // Eleven mobs fill a 3 by 4 grid around the target, x from 1 to 3 and z from -1 to 2,
            // skipping the target's own spot.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 2; dz++) {
                    if (dx != 0 || dz != 0) around.add(mob(2 + dx, dz));
                }
            }
            for (int hit = 1; hit <= 10; hit++) p.attack(target);
            // Hits 1-9: 9 + 0.05 * 45; hit 10: x1.5 and the burst's 50 % of that hit, 0.75.
            assertEquals(20 - 11.25 - 1.5 - 0.75, target.getHealth(), 1e-3);
            // The 0.75 each neighbour loses is the burst's half of the 1.5 hit, dealt once however
            // close the neighbour stands.
            around.forEach(m -> assertEquals(19.25, m.getHealth(), 1e-3, "one burst hit each, no stack bonus"));
            p.attack(target);
            // 6.5 is left after the burst, less 1.05 from a single new stack.
            assertEquals(6.5 - 1.05, target.getHealth(), 1e-3, "the burst spent the stacks: one stack again");
        });
    }

    @Test
    void aquariusSometimesCleansesAndRefusesHarmfulEffects() {
        ServerPlayer p = dragon(6);
        game().onServer(() -> {
            // Under Libra, index 6, each of the 50 re-adds of Slowness must succeed.
            for (int i = 0; i < 50; i++) {
                p.removeEffect(MobEffects.SLOWNESS);
                assertTrue(p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 100)), "another sign: never refused");
            }
            // One harmful and one beneficial effect, each lasting 400 ticks, so a cleanse can be
            // told apart from a plain refusal.
            p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 400));
            p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 400));

            sign(p, AQUARIUS);
            int refused = 0;
            // 200 tries at about 15 % give about 30 refusals; the range 10 to 60 leaves room for
            // chance.
            for (int i = 0; i < 200; i++) {
                // Removed first so each try adds the effect fresh.
                p.removeEffect(MobEffects.SLOWNESS);
                if (!p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 100))) {
                    refused++;
                    assertFalse(p.hasEffect(MobEffects.WEAKNESS), "a cleanse removes the harmful effects");
                    assertTrue(p.hasEffect(MobEffects.RESISTANCE), "and keeps the beneficial ones");
                }
            }
            assertTrue(refused >= 10 && refused <= 60, "about 15 % of 200: " + refused);
        });
    }

    @Test
    void piscesTurnsDeathIntoAGhostThatRevivesOnAKill() {
        ServerPlayer p = dragon(11);
        TargetMob weak = game().onServer(() -> {
            // A 5-health mob 1 block away, inside the ghost's 1.5-block reach and below its
            // 6-health line.
            TargetMob m = mob(1, 0);
            m.setHealth(5);
            // 100 damage would kill; the passive leaves 1 health and Resistance at amplifier 4,
            // level V.
            p.hurtServer(p.level(), p.damageSources().mobAttack(m), 100);
            assertEquals(1, p.getHealth(), 1e-6, "death cancelled");
            assertEquals(4, p.getEffect(MobEffects.RESISTANCE).getAmplifier());
            return m;
        });
        // One tick runs the ghost: it kills the mob, and the player comes back at 30 % of 20,
        // which is 6.
        game().tick(1);
        game().onServer(() -> {
            assertFalse(weak.isAlive(), "the ghost finishes a mob below 6 HP within 1.5 blocks");
            assertEquals(6, p.getHealth(), 1e-3, "and comes back at 30 %");
            assertFalse(p.hasEffect(MobEffects.RESISTANCE));

            sign(p, AQUARIUS);
            // Under Aquarius, a posted death event stays uncancelled.
            assertFalse(game().postGame(new LivingDeathEvent(p, p.damageSources().magic())).isCanceled());
        });
    }
}
