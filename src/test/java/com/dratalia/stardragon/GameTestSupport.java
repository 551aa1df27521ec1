package com.dratalia.stardragon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
}
