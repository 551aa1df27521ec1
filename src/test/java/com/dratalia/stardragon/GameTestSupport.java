package com.dratalia.stardragon;

import by.dragonsurvivalteam.dragonsurvival.DragonSurvival;
import com.dratalia.stardragon.effect.AriesEffect;
import com.dratalia.stardragon.effect.CancerEffect;
import com.dratalia.stardragon.effect.CapricornusEffect;
import com.dratalia.stardragon.effect.GeminiEffect;
import com.dratalia.stardragon.effect.LeoEffect;
import com.dratalia.stardragon.effect.LibraEffect;
import com.dratalia.stardragon.effect.PiscesEffect;
import com.dratalia.stardragon.effect.SagittariusEffect;
import com.dratalia.stardragon.effect.ScorpiusEffect;
import com.dratalia.stardragon.effect.TaurusEffect;
import com.dratalia.stardragon.effect.VirgoEffect;
import com.dratalia.stardragon.init.ModAttachments;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.neoforged.fml.launch.StandInLauncher;

/** The one game that every test of this JVM shares, booted by the launcher as the game starts the mod. */
public final class GameTestSupport {
    private GameTestSupport() {
    }

    public static StandInLauncher.Game game() {
        return StandInLauncher.shared();
    }

    public static ServerPlayer player() {
        return game().serverPlayer;
    }

    public static ServerLevel overworld() {
        return game().server.overworld();
    }

    /** A plain hostile mob for tests to hit (the stand-in game has no vanilla mobs). */
    public static final class TargetMob extends PathfinderMob implements Enemy {
        public static final EntityType<TargetMob> TYPE = EntityType.Builder.of(TargetMob::new, MobCategory.MONSTER).build(null);

        TargetMob(EntityType<TargetMob> type, Level level) {
            super(type, level);
        }
    }

    /** Call on the server thread: a TargetMob (20 HP, no gravity: it stays put) added to the player's level there. */
    public static TargetMob spawnTarget(double x, double y, double z) {
        ServerLevel level = player().level();
        TargetMob mob = TargetMob.TYPE.create(level, null);
        mob.snapTo(x, y, z);
        mob.setNoGravity(true);
        level.addFreshEntity(mob);
        return mob;
    }

    /** Call on the server thread: the player becomes a star dragon (abilities from the shipped data) with the sign. */
    public static ServerPlayer starDragon(int constellation) {
        ServerPlayer player = player();
        DragonSurvival.setSpecies(player, StarDragonMod.res("star_dragon"));
        player.setData(ModAttachments.CONSTELLATION.get(), constellation);
        return player;
    }

    /** Call on the server thread: the player back to a full-health, fed human at the spawn, sign 0, no effects, empty hand. */
    public static void resetPlayer() {
        ServerPlayer player = player();
        DragonSurvival.setSpecies(player, null);
        player.setData(ModAttachments.CONSTELLATION.get(), 0);
        player.getActiveEffects().forEach(effect -> player.removeEffect(effect.getEffect()));
        player.setHealth(player.getMaxHealth());
        player.snapTo(0.5, 64, 0.5);
        player.setDeltaMovement(0, 0, 0);
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY);
        player.getFoodData().setFoodLevel(20);
    }

    /**
     * Breaking starcubess earns star_dragon:star/higher_dimension_gaze, whose story opens once per player. Call before
     * breaking one: the story is kept shut; run the returned task afterwards to put the advancement and flag back.
     */
    public static Runnable keepGazeUntouched() {
        ServerPlayer player = player();
        net.minecraft.advancements.AdvancementHolder gaze = game().server.getAdvancements().get(StarDragonMod.res("star/higher_dimension_gaze"));
        boolean triggered = player.getData(ModAttachments.EASTER_EGG_TRIGGERED.get());
        boolean earned = game().onServer(() -> player.getAdvancements().revoke(gaze, "break_starcubess"));
        game().onServer(() -> player.setData(ModAttachments.EASTER_EGG_TRIGGERED.get(), true));
        return () -> game().onServer(() -> {
            player.getAdvancements().revoke(gaze, "break_starcubess");
            if (earned) player.getAdvancements().award(gaze, "break_starcubess");
            player.setData(ModAttachments.EASTER_EGG_TRIGGERED.get(), triggered);
        });
    }

    /** Drops every sign's per-player state, as logging out does. */
    public static void clearConstellationStates(UUID uuid) {
        AriesEffect.clearPlayer(uuid);
        TaurusEffect.clearPlayer(uuid);
        GeminiEffect.clearPlayer(uuid);
        CancerEffect.clearPlayer(uuid);
        LeoEffect.clearPlayer(uuid);
        VirgoEffect.clearPlayer(uuid);
        LibraEffect.clearPlayer(uuid);
        ScorpiusEffect.clearPlayer(uuid);
        SagittariusEffect.clearPlayer(uuid);
        CapricornusEffect.clearPlayer(uuid);
        PiscesEffect.clearPlayer(uuid);
    }
}
