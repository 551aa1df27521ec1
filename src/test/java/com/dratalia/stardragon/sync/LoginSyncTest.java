/*
 * Checks that server-only player data and server settings reach the client. One test covers the
 * constellation attachment at login, respawn and a dimension change; the other covers the config
 * sync packet sent at login. Each step changes state only on the server, triggers the event, ticks
 * once, then reads the client side. Both tests restore the player, dimension or config in finally,
 * so the shared GAME stays usable.
 */
package com.dratalia.stardragon.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dratalia.stardragon.GameTestSupport;
import com.dratalia.stardragon.StarDragonConfig;
import com.dratalia.stardragon.init.ModAttachments;
import com.dratalia.stardragon.network.ServerConfigSyncPacket;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.launch.StandInLauncher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class LoginSyncTest {
    /**
     * Static, so both tests drive the same running game and connected player.
     */
    private static final StandInLauncher.Game GAME = GameTestSupport.game();

    // The sign is set on the server only (no packet); the client must learn it from the event's sync.
    private static void setSign(int sign) {
        GAME.serverPlayer.setData(ModAttachments.CONSTELLATION.get(), sign);
    }

    private static int clientSign() {
        // Reads the client player's copy of the attachment, which only a sync can change.
        return GAME.client.player.getData(ModAttachments.CONSTELLATION.get());
    }

    private static void teleport(ServerPlayer player, ServerLevel level) {
        // Lands at a fixed spot with zero velocity and rotation, doing nothing further after the
        // transition.
        player.teleport(new TeleportTransition(level, new Vec3(0.5, 64, 0.5), Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
    }

    @Test
    void constellationReachesClientAtLoginRespawnAndDimensionChange() {
        try {
            GAME.onServer(() -> setSign(7));
            // A relog runs the login path being tested.
            GAME.relog();
            GAME.tick(1);
            assertEquals(7, clientSign(), "login");

            GAME.onServer(() -> {
                setSign(4);
                GAME.server.getPlayerList().respawn(GAME.serverPlayer, false);
            });
            GAME.tick(1);
            assertEquals(4, clientSign(), "respawn");

            GAME.onServer(() -> {
                setSign(9);
                // Moving to the nether is the dimension change; the new sign is set just before
                // it.
                teleport(GAME.serverPlayer, GAME.server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"))));
            });
            GAME.tick(1);
            assertEquals(9, clientSign(), "dimension change");
        } finally {
            GAME.onServer(() -> {
                GameTestSupport.resetPlayer();
                // Returns to the overworld so later tests start where they expect.
                teleport(GAME.serverPlayer, GAME.server.overworld());
            });
            GAME.tick(1);
        }
    }

    @Test
    void serverSettingsReachClientAtLogin() {
        // The current values are saved so finally can put them back.
        var mode = StarDragonConfig.BLOCK_DESTRUCTION_MODE.get();
        var laser = StarDragonConfig.STAR_LASER_BLOCK_DESTRUCTION.get();
        try {
            StarDragonConfig.BLOCK_DESTRUCTION_MODE.set(StarDragonConfig.BlockDestructionMode.OFF);
            StarDragonConfig.STAR_LASER_BLOCK_DESTRUCTION.set(StarDragonConfig.BlockDestructionSkillSetting.ON);
            // A snapshot of the payloads already received, so only a packet from this relog can
            // match.
            List<CustomPacketPayload> before = NetworkRegistry.clientReceived();
            GAME.relog();
            ServerConfigSyncPacket sync = (ServerConfigSyncPacket) NetworkRegistry.clientReceived().stream()
                    .filter(p -> p instanceof ServerConfigSyncPacket && before.stream().noneMatch(b -> b == p)).findFirst().orElseThrow();
            assertEquals(StarDragonConfig.BlockDestructionMode.OFF.ordinal(), sync.blockDestructionModeOrdinal());
            assertEquals(StarDragonConfig.TIME_ABILITY_MODE.get().name(), sync.timeAbilityMode());
            // The serialized skill settings must match in full, including the star laser setting
            // changed to ON above.
            assertEquals(StarDragonConfig.serializeSkillSettings(), sync.skillSettings());
        } finally {
            StarDragonConfig.BLOCK_DESTRUCTION_MODE.set(mode);
            StarDragonConfig.STAR_LASER_BLOCK_DESTRUCTION.set(laser);
            // A tick after restoring the settings, before the next test runs.
            GAME.tick(1);
        }
    }
}
