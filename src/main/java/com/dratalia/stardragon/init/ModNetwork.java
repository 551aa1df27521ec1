/*
 * Declares every custom packet the mod sends, with its type, codec and handler, on the registrar
 * that is passed in. Each registration fixes the direction: one packet travels both ways, a few go
 * from client to server, and most go from server to client. Packets marked optional are not
 * required to be present on both sides. The handlers only forward to each packet class's static
 * handleServer, handleClient or handle method, which does the actual work.
 */
package com.dratalia.stardragon.init;

import com.dratalia.stardragon.network.ConstellationFlashPacket;
import com.dratalia.stardragon.network.EasterEggTriggerPacket;
import com.dratalia.stardragon.network.LaserBeamPacket;
import com.dratalia.stardragon.network.OpStatusPacket;
import com.dratalia.stardragon.network.ScreenShakePacket;
import com.dratalia.stardragon.network.ServerConfigPacket;
import com.dratalia.stardragon.network.ServerConfigSyncPacket;
import com.dratalia.stardragon.network.SetConstellationPacket;
import com.dratalia.stardragon.network.StarLaserMagicPacket;
import com.dratalia.stardragon.network.SyncBlackHoleBlockSuctionPacket;
import com.dratalia.stardragon.network.SyncBlackHoleBurstPacket;
import com.dratalia.stardragon.network.SyncConstellationPacket;
import com.dratalia.stardragon.network.SyncFirstNightPacket;
import com.dratalia.stardragon.network.SyncMagicCirclePacket;
import com.dratalia.stardragon.network.SyncMeteorShowerPacket;
import com.dratalia.stardragon.network.SyncMeteorShowerProgressPacket;
import com.dratalia.stardragon.network.SyncMultiRingMagicCirclePacket;
import com.dratalia.stardragon.network.SyncStarConversionPacket;
import com.dratalia.stardragon.network.SyncStarPowerPacket;
import com.dratalia.stardragon.network.SyncStardustArmorPacket;
import com.dratalia.stardragon.network.SyncSupernovaEffectPacket;
import com.dratalia.stardragon.network.SyncTimeSpeed;

