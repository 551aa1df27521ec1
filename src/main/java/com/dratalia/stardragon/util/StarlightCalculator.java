/*
 * Computes a player's starlight value from a formula string chosen per dimension. The choice order
 * is a data-pack rule, then the configured default rule, then a rule inferred from the dimension
 * type, and the result is cached for the most recently resolved dimension. StarlightFormula parses
 * the string into a function. Formulas other than "overworld" also get a bonus from STARCUBESS
 * blocks counted by StarCubesTracker, capped so the total is at most 1. Each player's bonus is
 * cached while their position and dimension stay the same, for up to 20 ticks.
 */
package com.dratalia.stardragon.util;

import com.dratalia.stardragon.StarDragonConfig;
import com.dratalia.stardragon.init.ModAttachments;
import com.dratalia.stardragon.init.StarDragonModMobEffects;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public class StarlightCalculator {
	/**
	 * Single-entry cache holding only the last dimension resolved. Asking about a different
	 * dimension replaces it, and invalidateCache clears it.
	 */
	private static Identifier cachedDim = null;
	private static String cachedFormula = null;

	/** 方块加成缓存：同一位置短时间内避免重复计数 */
	private static final Map<UUID, CachedBonus> bonusCache = new ConcurrentHashMap<>();

	private static class CachedBonus {
		float value;
		BlockPos lastPos;
		long lastTick;
		ResourceKey<Level> dimension;
	}

	public static void clearPlayerCache(UUID uuid) {
		bonusCache.remove(uuid);
	}

	private static String resolveFormula(Level level) {
		Identifier dimId = level.dimension().identifier();
		if (dimId.equals(cachedDim) && cachedFormula != null) {
			return cachedFormula;
		}

		String id = dimId.toString();
		String dataPackRule = StarlightDimensionRules.getFormula(id);
		if (dataPackRule != null) {
			cachedDim = dimId;
			cachedFormula = dataPackRule;
			return cachedFormula;
		}

		String defaultRule = StarlightDimensionRules.getDefaultRule();
		// A default rule of "auto" means the formula is inferred from the dimension type below.
		if (!"auto".equals(defaultRule)) {
			cachedDim = dimId;
			cachedFormula = defaultRule;
			return cachedFormula;
		}

		DimensionType dimType = level.dimensionType();
		// The ceiling test comes first, so a dimension with a ceiling and no skylight gets "min".
		if (dimType.hasCeiling()) {
			cachedFormula = "min";
		} else if (!dimType.hasSkyLight()) {
			cachedFormula = "max";
		} else {
			cachedFormula = "overworld";
		}
		cachedDim = dimId;
		return cachedFormula;
	}

	static void invalidateCache() {
		cachedDim = null;
		cachedFormula = null;
	}

	public static float calculate(Player player) {
		if (player.hasEffect(StarDragonModMobEffects.STARLIGHT_REPLENISH)) {
			return 1.0F;
		}

		Level level = player.level();
		String formula = resolveFormula(level);

		// Before the first night has passed, brightness is capped at 0.5. For example, skyDarken 4
		// gives brightness 0.73 and returns 0.5, while skyDarken 11 gives 0.27 and falls through
		// to the formula.
		if ("overworld".equals(formula) && !player.getData(ModAttachments.FIRST_NIGHT_PASSED.get())) {
			int skyDarken = level.getSkyDarken();
			float brightness = 1.0f - skyDarken / 15.0F;
			if (brightness >= 0.5f) {
				return 0.5f;
			}
		}

		Function<Player, Float> fn = StarlightFormula.parse(formula);
		if (fn != null) {
			float base = fn.apply(player);
			// Only the "overworld" formula skips the cube bonus. The Math.min caps the sum at 1.
			if (!"overworld".equals(formula)) {
				float bonus = getCubesBonus(player);
				return Math.min(1.0F, base + bonus);
			}
			return base;
		}
		return 0.0F;
	}

	static float calculateBySkyDarken(Player player) {
		Level level = player.level();
		// skyDarken ranges over 0–15, so dividing by 15 scales it. For example, 11 becomes 0.73
		// before the weather and sky factors multiply it.
		float skyDarken = level.getSkyDarken() / 15.0F;
		float weather = getWeatherFactor(player);
		float skyOpen = getSkyOpenFactor(player);
		float base = skyDarken * weather * skyOpen;
		float cubesBonus = getCubesBonus(player);
		return Math.min(1.0F, base + cubesBonus);
	}

	private static float getCubesBonus(Player player) {
		BlockPos pos = player.blockPosition();
		long tick = player.level().getGameTime();
		ResourceKey<Level> dimension = player.level().dimension();

		CachedBonus cache = bonusCache.get(player.getUUID());
		// For example, a bonus cached at tick 100 is reused at tick 119 but recomputed at tick
		// 120, or at once if the player moves or changes dimension.
		if (cache != null
				&& cache.dimension.equals(dimension)
				&& cache.lastPos.equals(pos)
				&& tick - cache.lastTick < 20) {
			return cache.value;
		}

		if (player.level() instanceof ServerLevel serverLevel) {
			int range = StarDragonConfig.STARLIGHT_CUBES_RANGE.get();
			int count = StarCubesTracker.countNear(serverLevel, pos, range);
			// Example with per=0.1 and max=0.25: a count of 3 gives min(0.25, 0.3) = 0.25, and a
			// count of 0 gives 0.
			float result = count <= 0 ? 0.0f :
					Math.min(
							StarDragonConfig.STARLIGHT_CUBES_BONUS_MAX.get().floatValue(),
							count * StarDragonConfig.STARLIGHT_CUBES_BONUS_PER.get().floatValue()
					);

			if (cache == null) {
				cache = new CachedBonus();
				bonusCache.put(player.getUUID(), cache);
			}
			cache.value = result;
			cache.lastPos = pos.immutable();
			cache.lastTick = tick;
			cache.dimension = dimension;
			return result;
		}
		// Off a ServerLevel there is no tracker data, so the bonus is 0 and nothing is cached.
		return 0.0f;
	}

	static float getWeatherFactor(Player player) {
		if (player.level().isThundering()) {
			return StarDragonConfig.STARLIGHT_WEATHER_THUNDER_FACTOR.get().floatValue();
		}
		if (player.level().isRaining()) {
			return StarDragonConfig.STARLIGHT_WEATHER_RAIN_FACTOR.get().floatValue();
		}
		return 1.0F;
	}

	static float getSkyOpenFactor(Player player) {
		if (player.level().canSeeSky(player.blockPosition())) {
			return 1.0F;
		}
		return StarDragonConfig.STARLIGHT_SKY_BLOCKED_FACTOR.get().floatValue();
	}
}
