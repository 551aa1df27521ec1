/*
 * Derives a repeatable name-based UUID from the UTF-8 bytes of namespace:path, so an equal pair
 * always yields the same UUID.
 */
package com.dratalia.stardragon.util;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class NamedUUIDs {
    private NamedUUIDs() {}

    public static UUID of(String namespace, String path) {
        return UUID.nameUUIDFromBytes((namespace + ":" + path).getBytes(StandardCharsets.UTF_8));
    }
}
