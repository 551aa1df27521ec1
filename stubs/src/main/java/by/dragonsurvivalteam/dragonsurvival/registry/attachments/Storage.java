// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.registry.attachments;

import by.dragonsurvivalteam.dragonsurvival.common.compat.attachments.AttachmentType;
import java.util.Collection;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;

public abstract class Storage<T extends StorageEntry> {
    public abstract Collection<T> all();

    public abstract boolean isType(Class<?> type);

    public abstract boolean isEmpty();

    public abstract void tick(Entity entity);

    public abstract AttachmentType<?> type();

    protected abstract Tag save(HolderLookup.Provider provider, T entry);

    protected abstract T load(HolderLookup.Provider provider, CompoundTag tag);
}
