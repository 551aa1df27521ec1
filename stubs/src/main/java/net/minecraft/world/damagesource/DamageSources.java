// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.Nullable;

public class DamageSources {
    private final RegistryAccess registryAccess;
    private final Map<ResourceKey<DamageType>, Holder<DamageType>> fallbacks = new HashMap<>();

    public DamageSources(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    /** The registered damage type, or a plain one under the key if the data has none (vanilla types). */
    private Holder<DamageType> type(ResourceKey<DamageType> key) {
        var registered = registryAccess.lookupOrThrow(Registries.DAMAGE_TYPE).get(key);
        if (registered.isPresent()) return registered.get();
        // Unlike Minecraft, where an unregistered damage type key throws, this stub makes one up
        // and caches it: key minecraft:magic gives message id magic and exhaustion 0.1.
        return fallbacks.computeIfAbsent(key, k -> new Holder.Reference<>(k, new DamageType(k.identifier().getPath(), 0.1F)));
    }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        return new DamageSource(type(key), directEntity, causingEntity);
    }

    public DamageSource magic() {
        return new DamageSource(type(DamageTypes.MAGIC));
    }

    public DamageSource indirectMagic(Entity directEntity, @Nullable Entity causingEntity) {
        return source(DamageTypes.INDIRECT_MAGIC, directEntity, causingEntity);
    }

    public DamageSource explosion(@Nullable Entity directEntity, @Nullable Entity causingEntity) {
        return source(causingEntity != null && directEntity != null ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION,
                directEntity, causingEntity);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return source(DamageTypes.MOB_ATTACK, mob, mob);
    }

    public DamageSource playerAttack(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player, player);
    }
}
