/*
 * Static helpers that cast an entity to IStarAttachments and forward each call to it, plus shorter
 * aliases and direct access to the whole store. They reach the store through the interface, not
 * through the Forge capability lookup.
 */
package com.dratalia.stardragon.capability;

import java.util.Optional;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/** 取附加工具：实体属性访问器入口（entity.getData 风格的静态转调）。 */
public final class StarAttachments {

    private StarAttachments() {
    }

    /** 读取附加值；实体需实现 {@link IStarAttachments}，否则转型抛 ClassCastException。 */
    public static <T> T getData(Entity entity, AttachmentType<T> type) {
        // Forwards to the interface's getData, which creates and stores the default on the first
        // read, so even a read can change the store.
        return ((IStarAttachments) entity).getData(type);
    }

    public static <T> void setData(Entity entity, AttachmentType<T> type, T value) {
        ((IStarAttachments) entity).setData(type, value);
    }

    @Nullable
    public static <T> Optional<T> getExistingData(Entity entity, AttachmentType<T> type) {
        return ((IStarAttachments) entity).getExistingData(type);
    }

    public static <T> boolean hasData(Entity entity, AttachmentType<T> type) {
        return ((IStarAttachments) entity).hasData(type);
    }

    public static <T> void removeData(Entity entity, AttachmentType<T> type) {
        ((IStarAttachments) entity).removeData(type);
    }

    // ---- 简写别名 ----

    public static <T> T get(Entity entity, AttachmentType<T> type) {
        // The aliases add no checks of their own; get behaves exactly like getData, including the
        // default creation.
        return getData(entity, type);
    }

    public static <T> void set(Entity entity, AttachmentType<T> type, T value) {
        setData(entity, type, value);
    }

    public static <T> Optional<T> getExisting(Entity entity, AttachmentType<T> type) {
        return getExistingData(entity, type);
    }

    /** 访问整组容器。 */
    public static AttachmentStore store(Entity entity) {
        return ((IStarAttachments) entity).starAttachments();
    }
}
