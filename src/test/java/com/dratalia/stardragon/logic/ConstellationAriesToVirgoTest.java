/*
 * Checks the passives of constellation signs 0 to 5 on a player made a star dragon through
 * GameTestSupport. Each test sets the player up with dragon, spawns target mobs beside it with
 * mob, deals damage in one or both directions and checks exact health values. It then switches the
 * sign with sign and repeats a hit to show the passive no longer applies. cleanUp discards the
 * spawned mobs and any Cancer domain, clears the Taurus ground block and the constellation states,
 * and resets the player, since all tests share one player and world.
 */
package com.dratalia.stardragon.logic;

import static com.dratalia.stardragon.GameTestSupport.game;
import static com.dratalia.stardragon.GameTestSupport.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratalia.stardragon.GameTestSupport;
import com.dratalia.stardragon.GameTestSupport.TargetMob;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.effect.GeminiEffect;
import com.dratalia.stardragon.effect.TaurusEffect;
import com.dratalia.stardragon.effect.VirgoEffect;
import com.dratalia.stardragon.entity.CancerDomainEntity;
import com.dratalia.stardragon.entity.GeminiPhantomEntity;
import com.dratalia.stardragon.init.ModAttachments;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J7-J12: the Aries..Virgo passives with the shipped constellation_passive values (level 1). */
class ConstellationAriesToVirgoTest {
    /**
     * Sign indices stored in the constellation attachment; the other tests pass 2 to 5 directly.
     */
    private static final int ARIES = 0, TAURUS = 1;
    /**
     * Every mob made by mob, discarded after each test.
     */
    private final List<Entity> spawned = new ArrayList<>();
    /**
     * Set only by the Taurus test, which needs a solid block under the player; null in every other
     * test.
     */
    private BlockPos ground;

    /** The player a star dragon with the sign, away from the spawn; then two game ticks run the passive. */
    private ServerPlayer dragon(int sign) {
        // Clears earlier constellation state, then moves the player to a block centre far from
        // spawn; starDragon returns the player as a dragon of the sign.
        ServerPlayer p = game().onServer(() -> {
            GameTestSupport.resetPlayer();
            GameTestSupport.clearConstellationStates(player().getUUID());
            player().snapTo(300.5, 64, -200.5);
            return GameTestSupport.starDragon(sign);
        });
        // Two ticks let the passive's tick handler see the new sign before the test acts.
        game().tick(2);
        return p;
    }

    private TargetMob mob(double dx, double dz) {
        ServerPlayer p = player();
        // Spawned at the player's height, offset by dx and dz blocks.
        TargetMob mob = GameTestSupport.spawnTarget(p.getX() + dx, p.getY(), p.getZ() + dz);
        spawned.add(mob);
        return mob;
    }

    private static void sign(ServerPlayer p, int sign) {
        // Changes only the attachment, so each test can check that the old passive stops applying.
        p.setData(ModAttachments.CONSTELLATION.get(), sign);
    }

    private static void hitBy(ServerPlayer p, TargetMob mob, float amount) {
        // Uses a mob-attack source, so passives that look at the attacker see this mob.
        p.hurtServer(p.level(), p.damageSources().mobAttack(mob), amount);
    }

    private static <T extends Entity> List<T> near(ServerPlayer p, Class<T> type) {
        // Finds entities within 8 blocks of the player's bounding box, skipping any already
        // removed.
        return p.level().getEntitiesOfClass(type, p.getBoundingBox().inflate(8), e -> !e.isRemoved());
    }

    @AfterEach
    void cleanUp() {
        game().onServer(() -> {
            spawned.forEach(Entity::discard);
            // Flag 3 updates neighbours and clients; ground is set only in the Taurus test.
            if (ground != null) player().level().setBlock(ground, Blocks.AIR.defaultBlockState(), 3);
            GameTestSupport.clearConstellationStates(player().getUUID());
            // Cancer domains are entities the passive spawns, so they are discarded here too, as
            // spawned does not hold them.
            near(player(), CancerDomainEntity.class).forEach(Entity::discard);
            GameTestSupport.resetPlayer();
        });
    }

