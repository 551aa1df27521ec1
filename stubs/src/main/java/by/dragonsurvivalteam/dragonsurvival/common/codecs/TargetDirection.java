// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.common.codecs;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Locale;
import net.minecraft.core.Direction;

/** Where a projectile goes: {"direction": "looking_at" | "towards_entity" | a direction name}. */
public record TargetDirection(Either<Type, Direction> direction) {
    public enum Type {
        LOOKING_AT, TOWARDS_ENTITY
    }

    private static final Codec<Either<Type, Direction>> DIRECTION_CODEC = Codec.STRING.comapFlatMap(TargetDirection::parse,
            either -> either.left().map(type -> type.name().toLowerCase(Locale.ROOT))
                    .orElseGet(() -> either.right().orElseThrow().name().toLowerCase(Locale.ROOT)));

    public static final Codec<TargetDirection> CODEC = DIRECTION_CODEC.fieldOf("direction").codec().xmap(TargetDirection::new, TargetDirection::direction);

    private static DataResult<Either<Type, Direction>> parse(String name) {
        for (Type type : Type.values()) {
            if (type.name().equalsIgnoreCase(name)) return DataResult.success(Either.left(type));
        }
        for (Direction direction : Direction.values()) {
            if (direction.name().equalsIgnoreCase(name)) return DataResult.success(Either.right(direction));
        }
        return DataResult.error(() -> "Unknown target direction: " + name);
    }
}
