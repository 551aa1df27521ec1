/*
 * Singleton Storage that append adds to the list of client effect storages when
 * ClientEffectProvider entries are requested for the local player and an aura is active. Nothing
 * is stored: all and isEmpty rebuild the answer from StardustArmorEffectProvider.current on every
 * call, so the remaining time shown is recomputed each time. The storage has no attachment type,
 * ignores ticks and throws on save or load.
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

/**
 * 把星辰护甲效果接入客户端 {@link ClientEffectProvider} 聚合层，交由 DS 的 HUD 效果栏显示。
 */
public final class StardustArmorProviderStorage extends Storage<StardustArmorEffectProvider> {
    private static final StardustArmorProviderStorage INSTANCE = new StardustArmorProviderStorage();

    private StardustArmorProviderStorage() {
    }

    public static List<Storage<? extends ClientEffectProvider>> append(List<Storage<? extends ClientEffectProvider>> storages, Entity entity, Class<?> type) {
        // A null list, another requested type or a non-local entity gets the same list object
        // back.
        if (storages == null || type != ClientEffectProvider.class || !(entity instanceof LocalPlayer)) {
            return storages;
        }
        if (StardustArmorEffectProvider.current() == null) {
            return storages;
        }

        // The input list is copied, never modified; the result has exactly one more element, the
        // singleton.
        List<Storage<? extends ClientEffectProvider>> result = new ArrayList<>(storages);
        result.add(INSTANCE);
        return result;
    }

    @Override
    public Collection<StardustArmorEffectProvider> all() {
        StardustArmorEffectProvider provider = StardustArmorEffectProvider.current();
        if (provider == null) {
            return List.of();
        }
        // Whitelisting is deferred to the first non-empty result.
        StardustArmorEffectProvider.ensureWhitelisted();
        return List.of(provider);
    }

    @Override
    public boolean isType(Class<?> clazz) {
        // True for the provider class and any supertype, such as ClientEffectProvider or
        // StorageEntry.
        return clazz.isAssignableFrom(StardustArmorEffectProvider.class);
    }

    @Override
    public boolean isEmpty() {
        return StardustArmorEffectProvider.current() == null;
    }

    @Override
    public void tick(Entity entity) {
    }

    @Override
    public AttachmentType<?> type() {
        return null;
    }

    @Override
    protected Tag save(HolderLookup.Provider provider, StardustArmorEffectProvider entry) {
        // Entries exist only as live snapshots, so saving and loading are never supported.
        throw new UnsupportedOperationException("星辰护甲 provider 不落盘");
    }

    @Override
    protected StardustArmorEffectProvider load(HolderLookup.Provider provider, CompoundTag tag) {
        throw new UnsupportedOperationException("星辰护甲 provider 不落盘");
    }
}