    @Test
    void ariesLocksTheHitTargetForMutualBonusDamageHealsOnItsKillAndAvengesTheDragon() {
        ServerPlayer p = dragon(ARIES);
        game().onServer(() -> {
            TargetMob lock = mob(2, 0);
            p.attack(lock);
            // A 1-damage hit with the 20 % bonus deals 1.2, leaving 18.8 of 20.
            assertEquals(18.8, lock.getHealth(), 1e-3, "the hit locks it: 1 damage +20 %");
            hitBy(p, lock, 2);
            // The locked mob's 2 damage also gets 20 %, making 2.4, so 20 falls to 17.6.
            assertEquals(17.6, p.getHealth(), 1e-3, "the lock hits back +20 %");
            p.setHealth(10);
            lock.setHealth(1);
            p.attack(lock);
            // Health 10 plus 15 % of 20, which is 3.
            assertEquals(13, p.getHealth(), 1e-3, "killing the lock heals 15 % of 20");
            TargetMob killer = mob(0, 2);
            p.attack(killer);
            // The death event is posted directly, so the player's health stays at 13; the killer
            // takes 6 on top of the 1.2 from the hit above.
            game().postGame(new LivingDeathEvent(p, p.damageSources().mobAttack(killer)));
            assertEquals(18.8 - 6, killer.getHealth(), 1e-3, "the lock that kills the dragon takes 30 % of 20, no bonus");

            sign(p, TAURUS);
            TargetMob other = mob(-2, 0);
            p.attack(other);
            hitBy(p, other, 2);
            // Under Taurus there is no lock: the mob takes a plain 1, and the player takes a plain
            // 2, going from 13 to 11.
            assertEquals(19, other.getHealth(), 1e-3);
            assertEquals(11, p.getHealth(), 1e-3);
        });
    }

    @Test
    void taurusStandingStillCutsDamageStopsKnockbackAndSendsAGroundWave() throws InterruptedException {
        game().onServer(() -> {
            // Bedrock right under 300.5, 64, -200.5, where dragon moves the player, so the player
            // stands on solid ground.
            ground = new BlockPos(300, 63, -201);
            player().level().setBlock(ground, Blocks.BEDROCK.defaultBlockState(), 3);
        });
        ServerPlayer p = dragon(TAURUS);
        Thread.sleep(1100); // the passive counts whole seconds of standing (wall clock)
        // One tick lets the passive see the elapsed second and apply its slow and its reduction.
        game().tick(1);
        game().onServer(() -> {
            assertTrue(p.hasEffect(MobEffects.SLOWNESS), "standing gives Slowness III");
            TargetMob attacker = mob(2, 0);
            TargetMob across = mob(1.5, 0);
            float reduction = TaurusEffect.getState(p).damageReduction;
            assertEquals(0.1f, reduction, 0.0101f, "10 % after one second (+1 % a second more, if this machine is slow)");
            hitBy(p, attacker, 10);
            // With a 10 % reduction the 10 damage becomes 9, leaving 11; the read value is used so
            // that a slow run still matches.
            assertEquals(20 - 10 * (1 - reduction), p.getHealth(), 1e-3);
            assertEquals(0, Math.hypot(p.getDeltaMovement().x, p.getDeltaMovement().z), 1e-9, "no knockback");
            // The wave deals 30 % of the 10-damage hit, 3, to the attacker at 2 blocks and also to
            // the mob at 1.5 blocks.
            assertEquals(17, attacker.getHealth(), 1e-3, "the wave hits the attacker for 30 % of 10");
            assertEquals(17, across.getHealth(), 1e-3, "once, though it stands across two steps of the wave");
            TaurusEffect.getState(p).lastWaveTime -= 3100; // as if that wave was 3.1 s ago
            hitBy(p, attacker, 10);
            assertEquals(17, attacker.getHealth(), 1e-3, "no second wave within the 10 s cooldown");

            sign(p, ARIES);
            p.setHealth(20);
            // Under Aries the same hit lands in full, knocks the player back and raises no wave;
            // the player never hit this attacker, so no lock applies.
            hitBy(p, attacker, 10);
            assertEquals(10, p.getHealth(), 1e-3);
            assertTrue(Math.hypot(p.getDeltaMovement().x, p.getDeltaMovement().z) > 0, "knocked back");
            assertEquals(17, attacker.getHealth(), 1e-3);
        });
    }

