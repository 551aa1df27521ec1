/*
 * Wraps one AttachmentStore per attached entity and exposes it through Forge's capability lookup,
 * answering only for CAPABILITY and returning empty for any other. NBT save and load go straight
 * to the store's save and load, and invalidate ends the exposed LazyOptional.
 */
package com.dratalia.stardragon.capability;

import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 实体星辰附加数据的 Capability 容器。
 *
 * <p>任意实体可拥有（需在 {@link net.minecraftforge.event.AttachCapabilitiesEvent AttachCapabilitiesEvent&lt;Entity&gt;}
 * 中 {@code event.addCapability(KEY, new StarAttachmentsCapability())} 挂载）。磁盘存档经 NBTTag 往返。</p>
 */
public class StarAttachmentsCapability implements ICapabilitySerializable<CompoundTag> {

    /**
     * Forge fills this in once AttachmentStore is registered in StarAttachmentsRegistration, and
     * getCapability compares against it by reference.
     */
    public static final Capability<AttachmentStore> CAPABILITY =
            CapabilityManager.get(new CapabilityToken<>() {});

    private final AttachmentStore store = new AttachmentStore();
    /**
     * Resolves to this same store, so every caller of getCapability shares one instance until
     * invalidate is called.
     */
    private final LazyOptional<AttachmentStore> optional = LazyOptional.of(() -> store);

    public AttachmentStore store() {
        return store;
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        return cap == CAPABILITY ? optional.cast() : LazyOptional.empty();
    }

    @Override
    public CompoundTag serializeNBT() {
        return store.save();
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        // Entries absent from nbt keep what the store already held, since load does not clear it.
        store.load(nbt);
    }

    /** 使容器的 LazyOptional 失效。 */
    public void invalidate() {
        optional.invalidate();
    }

    /** 构造新容器的工厂。 */
    public static Supplier<StarAttachmentsCapability> provider() {
        return StarAttachmentsCapability::new;
    }
}
