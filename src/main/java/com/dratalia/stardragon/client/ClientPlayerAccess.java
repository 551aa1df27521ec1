/*
 * Client-only holder, never instantiated, whose single static method returns a Player read from a
 * static accessor on the Minecraft client.
 */
package com.dratalia.stardragon.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ClientPlayerAccess {
    private ClientPlayerAccess() {
    }

    public static Player player() {
        return Minecraft.m_91087_().f_91074_;
    }
}