    @Test
    void geminiSummonsATauntingPhantomAndEachPhantomAddsToTheDamage() {
        ServerPlayer p = dragon(2);
        TargetMob mob = game().onServer(() -> {
            TargetMob m = mob(4, 0);
            // Up to 200 hits at a 20 % chance each; the odds of no phantom in all of them are
            // 0.8^200, far below one in a billion. Health is reset before each hit so the mob
            // survives.
            for (int hits = 0; hits < 200 && GeminiEffect.getPhantomCount(p.getUUID()) == 0; hits++) {
                m.setHealth(20);
                p.attack(m); // 20 % chance per hit
            }
            List<GeminiPhantomEntity> phantoms = near(p, GeminiPhantomEntity.class);
            assertEquals(1, phantoms.size());
            assertEquals(p.getUUID(), phantoms.getFirst().getOwnerUUID());
            assertSame(phantoms.getFirst(), m.getTarget(), "the mob is taunted onto the phantom");
            m.setHealth(20);
            p.attack(m);
            int count = GeminiEffect.getPhantomCount(p.getUUID());
            // With one phantom, a 1-damage hit becomes 1.4, leaving 18.6.
            assertEquals(20 - (1 + 0.4f * count), m.getHealth(), 1e-3, "+40 % per phantom");
            return m;
        });
        game().tick(1);
        game().onServer(() -> {
            // 0.1 is the player's base movement speed, so any bonus from a phantom lifts it above
            // that.
            assertTrue(p.getAttributeValue(Attributes.MOVEMENT_SPEED) > 0.1, "+3 % speed per phantom");
            sign(p, TAURUS);
        });
        game().tick(1); // another sign: the passive's tick takes the phantoms away
        game().onServer(() -> {
            assertTrue(near(p, GeminiPhantomEntity.class).isEmpty());
            // 50 hits with health reset each time; under Taurus the last hit leaves a plain 19 and
            // no phantom appears.
            for (int hits = 0; hits < 50; hits++) {
                mob.setHealth(20);
                p.attack(mob);
            }
            assertEquals(19, mob.getHealth(), 1e-3);
            assertTrue(near(p, GeminiPhantomEntity.class).isEmpty());
        });
    }

    @Test
    void cancerRaisesADomainOnAHitThatCutsLaterDamageAndHeals() {
        ServerPlayer p = dragon(3);
        game().onServer(() -> {
            TargetMob attacker = mob(2, 0);
            hitBy(p, attacker, 10);
            assertEquals(10, p.getHealth(), 1e-3, "the first hit is full");
            assertEquals(1, near(p, CancerDomainEntity.class).size(), "and raises the domain");
            hitBy(p, attacker, 5);
            // 5 damage less 20 % is 4, taking health from 10 to 6.
            assertEquals(6, p.getHealth(), 1e-3, "20 % less inside the domain");
        });
        game().tick(1);
        game().onServer(() -> {
            assertEquals(6.12, p.getHealth(), 1e-3, "heals 0.6 % of 20 each second inside");
            sign(p, ARIES);
        });
        game().tick(1); // another sign: the passive's tick takes the domain away
        game().onServer(() -> {
            assertTrue(near(p, CancerDomainEntity.class).isEmpty());
            p.setHealth(20);
            TargetMob attacker = mob(2, 0);
            // Under Aries, 10 and then 5 land in full, taking 20 to 5, and no domain is raised.
            hitBy(p, attacker, 10);
            hitBy(p, attacker, 5);
            assertEquals(5, p.getHealth(), 1e-3);
            assertTrue(near(p, CancerDomainEntity.class).isEmpty());
        });
    }

