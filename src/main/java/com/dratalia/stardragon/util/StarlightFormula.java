/*
 * Turns a rule string into a function from Player to a starlight float. Plain names resolve either
 * to the built-in overworld calculation or against a static registry seeded with max and min. Text
 * starting with a brace is read as a CustomFormula JSON object and converted with toFunction.
 */
package com.dratalia.stardragon.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class StarlightFormula {

	private static final Map<String, Function<Player, Float>> REGISTRY = new HashMap<>();

	static {
		register("max", p -> 1.0f);
		register("min", p -> 0.0f);
	}

	public static void register(String name, Function<Player, Float> formula) {
		REGISTRY.put(name, formula);
	}

	public static Function<Player, Float> get(String name) {
		return REGISTRY.get(name);
	}

	public static Function<Player, Float> parse(String nameOrJson) {
		if (nameOrJson == null)
			return null;
		String trimmed = nameOrJson.trim();
		if (!trimmed.startsWith("{")) {
			if ("overworld".equals(trimmed))
				return StarlightCalculator::calculateBySkyDarken;
			// Unregistered names return null, as a null input does.
			return REGISTRY.get(trimmed);
		}
		// The input is trimmed first, so whitespace before the brace still selects the JSON path.
		return CustomFormula.fromJson(trimmed).toFunction();
	}

	public record CustomFormula(String type, float value, Boolean weather, Boolean skyOpen) {
		public static CustomFormula fromJson(String json) {
			try {
				JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
				// Absent fields default to type fixed, value 0.5, and both factors enabled. Any
				// parse or type error yields that same fixed 0.5 formula.
				String type = obj.has("type") ? obj.get("type").getAsString() : "fixed";
				float value = obj.has("value") ? obj.get("value").getAsFloat() : 0.5f;
				boolean weather = !obj.has("weather") || obj.get("weather").getAsBoolean();
				boolean skyOpen = !obj.has("sky_open") || obj.get("sky_open").getAsBoolean();
				return new CustomFormula(type, value, weather, skyOpen);
			} catch (Exception e) {
				return new CustomFormula("fixed", 0.5f, true, true);
			}
		}

		public Function<Player, Float> toFunction() {
			return switch (type) {
			case "max" -> p -> 1.0f;
			case "min" -> p -> 0.0f;
			case "fixed" -> p -> value;
			case "sky_darken" -> p -> {
				Level level = p.level();
				// Sky darkening is divided by 15, so 15 gives 1.0. It is then multiplied by the
				// weather and sky-open factors when they are enabled; a disabled factor counts as
				// 1.
				float skyDarken = level.getSkyDarken() / 15.0f;
				float weatherFactor = weather ? StarlightCalculator.getWeatherFactor(p) : 1.0f;
				float skyOpenFactor = skyOpen ? StarlightCalculator.getSkyOpenFactor(p) : 1.0f;
				return skyDarken * weatherFactor * skyOpenFactor;
			};
			// Unknown types produce a constant 0 rather than failing.
			default -> p -> 0.0f;
			};
		}
	}
}
