// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jetbrains.annotations.Nullable;

/** An entity known by UUID, resolved in a level when needed. */
public final class EntityReference<T extends Entity> {
    private final UUID uuid;

    private EntityReference(UUID uuid) {
        this.uuid = uuid;
    }

    public static <T extends Entity> EntityReference<T> of(UUID uuid) {
        return new EntityReference<>(uuid);
    }

    public static <T extends Entity> EntityReference<T> of(T entity) {
        return new EntityReference<>(entity.getUUID());
    }

    public UUID getUUID() {
        return uuid;
    }

    @Nullable
    public <E extends Entity> E getEntity(Level level, Class<E> type) {
        Entity entity = level.getEntity(uuid);
        return type.isInstance(entity) ? type.cast(entity) : null;
    }

    @Nullable
    public static LivingEntity getLivingEntity(@Nullable EntityReference<? extends Entity> ref, Level level) {
        return ref == null ? null : ref.getEntity(level, LivingEntity.class);
    }

    public void store(ValueOutput output, String key) {
        // The UUID is saved as a string here, whereas Minecraft writes it through UUIDUtil's codec
        // as an int array, so saves from the two are not interchangeable.
        output.putString(key, uuid.toString());
    }

    @Nullable
    public static <T extends Entity> EntityReference<T> read(ValueInput input, String key) {
        String value = input.getStringOr(key, "");
        try {
            return value.isEmpty() ? null : new EntityReference<>(UUID.fromString(value));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EntityReference<?> other && other.uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
