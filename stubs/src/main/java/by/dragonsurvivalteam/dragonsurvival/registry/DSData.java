// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.registry;

import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.ActionContainer;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.DragonSpecies;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.activation.Activation;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.activation.ChanneledActivation;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.activation.PassiveActivation;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.activation.SimpleActivation;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.block_effects.AbilityBlockEffect;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.targeting.AbilityTargeting;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.targeting.ShapeTargeting;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.targeting.TargetingMode;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.penalty.DragonPenalty;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.Reader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.enchantment.LevelBasedValue;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * DS's data-driven registries: abilities, penalties and species read from data/<ns>/dragonsurvival/<registry>/<path>.json
 * (tags from data/<ns>/tags/dragonsurvival/<registry>/<path>.json). Effects decode through the registered effect codecs.
 */
public final class DSData {
    private static final Map<ResourceKey<DragonAbility>, Holder.Reference<DragonAbility>> ABILITIES = new LinkedHashMap<>();
    private static final Map<ResourceKey<DragonPenalty>, Holder.Reference<DragonPenalty>> PENALTIES = new LinkedHashMap<>();
    private static final Map<ResourceKey<DragonSpecies>, Holder.Reference<DragonSpecies>> SPECIES = new LinkedHashMap<>();

    private DSData() {
    }

    public static Optional<Holder.Reference<DragonSpecies>> species(ResourceKey<DragonSpecies> key) {
        return Optional.ofNullable(SPECIES.get(key));
    }

    public static Optional<Holder.Reference<DragonAbility>> ability(ResourceKey<DragonAbility> key) {
        return Optional.ofNullable(ABILITIES.get(key));
    }

    /** Replaces the loaded entries with those among the resources (path such as "data/ns/dragonsurvival/dragon_ability/x.json" -> content). */
    public static void load(Map<String, URL> resources) throws IOException {
        // In this stub, abilities, penalties and species are parsed by hand from the given
        // resource map and kept in static maps that each load call clears and refills, unlike
        // Dragon Survival, which registers these as datapack registries that the game decodes with
        // their codecs and reaches through the registry access.
        ABILITIES.clear();
        PENALTIES.clear();
        SPECIES.clear();
        for (var entry : files(resources, "dragon_penalty").entrySet()) {
            ResourceKey<DragonPenalty> key = ResourceKey.create(DragonPenalty.REGISTRY, entry.getKey());
            PENALTIES.put(key, new Holder.Reference<>(key, penalty(entry.getValue())));
        }
        for (var entry : files(resources, "dragon_ability").entrySet()) {
            ResourceKey<DragonAbility> key = ResourceKey.create(DragonAbility.REGISTRY, entry.getKey());
            ABILITIES.put(key, new Holder.Reference<>(key, ability(entry.getKey(), entry.getValue())));
        }
        for (var entry : files(resources, "dragon_species").entrySet()) {
            ResourceKey<DragonSpecies> key = ResourceKey.create(DragonSpecies.REGISTRY, entry.getKey());
            SPECIES.put(key, new Holder.Reference<>(key, species(resources, entry.getValue())));
        }
    }

    /** id -> JSON of every data/<ns>/dragonsurvival/<registry>/<path>.json. */
    private static Map<Identifier, JsonObject> files(Map<String, URL> resources, String registry) throws IOException {
        Map<Identifier, JsonObject> files = new LinkedHashMap<>();
        for (var resource : new TreeMap<>(resources).entrySet()) {
            String[] parts = resource.getKey().split("/", 5);
            if (parts.length == 5 && parts[0].equals("data") && parts[2].equals("dragonsurvival") && parts[3].equals(registry) && parts[4].endsWith(".json")) {
                String path = parts[4].substring(0, parts[4].length() - ".json".length());
                files.put(Identifier.fromNamespaceAndPath(parts[1], path), read(resource.getValue()));
            }
        }
        return files;
    }