import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ModNetwork {

    /**
     * Must be called with the registrar while payload handlers are being registered. A packet that
     * is not listed here cannot be sent or received.
     */
    public static void register(final PayloadRegistrar registrar) {
        // A bidirectional registration takes two handlers. The first runs when the server receives
        // the packet, and the second runs when the client receives it.
        registrar.playBidirectional(
                OpStatusPacket.TYPE,
                OpStatusPacket.STREAM_CODEC,
                (payload, context) -> OpStatusPacket.handleServer(payload, context),
                (payload, context) -> OpStatusPacket.handleClient(payload, context)
        );

        // Client-to-server packets only need a server handler.
        registrar.playToServer(
                SetConstellationPacket.TYPE,
                SetConstellationPacket.STREAM_CODEC,
                (payload, context) -> SetConstellationPacket.handleServer(payload, context)
        );

        // Like the packet above, this is neither bidirectional nor optional, so both sides must
        // know it for the connection to proceed.
        registrar.playToServer(
                SyncTimeSpeed.TYPE,
                SyncTimeSpeed.STREAM_CODEC,
                (payload, context) -> SyncTimeSpeed.handleServer(payload, context)
        );

        // The first server-to-client registrations, up to SyncStarConversionPacket, have no
        // optional() call. That makes them required on both ends of the connection.
        registrar.playToClient(
                SyncConstellationPacket.TYPE,
                SyncConstellationPacket.STREAM_CODEC,
                (payload, context) -> SyncConstellationPacket.handleClient(payload, context)
        );

        registrar.playToClient(
                SyncStarConversionPacket.TYPE,
                SyncStarConversionPacket.STREAM_CODEC,
                (payload, context) -> SyncStarConversionPacket.handleClient(payload, context)
        );

        // optional() lets a connection go ahead even when the other side does not know this
        // payload, unlike the required entries above.
        registrar.playToServer(
                ServerConfigPacket.TYPE,
                ServerConfigPacket.STREAM_CODEC,
                (payload, context) -> ServerConfigPacket.handleServer(payload, context)
        ).optional();

        // Every registration from here to the end of the method is server-to-client and optional.
        registrar.playToClient(
                ServerConfigSyncPacket.TYPE,
                ServerConfigSyncPacket.STREAM_CODEC,
                (payload, context) -> ServerConfigSyncPacket.handleClient(payload, context)
        ).optional();

        registrar.playToClient(
                SyncMagicCirclePacket.TYPE,
                SyncMagicCirclePacket.STREAM_CODEC,
                (payload, context) -> SyncMagicCirclePacket.handleClient(payload, context)
        ).optional();

        registrar.playToClient(
                StarLaserMagicPacket.TYPE,
                StarLaserMagicPacket.STREAM_CODEC,
                (payload, context) -> StarLaserMagicPacket.handleClient(payload, context)
        ).optional();

        registrar.playToClient(
                SyncMultiRingMagicCirclePacket.TYPE,
                SyncMultiRingMagicCirclePacket.STREAM_CODEC,
                (payload, context) -> SyncMultiRingMagicCirclePacket.handleClient(payload, context)
        ).optional();

        registrar.playToClient(
                SyncSupernovaEffectPacket.TYPE,
                SyncSupernovaEffectPacket.STREAM_CODEC,
                (payload, context) -> SyncSupernovaEffectPacket.handleClient(payload, context)
        ).optional();

        registrar.playToClient(
                EasterEggTriggerPacket.TYPE,
                EasterEggTriggerPacket.STREAM_CODEC,
                (payload, context) -> EasterEggTriggerPacket.handleClient(payload, context)
        ).optional();

        registrar.playToClient(
                SyncFirstNightPacket.TYPE,
                SyncFirstNightPacket.STREAM_CODEC,
                (payload, context) -> SyncFirstNightPacket.handleClient(payload, context)
        ).optional();

        registrar.playToClient(
                SyncStarPowerPacket.TYPE,
                SyncStarPowerPacket.STREAM_CODEC,
                (payload, context) -> SyncStarPowerPacket.handleClient(payload, context)
        ).optional();

        registrar.playToClient(
                LaserBeamPacket.TYPE,
                LaserBeamPacket.STREAM_CODEC,
                (payload, context) -> LaserBeamPacket.handleClient(payload, context)
        ).optional();

        registrar.playToClient(
                ScreenShakePacket.TYPE,
                ScreenShakePacket.STREAM_CODEC,
                (payload, context) -> ScreenShakePacket.handleClient(payload, context)
        ).optional();

        registrar.playToClient(
                ConstellationFlashPacket.TYPE,
                ConstellationFlashPacket.STREAM_CODEC,
                (payload, context) -> ConstellationFlashPacket.handleClient(payload, context)
        ).optional();

        registrar.playToClient(
                SyncMeteorShowerPacket.TYPE,
                SyncMeteorShowerPacket.STREAM_CODEC,
                (payload, context) -> SyncMeteorShowerPacket.handleClient(payload, context)
        ).optional();

        registrar.playToClient(
                SyncMeteorShowerProgressPacket.TYPE,
                SyncMeteorShowerProgressPacket.STREAM_CODEC,
                (payload, context) -> SyncMeteorShowerProgressPacket.handleClient(payload, context)
        ).optional();

        // This entry uses the members CODEC and handle instead of STREAM_CODEC and handleClient.
        // It is registered the same way as the others, with only the names differing.
        registrar.playToClient(
                SyncBlackHoleBurstPacket.TYPE,
                SyncBlackHoleBurstPacket.CODEC,
                (payload, context) -> SyncBlackHoleBurstPacket.handle(payload, context)
        ).optional();

        registrar.playToClient(
                SyncBlackHoleBlockSuctionPacket.TYPE,
                SyncBlackHoleBlockSuctionPacket.STREAM_CODEC,
                (payload, context) -> SyncBlackHoleBlockSuctionPacket.handleClient(payload, context)
        ).optional();

        // The last registration. Its handler runs only on the client, as with every playToClient
        // entry above.
        registrar.playToClient(
                SyncStardustArmorPacket.TYPE,
                SyncStardustArmorPacket.STREAM_CODEC,
                (payload, context) -> SyncStardustArmorPacket.handleClient(payload, context)
        ).optional();
    }
}
