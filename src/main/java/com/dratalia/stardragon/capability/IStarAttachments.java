/*
 * Gives any implementor the full get, set, existence and remove operations by passing each default
 * method on to the single AttachmentStore that starAttachments returns.
 */
package com.dratalia.stardragon.capability;

import java.util.Optional;

/** 提供星辰附加容器的接口。 */
public interface IStarAttachments {

    /**
     * Every default method calls this anew, so its result decides which store all reads and writes
     * reach.
     */
    AttachmentStore starAttachments();

    default <T> T getData(AttachmentType<T> type) {
        return starAttachments().get(type);
    }

    default <T> void setData(AttachmentType<T> type, T value) {
        starAttachments().set(type, value);
    }

    default <T> Optional<T> getExistingData(AttachmentType<T> type) {
        return starAttachments().getExisting(type);
    }

    default <T> boolean hasData(AttachmentType<T> type) {
        return starAttachments().has(type);
    }

    default <T> void removeData(AttachmentType<T> type) {
        starAttachments().remove(type);
    }
}