    @Test
    void leoAuraSlowsAndWeakensMobsExecutesTheWoundedAndFrightensOnAKill() {
        ServerPlayer p = dragon(4);
        // Mobs 3 blocks either side, inside the aura; the tick that follows lets the aura apply
        // its effects.
        TargetMob[] mobs = game().onServer(() -> new TargetMob[] {mob(3, 0), mob(-3, 0)});
        game().tick(1);
        game().onServer(() -> {
            TargetMob victim = mobs[0], bystander = mobs[1];
            assertEquals(1, victim.getEffect(MobEffects.SLOWNESS).getAmplifier(), "15 % slow in the 8-block aura");
            hitBy(p, victim, 10);
            // 10 damage less 10 % is 9, taking 20 to 11.
            assertEquals(11, p.getHealth(), 1e-3, "10 % less from a mob in the aura");
            // 3 of 20 is 15 %, below the 20 % line, so the 1-damage hit becomes 1.25.
            victim.setHealth(3);
            p.attack(victim);
            assertEquals(1.75, victim.getHealth(), 1e-3, "below 20 % health: +25 %");
            victim.setHealth(1);
            p.attack(victim);
            assertTrue(bystander.hasEffect(MobEffects.BLINDNESS), "a kill frightens the mobs around");

            // Under Taurus, a fresh mob 3 blocks away gets no slow after a tick, and neither the
            // aura's reduction nor the execute bonus applies.
            sign(p, TAURUS);
            p.setHealth(20);
        });
        TargetMob other = game().onServer(() -> mob(0, 3));
        game().tick(1);
        game().onServer(() -> {
            assertFalse(other.hasEffect(MobEffects.SLOWNESS));
            hitBy(p, other, 10);
            assertEquals(10, p.getHealth(), 1e-3);
            other.setHealth(3);
            p.attack(other);
            assertEquals(2, other.getHealth(), 1e-3);
        });
    }

    @Test
    void virgoThirdHitMarksTheTargetForArmorIgnoreAndTrueDamage() {
        ServerPlayer p = dragon(5);
        game().onServer(() -> {
            // 10 armor from a transient modifier gives the mark's armor-ignore part something to
            // ignore.
            TargetMob target = armored(mob(2, 0));
            // Three 1-damage hits; the first two leave 18.
            for (int hit = 0; hit < 3; hit++) p.attack(target);
            assertTrue(VirgoEffect.isMarked(p.getUUID(), target.getId()), "the third hit in 10 s marks");
            // third hit: x(1 + 10 armor * 4 % * 40 % ignored) = x1.16, plus 1 % of 18 health as true damage (also x1.16)
            assertEquals(18 - 1.16 - 0.18 * 1.16, target.getHealth(), 1e-3);

            sign(p, TAURUS);
            TargetMob other = armored(mob(-2, 0));
            for (int hit = 0; hit < 3; hit++) p.attack(other);
            assertFalse(VirgoEffect.isMarked(p.getUUID(), other.getId()));
            // Under Taurus, three plain hits of 1 and no mark.
            assertEquals(17, other.getHealth(), 1e-3);
        });
    }

    private static TargetMob armored(TargetMob mob) {
        // Transient, so the modifier is not saved with the mob.
        mob.getAttribute(Attributes.ARMOR).addTransientModifier(
                new AttributeModifier(StarDragonMod.res("test_armor"), 10, AttributeModifier.Operation.ADD_VALUE));
        return mob;
    }
}
