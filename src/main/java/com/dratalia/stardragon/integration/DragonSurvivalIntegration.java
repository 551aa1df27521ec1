/*
 * Logs once that the dragonsurvival integration is data-driven, and builds Identifiers in either
 * the dragonsurvival or the star_dragon namespace.
 */
package com.dratalia.stardragon.integration;

import net.minecraft.resources.Identifier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DragonSurvivalIntegration {
	private static final Logger LOGGER = LogManager.getLogger();

	public static void init() {
		// 所有集成通过数据包完成，Mod本身不需要代码依赖
		LOGGER.info("Star Dragon will integrate with Dragon Survival via datapack");
	}

	/**
	 * Prefixes the given path with the namespace, so "x" becomes dragonsurvival:x. The path must
	 * follow Identifier's character rules.
	 */
	public static Identifier dragonResource(String path) {
		return Identifier.fromNamespaceAndPath("dragonsurvival", path);
	}

	public static Identifier starResource(String path) {
		return Identifier.fromNamespaceAndPath("star_dragon", path);
	}
}
