/*
 * Injects a singleton Storage into the list of client effect storages so the gravity domain entry
 * shows in the HUD effect bar. append adds it only for ClientEffectProvider queries on the local
 * player while a domain contains that player. all and isEmpty recompute that state through
 * GravityDomainEffectProvider.current on each call instead of keeping entries. The storage has no
 * attachment type, does nothing when ticked and refuses to save or load.
 */
package com.dratalia.stardragon.client;

import by.dragonsurvivalteam.dragonsurvival.common.compat.attachments.AttachmentType;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.Storage;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.ClientEffectProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;

public final class GravityDomainProviderStorage extends Storage<GravityDomainEffectProvider> {
    private static final GravityDomainProviderStorage INSTANCE = new GravityDomainProviderStorage();

    private GravityDomainProviderStorage() {
    }

    public static List<Storage<? extends ClientEffectProvider>> append(List<Storage<? extends ClientEffectProvider>> storages, Entity entity, Class<?> type) {
        // Anything else, including a null list, is returned unchanged as the same object.
        if (storages != null && type == ClientEffectProvider.class && entity instanceof LocalPlayer) {
            if (GravityDomainEffectProvider.current() == null) {
                return storages;
            }

            // A copy is extended so the caller's list is never modified; the result has exactly
            // one extra element.
            List<Storage<? extends ClientEffectProvider>> result = new ArrayList<>(storages);
            result.add(INSTANCE);
            return result;
        }
        return storages;
    }

    @Override
    public Collection<GravityDomainEffectProvider> all() {
        GravityDomainEffectProvider provider = GravityDomainEffectProvider.current();
        if (provider == null) {
            return List.of();
        }
        // Whitelisting happens lazily here, the first time a non-empty result is produced.
        GravityDomainEffectProvider.ensureWhitelisted();
        return List.of(provider);
    }

    @Override
    public boolean isType(Class<?> clazz) {
        // True for the provider class and any of its supertypes, such as ClientEffectProvider,
        // StorageEntry or Object.
        return clazz.isAssignableFrom(GravityDomainEffectProvider.class);
    }

    @Override
    public boolean isEmpty() {
        return GravityDomainEffectProvider.current() == null;
    }

    @Override
    public void tick(Entity entity) {
    }

    @Override
    public AttachmentType<?> type() {
        return null;
    }

    @Override
    protected Tag save(HolderLookup.Provider provider, GravityDomainEffectProvider entry) {
        // Entries are rebuilt from live state, so persistence is never supported; both save and
        // load throw.
        throw new UnsupportedOperationException("引力场 provider 不落盘");
    }

    @Override
    protected GravityDomainEffectProvider load(HolderLookup.Provider provider, CompoundTag tag) {
        throw new UnsupportedOperationException("引力场 provider 不落盘");
    }
}
