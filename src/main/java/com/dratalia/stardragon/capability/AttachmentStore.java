/*
 * Holds one entity's attachment values keyed by type, and creates a default on the first get. The
 * types it can copy, save and load are fixed when the store is built, from what the registry holds
 * at that moment, while get, set, has and remove accept any type. save encodes each of those
 * values that has a serializer into bytes under its registry id, and load decodes them back with
 * the same serializer.
 */
package com.dratalia.stardragon.capability;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * 实体附加数据的真实存储。作为 {@link net.minecraftforge.common.capabilities.Capability} 类型，
 * 注册时无需 NBT 参数；持久化由 {@link StarAttachmentsCapability} 在 NBTTag 与本类间往返。
 */
public final class AttachmentStore {

    /** 当前内存值（反序列化与新附加两种来源统一，读写只面向这里）。 */
    private final Map<AttachmentType<?>, Object> values = new HashMap<>();
    /** 仅注册附加的 类型↔id 映射，快照时遍历。 */
    private final Map<AttachmentType<?>, String> namesByType = new HashMap<>();
    private final Map<String, AttachmentType<?>> typesByName = new HashMap<>();

    public AttachmentStore() {
        // A type registered after this constructor runs is unknown to this store, so save, load
        // and copyFrom skip it.
        for (AttachmentType<?> type : AttachmentRegistry.all()) {
            String id = AttachmentRegistry.idOf(type);
            namesByType.put(type, id);
            typesByName.put(id, type);
        }
    }

    /** 取值，缺省用 {@link AttachmentType#createDefault()} 写入并返回。 */
    public <T> T get(AttachmentType<T> type) {
        // A stored null counts as missing, so createDefault runs again.
        Object value = values.get(type);
        if (value == null) {
            value = type.createDefault();
            values.put(type, value);
        }
        return (T) value;
    }

    public <T> Optional<T> getExisting(AttachmentType<T> type) {
        return Optional.ofNullable((T) values.get(type));
    }

    public <T> void set(AttachmentType<T> type, T value) {
        values.put(type, value);
    }

    public <T> boolean has(AttachmentType<T> type) {
        return values.containsKey(type);
    }

    public void remove(AttachmentType<?> type) {
        values.remove(type);
    }

    /** 重生拷贝：仅拷贝已注册且已存在内存值的字段（无值即无内容，无需默认化）。 */
    public void copyFrom(AttachmentStore other) {
        // Walks this store's known types, and afterwards both stores hold the same value objects.
        // Types that other lacks keep this store's value.
        for (AttachmentType<?> type : namesByType.keySet()) {
            Object value = other.values.get(type);
            if (value != null) {
                values.put(type, value);
            }
        }
    }

    /** 快照：只写已注册、已存在内存值且带序列化器的字段。 */
    public CompoundTag save() {
        CompoundTag root = new CompoundTag();
        for (Map.Entry<AttachmentType<?>, Object> entry : values.entrySet()) {
            AttachmentType<?> type = entry.getKey();
            String id = namesByType.get(type);
            if (id == null || entry.getValue() == null) {
                continue;
            }
            // A type without a serializer writes nothing, because writeEntry only acts when
            // serializer() is present.
            writeEntry(root, id, type, entry.getValue());
        }
        return root;
    }

    private <T> void writeEntry(CompoundTag root, String id, AttachmentType<T> type, Object value) {
        type.serializer().ifPresent(serializer -> {
            // The serializer writes into a fresh heap buffer. Its readable bytes are copied into
            // an array, which is passed to m_128382_ under key "d" on a wrapper tag, and the
            // wrapper goes into root under the id.
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            ((AttachmentType.Serializer<T>) serializer).write((T) value, buf);
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            CompoundTag wrapper = new CompoundTag();
            wrapper.m_128382_("d", bytes);
            root.m_128365_(id, wrapper);
        });
    }

    /** 读档：仅把存档中出现且可识别的字段写入内存；缺失的留待 get 时取默认。 */
    public void load(CompoundTag root) {
        // Load never clears values: ids missing from root, or entries that read back null, leave
        // the in-memory value as it was.
        for (Map.Entry<AttachmentType<?>, String> entry : namesByType.entrySet()) {
            String id = entry.getValue();
            if (id == null || !root.m_128441_(id)) {
                continue;
            }
            Object loaded = readEntry(root, id, entry.getKey());
            if (loaded != null) {
                values.put(entry.getKey(), loaded);
            }
        }
    }

    private <T> T readEntry(CompoundTag root, String id, AttachmentType<T> type) {
        Optional<AttachmentType.Serializer<T>> serializerOpt = type.serializer();
        if (serializerOpt.isEmpty()) {
            return null;
        }
        CompoundTag wrapper = root.m_128469_(id);
        if (!wrapper.m_128441_("d")) {
            return null;
        }
        // The bytes under "d" are read by the same serializer that wrote them, so its write and
        // read must agree on the layout.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(wrapper.m_128463_("d")));
        return serializerOpt.get().read(buf);
    }
}
