/*
 * Draws the starlight percentage and an optional countdown as text just above the vanilla
 * right-side status bars. The values come from setDisplayData and are held in static fields until
 * the next update. Rendering happens only for a local dragon player whose species carries the
 * starlight flux penalty, while the GUI is visible and the game mode can hurt the player. The
 * countdown is drawn right after the percentage text and reads as protection time or time until
 * night, depending on the flag.
 */
package com.dratalia.stardragon.client;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.penalty.DragonPenalty;

import com.dratalia.stardragon.StarDragonMod;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.NotNull;

public class StarlightHudOverlay {
	public static final Identifier ID = StarDragonMod.res("starlight_hud");

	private static final ResourceKey<DragonPenalty> STARLIGHT_FLUX = ResourceKey.create(
			DragonPenalty.REGISTRY,
			Identifier.parse("star_dragon:starlight_flux")
	);

	private static int serverPercent = 100;
	/**
	 * -1 hides the countdown; it is the value used until the first update arrives.
	 */
	private static int serverCountdown = -1;
	private static boolean isEffectCd = false;

	public static void setDisplayData(int percent, int countdownSeconds, boolean effectProtection) {
		serverPercent = percent;
		serverCountdown = countdownSeconds;
		isEffectCd = effectProtection;
	}

	// 手动绘制版 HUD 渲染
	public static void render(@NotNull GuiGraphicsExtractor graphics, @NotNull DeltaTracker tracker) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		if (player == null || mc.options.hideGui) return;

		if (mc.gameMode == null || !mc.gameMode.canHurtPlayer()) return;

		DragonStateHandler handler = DragonStateProvider.getData(player);
		if (handler == null || !handler.isDragon()) return;

		if (handler.species() == null) return;

		boolean hasStarlightFlux = handler.species().value().penalties().stream()
				.anyMatch(p -> p.is(STARLIGHT_FLUX));

		if (!hasStarlightFlux) return;

		int guiWidth = mc.getWindow().getGuiScaledWidth();
		int guiHeight = mc.getWindow().getGuiScaledHeight();

		// 取原版右侧状态栏当前已占用的高度 (rightHeight)
		int rightHeight = mc.gui.rightHeight;
		// Combined with the -10 below, the text line lands at guiHeight - rightHeight. For
		// example, with height 240 and rightHeight 49 it sits at y 191.
		int barTop = guiHeight - (rightHeight - 10);

		// 右侧状态栏的左侧起点 X = 屏幕中心(guiWidth / 2) + 91 - 81
		int barLeft = (guiWidth / 2) + 91 - 81;

		int x = barLeft;
		// 紧贴在状态栏的正上方
		int y = barTop - 10;

		// 星辉百分比
		String pctText = I18n.get("gui.star_dragon.hud.starlight", serverPercent);
		// Countdown starts one space-width after the percentage text.
		int cx = x + mc.font.width(pctText) + mc.font.width(" ");
		int pctColor = 0xFFA0C8FF;
		graphics.text(mc.font, pctText, x, y, pctColor);

		// 倒计时
		if (serverCountdown >= 0) {
			String label = isEffectCd
					? I18n.get("gui.star_dragon.hud.protection_label")
					: I18n.get("gui.star_dragon.hud.until_night_label");

			String cd;
			// Very large values are shown as infinite instead of minutes.
			if (serverCountdown >= Integer.MAX_VALUE / 2) {
				cd = label + "∞"; // 无限倒计时
			} else {
				// Seconds are shown as m:ss, so 125 becomes "2:05".
				cd = label + (serverCountdown / 60) + ":" + String.format("%02d", serverCountdown % 60);
			}
			int cdColor = 0xFFFFD700;
			graphics.text(mc.font, cd, cx, y, cdColor);
		}
	}
}
