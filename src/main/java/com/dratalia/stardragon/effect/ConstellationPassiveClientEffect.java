/*
 * On each client tick, consumes one press of the open-constellation key, then opens
 * ConstellationScreen with the player's constellation attachment value. It only opens if a player
 * exists, no screen is open and the player has the constellation_passive ability at a level above
 * 0. The press is consumed before these checks, so a press that fails them is discarded rather
 * than kept for a later tick.
 */
package com.dratalia.stardragon.effect;

import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;

import com.dratalia.stardragon.client.StarDragonKeyMappings;
import com.dratalia.stardragon.client.gui.ConstellationScreen;
import com.dratalia.stardragon.init.ModAttachments;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Handles the keyboard shortcut for opening constellation screen.
 */
@EventBusSubscriber(modid = "star_dragon", value = Dist.CLIENT)
public class ConstellationPassiveClientEffect {

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();

        // 检查按键点击
        if (!StarDragonKeyMappings.consumeOpenConstellation()) return;

        // With any screen already open the shortcut does nothing, so it never replaces another
        // menu.
        if (mc.player == null || mc.screen != null) return;

        // 检查玩家是否拥有 constellation_passive 技能（不限制必须是星龙）
        MagicData magic = MagicData.getData(mc.player);
        ResourceKey<DragonAbility> key = ResourceKey.create(
                DragonAbility.REGISTRY, Identifier.parse("star_dragon:constellation_passive"));
        DragonAbilityInstance instance = magic.getAbilities().get(key);

        // An ability present at level 0 counts as not owned.
        if (instance == null || instance.level() <= 0) {
            return;
        }

        // 读取玩家星座数据并打开界面
        int current = mc.player.getData(ModAttachments.CONSTELLATION.get());
        // The screen receives the current constellation value as its starting state.
        mc.setScreen(new ConstellationScreen(current));
    }
}
