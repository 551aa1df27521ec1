/*
 * Gives every Entity a starAttachments() method. It returns the AttachmentStore held by
 * StarAttachmentsCapability when the entity resolves one, and otherwise a store owned by this
 * entity that is created on the first call.
 */
package com.dratalia.stardragon.mixin;

import com.dratalia.stardragon.capability.AttachmentStore;
import com.dratalia.stardragon.capability.IStarAttachments;
import com.dratalia.stardragon.capability.StarAttachmentsCapability;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * 为 {@link Entity} 实现 {@link IStarAttachments}，覆盖所有实体类型。
 * <p>
 * 若实体已附加能力（{@link StarAttachmentsCapability}），优先返回能力中的 {@link AttachmentStore}；
 * 否则返回本 Mixin 惰性创建的回退实例。
 * </p>
 */
@Mixin(Entity.class)
public abstract class StarAttachmentsMixin implements IStarAttachments {

    /**
     * Held per entity object and never shared, so data written to it lasts only as long as that
     * entity instance.
     */
    @Unique
    private AttachmentStore starDragon$fallbackStore;

    @Override
    @Unique
    public AttachmentStore starAttachments() {
        Entity self = (Entity) (Object) this;
        // 1) 能力数据优先
        AttachmentStore store = (AttachmentStore) self.getCapability(StarAttachmentsCapability.CAPABILITY)
                .resolve().orElse(null);
        // A capability that resolves to nothing gives null here, and control falls through to the
        // fallback store.
        if (store != null) {
            return store;
        }
        // 2) 懒初始化本 Mixin 自带的回退实例
        if (starDragon$fallbackStore == null) {
            starDragon$fallbackStore = new AttachmentStore();
        }
        return starDragon$fallbackStore;
    }
}
