/*
 * Keeps a two-way static mapping between attachment types and string ids. register fills both
 * maps, idOf looks a type up by reference identity, and byId and all read the id map in
 * registration order.
 */
package com.dratalia.stardragon.capability;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 附加类型 ↔ 稳定字符串 id 的注册表。
 * 存档持久化只用这串 id 做键，重排/重命名附加常量不影响旧存档。
 */
public final class AttachmentRegistry {

    // 类型按引用身份查 id；id 表保持注册顺序
    private static final Map<AttachmentType<?>, String> IDS = new IdentityHashMap<>();
    private static final Map<String, AttachmentType<?>> BY_ID = new LinkedHashMap<>();

    private AttachmentRegistry() {
    }

    /** 注册附加并分配 id。 */
    public static void register(String id, AttachmentType<?> type) {
        // The two maps are updated separately, so registering a type again under a new id leaves
        // the old id still resolving to it in byId.
        IDS.put(type, id);
        BY_ID.put(id, type);
    }

    public static String idOf(AttachmentType<?> type) {
        return IDS.get(type);
    }

    public static AttachmentType<?> byId(String id) {
        return BY_ID.get(id);
    }

    public static Collection<AttachmentType<?>> all() {
        return BY_ID.values();
    }
}
