/*
 * Keeps gravitational-field state alive across player sessions by handing two server events to
 * GravitationalFieldEffect. A player who logs in has their field restored, and the shared static
 * state is reset when the server stops.
 */
package com.dratalia.stardragon.logic;

import com.dratalia.stardragon.effect.GravitationalFieldEffect;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * 重力星域持久化事件监听器。
 *
 * <ul>
 *   <li>玩家登录时恢复星域实体和拉力效果</li>
 *   <li>服务器停止时清理静态群组引用</li>
 * </ul>
 */
public final class GravityDomainPersistence {

    private GravityDomainPersistence() {
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The instanceof check keeps restoration to server-side players only.
            GravitationalFieldEffect.restoreFor(player);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Runs once the server has stopped, so static state does not carry into the next world
        // loaded in the same process.
        GravitationalFieldEffect.resetOnServerStop();
    }
}
