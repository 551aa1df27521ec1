/*
 * Merges every data pack's star_dragon:starlight_dimensions.json into per-dimension rule strings,
 * a default rule and three starlight bar rates. Each resource reload runs reload through the
 * listener. reload builds the merged result in locals first, then publishes it to the volatile
 * fields and StarlightBarConfig, and finally clears the StarlightCalculator cache so old values
 * are not reused.
 */
package com.dratalia.stardragon.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dratalia.stardragon.StarDragonMod;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public class StarlightDimensionRules {

	public static final Identifier LOCATION = Identifier.fromNamespaceAndPath("star_dragon",
			"starlight_dimensions.json");

	/**
	 * Each reload replaces the whole map with an immutable copy, so readers never see a
	 * half-merged state.
	 */
	private static volatile Map<String, String> dimensionRules = Map.of();
	private static volatile String defaultRule = "auto";

	/**
	 * Returns null for a dimension id that no pack listed.
	 */
	public static String getFormula(String dimId) {
		return dimensionRules.get(dimId);
	}

	public static String getDefaultRule() {
		return defaultRule;
	}

	public static void reload(ResourceManager manager) {
		Map<String, String> merged = new LinkedHashMap<>();
		String mergedDefault = "auto";
		// The rates start at these values, and each pack overrides only the keys it sets. For
		// example, if a lower pack sets base_increase_rate to 0.01 and a higher pack omits it, the
		// rate stays 0.01.
		float inc = 0.005f;
		float dec = 0.005f;
		float acc = 1.0f;

		try {
			List<Resource> stack = manager.getResourceStack(LOCATION);
			// Walk the stack from the bottom pack to the top, so higher packs overwrite lower ones
			for (int i = 0; i < stack.size(); i++) {
				try (Reader reader = new InputStreamReader(stack.get(i).open(), StandardCharsets.UTF_8)) {
					// If the root or the dimensions value is not a JSON object, Gson throws here
					// or at getAsJsonObject and the pack walk ends. Whatever earlier packs merged
					// is still published below.
					JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
					if (json.has("dimensions")) {
						JsonObject dims = json.getAsJsonObject("dimensions");
						for (var e : dims.entrySet()) {
							JsonElement val = e.getValue();
							if (val.isJsonPrimitive() && val.getAsJsonPrimitive().isString()) {
								merged.put(e.getKey(), val.getAsString());
							} else if (val.isJsonObject()) {
								// Object rules are kept as compact JSON text starting with a
								// brace, which StarlightFormula.parse reads as a custom formula.
								// Values of other types, such as numbers or arrays, are skipped.
								merged.put(e.getKey(), val.getAsJsonObject().toString());
							}
						}
					}
					if (json.has("default")) {
						JsonElement def = json.get("default");
						if (def.isJsonPrimitive() && def.getAsJsonPrimitive().isString()) {
							mergedDefault = def.getAsString();
						} else if (def.isJsonObject()) {
							mergedDefault = def.getAsJsonObject().toString();
						}
					}
					inc = readFloat(json, "base_increase_rate", inc);
					dec = readFloat(json, "base_decrease_rate", dec);
					acc = readFloat(json, "acceleration_strength", acc);
				}
			}
		} catch (Exception e) {
			StarDragonMod.LOGGER.error("Failed to load starlight_dimensions.json from data packs", e);
		}
		dimensionRules = Map.copyOf(merged);
		defaultRule = mergedDefault;
		StarlightBarConfig.update(inc, dec, acc);
		StarlightCalculator.invalidateCache();
	}

	/**
	 * Returns the fallback when the key is absent or not a number, so a string such as "0.01"
	 * keeps the previous pack's rate.
	 */
	private static float readFloat(JsonObject json, String key, float fallback) {
		if (!json.has(key))
			return fallback;
		JsonElement el = json.get(key);
		if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber()) {
			return el.getAsFloat();
		}
		return fallback;
	}

	public static SimplePreparableReloadListener<Void> createReloadListener() {
		return new SimplePreparableReloadListener<>() {
			@Override
			protected Void prepare(ResourceManager manager, ProfilerFiller profiler) {
				return null;
			}

			@Override
			protected void apply(Void data, ResourceManager manager, ProfilerFiller profiler) {
				reload(manager);
			}
		};
	}
}
