// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;

    /**
     * Ignores block, fluid and entity, which Minecraft uses to pick shapes.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this.from = from;
        this.to = to;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    public enum Block {
        COLLIDER, OUTLINE
    }

    public enum Fluid {
        NONE
    }
}
