// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.attachment;

import java.util.Map;
import java.util.Optional;

// Holds data attachments. An implementor only supplies its (mutable) map of values.
public interface IAttachmentHolder {
    Map<AttachmentType<?>, Object> attachmentMap();

    @SuppressWarnings("unchecked")
    default <T> T getData(AttachmentType<T> type) {
        return (T) attachmentMap().computeIfAbsent(type, t -> type.createDefault());
    }

    // The value if one was set or created before; never creates the default.
    @SuppressWarnings("unchecked")
    default <T> Optional<T> getExistingData(AttachmentType<T> type) {
        return Optional.ofNullable((T) attachmentMap().get(type));
    }

    // Returns the previous value, or null.
    @SuppressWarnings("unchecked")
    default <T> T setData(AttachmentType<T> type, T data) {
        return (T) attachmentMap().put(type, data);
    }

    // For a player's respawn: carries over the attachments whose type says copyOnDeath.
    default void copyAttachmentsOnDeath(IAttachmentHolder from) {
        from.attachmentMap().forEach((type, value) -> {
            if (type.copiesOnDeath()) attachmentMap().put(type, value);
        });
    }
}