    private static JsonObject read(URL url) throws IOException {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    // Abilities

    private static DragonAbility ability(Identifier id, JsonObject json) {
        Activation activation = activation(json.getAsJsonObject("activation"));
        Optional<DragonAbility.Upgrade> upgrade = Optional.ofNullable(json.getAsJsonObject("upgrade")).map(object -> new DragonAbility.Upgrade(
                Identifier.parse(object.get("upgrade_type").getAsString()),
                object.has("maximum_level") ? object.get("maximum_level").getAsInt() : 1,
                lbv(object, "level_requirement")));
        List<ActionContainer> actions = new ArrayList<>();
        if (json.has("actions")) {
            for (JsonElement element : json.getAsJsonArray("actions")) {
                actions.add(action(element.getAsJsonObject()));
            }
        }
        for (ActionContainer action : actions) {
            if (activation instanceof PassiveActivation && action.triggerPoint() != ActionContainer.TriggerPoint.DEFAULT) {
                throw new IllegalStateException("Passive ability " + id + " may only use the trigger point default");
            }
            if (!(activation instanceof ChanneledActivation) && action.triggerPoint() == ActionContainer.TriggerPoint.CHANNEL_COMPLETION) {
                throw new IllegalStateException("Ability " + id + " uses channel_completion but is not channeled");
            }
        }
        List<DragonAbility.Icon> icons = new ArrayList<>();
        for (JsonElement element : json.getAsJsonObject("icon").getAsJsonArray("texture_entries")) {
            JsonObject entry = element.getAsJsonObject();
            icons.add(new DragonAbility.Icon(Identifier.parse(entry.get("texture_resource").getAsString()), entry.has("from_level") ? entry.get("from_level").getAsInt() : 0));
        }
        return new DragonAbility(activation, upgrade, condition(json, "usage_blocked"), actions, icons);
    }

    private static Activation activation(JsonObject json) {
        String type = json.get("activation_type").getAsString();
        return switch (type) {
            case "dragonsurvival:passive" -> new PassiveActivation(manaCost(json), lbv(json, "cooldown"),
                    json.has("trigger") ? json.getAsJsonObject("trigger").get("trigger_type").getAsString() : PassiveActivation.CONSTANT);
            case "dragonsurvival:simple" -> new SimpleActivation(lbv(json, "initial_mana_cost"), lbv(json, "cast_time"), lbv(json, "cooldown"));
            case "dragonsurvival:channeled" -> new ChanneledActivation(lbv(json, "initial_mana_cost"), manaCost(json), lbv(json, "cast_time"),
                    lbv(json, "cooldown"), lbv(json, "max_duration"));
            default -> throw new IllegalStateException("Unknown activation_type " + type);
        };
    }

    private static Optional<Activation.ManaCost> manaCost(JsonObject json) {
        return Optional.ofNullable(json.getAsJsonObject("continuous_mana_cost")).map(object -> new Activation.ManaCost(
                "reserved".equals(object.get("type").getAsString()), decode(LevelBasedValue.CODEC, object.get("amount"))));
    }

    private static ActionContainer action(JsonObject json) {
        ActionContainer.TriggerPoint point = json.has("trigger_point")
                ? ActionContainer.TriggerPoint.valueOf(json.get("trigger_point").getAsString().toUpperCase(Locale.ROOT))
                : ActionContainer.TriggerPoint.DEFAULT;
        LevelBasedValue rate = lbv(json, "trigger_rate").orElse(LevelBasedValue.constant(1));
        return new ActionContainer(targeting(json.getAsJsonObject("target_selection")), point, rate);
    }

    private static AbilityTargeting targeting(JsonObject json) {
        String type = json.get("target_type").getAsString();
        JsonObject applied = json.getAsJsonObject("applied_effects");
        Optional<LootItemCondition> conditions = condition(applied, "target_conditions");
        Either<AbilityTargeting.BlockTargeting, AbilityTargeting.EntityTargeting> target;
        if (applied.has("block_effect")) {
            List<AbilityBlockEffect> effects = new ArrayList<>();
            applied.getAsJsonArray("block_effect").forEach(element -> effects.add(decode(AbilityBlockEffect.CODEC, element)));
            target = Either.left(new AbilityTargeting.BlockTargeting(conditions, effects));
        } else {
            List<AbilityEntityEffect> effects = new ArrayList<>();
            applied.getAsJsonArray("entity_effect").forEach(element -> effects.add(decode(AbilityEntityEffect.CODEC, element)));
            TargetingMode mode = decode(TargetingMode.CODEC, applied.get("targeting_mode"));
            boolean harmful = applied.has("is_harmful") && applied.get("is_harmful").getAsBoolean();
            target = Either.right(new AbilityTargeting.EntityTargeting(conditions, effects, mode, harmful));
        }
        LevelBasedValue zero = LevelBasedValue.constant(0);
        return switch (type) {
            case "dragonsurvival:self" -> new ShapeTargeting(ShapeTargeting.Shape.SELF, target, zero, zero);
            case "dragonsurvival:area" -> new ShapeTargeting(ShapeTargeting.Shape.AREA, target, lbv(json, "radius").orElseThrow(), zero);
            case "dragonsurvival:looking_at" -> new ShapeTargeting(ShapeTargeting.Shape.LOOKING_AT, target, lbv(json, "range").orElseThrow(), zero);
            case "dragonsurvival:disc" -> new ShapeTargeting(ShapeTargeting.Shape.DISC, target, lbv(json, "radius").orElseThrow(),
                    lbv(json, "height").orElse(LevelBasedValue.constant(1)));
            case "dragonsurvival:dragon_breath" -> new ShapeTargeting(ShapeTargeting.Shape.DRAGON_BREATH, target,
                    lbv(json, "range_multiplier").orElse(LevelBasedValue.constant(1)), zero);
            default -> throw new IllegalStateException("Unknown target_type " + type);
        };
    }

    // Penalties

    private static DragonPenalty penalty(JsonObject json) {
        JsonObject trigger = json.getAsJsonObject("trigger");
        Identifier triggerType = Identifier.parse(trigger.get("penalty_trigger").getAsString());
        Optional<DragonPenalty.Supply> supply = Optional.empty();
        if (triggerType.getPath().equals("supply")) {
            supply = Optional.of(new DragonPenalty.Supply(Identifier.parse(trigger.get("supply_type").getAsString()),
                    trigger.get("reduction_rate").getAsFloat(), trigger.get("regeneration_rate").getAsFloat(),
                    DSAttributes.PENALTY_RESISTANCE_TIME));
        }
        return new DragonPenalty(condition(json, "condition"), supply);
    }

    // Species

    private static DragonSpecies species(Map<String, URL> resources, JsonObject json) throws IOException {
        if (!json.has("misc_resources")) {
            throw new IllegalStateException("Species without misc_resources");
        }
        List<Holder<DragonAbility>> abilities = new ArrayList<>();
        for (Identifier id : ids(resources, json.get("abilities"), "dragon_ability")) {
            abilities.add(lookup(ABILITIES, ResourceKey.create(DragonAbility.REGISTRY, id)));
        }
        List<Holder<DragonPenalty>> penalties = new ArrayList<>();
        for (Identifier id : ids(resources, json.get("penalties"), "dragon_penalty")) {
            penalties.add(lookup(PENALTIES, ResourceKey.create(DragonPenalty.REGISTRY, id)));
        }
        double growth = json.has("starting_growth") ? json.get("starting_growth").getAsDouble() : 1;
        DragonSpecies.ManaHandling mana = DragonSpecies.ManaHandling.DEFAULT;
        if (json.has("mana_handling")) {
            JsonObject object = json.getAsJsonObject("mana_handling");
            mana = new DragonSpecies.ManaHandling(number(object, "mana_per_level"), number(object, "max_mana_from_levels"));
        }
        return new DragonSpecies(HolderSet.direct(abilities), HolderSet.direct(penalties), growth, mana);
    }

    private static <T> Holder<T> lookup(Map<ResourceKey<T>, Holder.Reference<T>> entries, ResourceKey<T> key) {
        Holder.Reference<T> holder = entries.get(key);
        if (holder == null) throw new IllegalStateException("Unknown entry " + key);
        return holder;
    }

    /** An id list, a single id or "#tag" (tag files: {"values": [...]}, entries may be tags themselves). */
    private static List<Identifier> ids(Map<String, URL> resources, JsonElement element, String registry) throws IOException {
        List<Identifier> ids = new ArrayList<>();
        if (element == null) return ids;
        if (element.isJsonArray()) {
            for (JsonElement entry : element.getAsJsonArray()) ids.addAll(ids(resources, entry, registry));
            return ids;
        }
        String value = element.getAsString();
        if (!value.startsWith("#")) {
            ids.add(Identifier.parse(value));
            return ids;
        }
        Identifier tag = Identifier.parse(value.substring(1));
        URL file = resources.get("data/" + tag.getNamespace() + "/tags/dragonsurvival/" + registry + "/" + tag.getPath() + ".json");
        if (file == null) {
            throw new IllegalStateException("Unknown tag #" + tag);
        }
        ids.addAll(ids(resources, read(file).getAsJsonArray("values"), registry));
        return ids;
    }

    // JSON helpers

    private static float number(JsonObject json, String key) {
        return json.has(key) ? json.get(key).getAsFloat() : 0;
    }

    private static Optional<LevelBasedValue> lbv(JsonObject json, String key) {
        return json.has(key) ? Optional.of(decode(LevelBasedValue.CODEC, json.get(key))) : Optional.empty();
    }

    private static Optional<LootItemCondition> condition(JsonObject json, String key) {
        return json.has(key) ? Optional.of(decode(LootItemCondition.DIRECT_CODEC, json.get(key))) : Optional.empty();
    }

    private static <T> T decode(Codec<T> codec, JsonElement json) {
        return codec.parse(JsonOps.INSTANCE, json).getOrThrow(message -> new IllegalStateException(message + " in " + json));
    }
}
