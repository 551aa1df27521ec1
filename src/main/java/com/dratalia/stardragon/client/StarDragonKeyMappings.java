/*
 * Defines one key mapping, bound to the middle mouse button by default under its own category and
 * active only in game, and registers it with its category through the key-mapping registration
 * event.
 */
package com.dratalia.stardragon.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

public final class StarDragonKeyMappings {
	public static final KeyMapping.Category CATEGORY = new KeyMapping.Category(
			Identifier.fromNamespaceAndPath("star_dragon", "main")
	);
	public static final KeyMapping OPEN_CONSTELLATION = new KeyMapping(
			"key.star_dragon.open_constellation", KeyConflictContext.IN_GAME,
			InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_MIDDLE, CATEGORY
	);

	private StarDragonKeyMappings() {
	}

	@SubscribeEvent
	public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
		event.registerCategory(CATEGORY);
		event.register(OPEN_CONSTELLATION);
	}

	/**
	 * Drains every queued click in one go and reports whether there was any, so several presses
	 * within a tick count as one open request.
	 */
	public static boolean consumeOpenConstellation() {
		boolean clicked = false;
		while (OPEN_CONSTELLATION.consumeClick()) {
			clicked = true;
		}
		return clicked;
	}
}
