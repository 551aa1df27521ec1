/*
 * A single shared registry that maps a constellation index to the description lines shown for it.
 * getDescriptionFor tries the player-specific dynamic provider first, then the static provider,
 * and finally a single translatable "empty" line. Registering a second provider for the same index
 * replaces the earlier one in that map.
 */
package com.dratalia.stardragon.registry;

import com.dratalia.stardragon.StarDragonMod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;

public class ConstellationAbilityRegistry {
    public static final ConstellationAbilityRegistry INSTANCE = new ConstellationAbilityRegistry();

    private final Map<Integer, Supplier<List<MutableComponent>>> staticProviders = new HashMap<>();
    private final Map<Integer, Function<Player, List<MutableComponent>>> dynamicProviders = new HashMap<>();

    private ConstellationAbilityRegistry() {}

    public void register(int index, Supplier<List<MutableComponent>> staticProvider) {
        this.staticProviders.put(index, staticProvider);
    }

    public void registerDynamicProvider(int index, Function<Player, List<MutableComponent>> dynamicProvider) {
        this.dynamicProviders.put(index, dynamicProvider);
    }

    /**
     * A null player skips the dynamic provider. A dynamic provider that returns an empty list
     * falls through to the static one. One that throws, or returns null (which fails at isEmpty),
     * is logged with its index and also falls through.
     */
    public List<MutableComponent> getDescriptionFor(Player player, int index) {
        Function<Player, List<MutableComponent>> dynamic = dynamicProviders.get(index);
        if (dynamic != null && player != null) {
            try {
                List<MutableComponent> desc = dynamic.apply(player);
                if (!desc.isEmpty()) return desc;
            } catch (Exception e) {
                StarDragonMod.LOGGER.error("Dynamic description failed for index {}", index, e);
            }
        }

        Supplier<List<MutableComponent>> staticProvider = staticProviders.get(index);
        // The static supplier's list is returned as it comes. The translatable fallback is used
        // only when neither map holds a usable entry for the index.
        return staticProvider != null
                ? staticProvider.get()
                : List.of(Component.translatable("gui.star_dragon.constellation.effect.empty"));
    }
}
