// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** The first-person camera: at the local player's eyes, looking where the player looks. */
public class Camera {
    private static final float DEG_TO_RAD = (float) Math.PI / 180F;

    private Entity entity() {
        Minecraft mc = Minecraft.getInstance();
        return mc == null ? null : mc.player;
    }

    public Vec3 position() {
        Entity e = entity();
        return e == null ? Vec3.ZERO : e.getEyePosition();
    }

    public Quaternionf rotation() {
        Entity e = entity();
        float yRot = e == null ? 0F : e.getYRot();
        float xRot = e == null ? 0F : e.getXRot();
        return new Quaternionf().rotationYXZ((float) Math.PI - yRot * DEG_TO_RAD, -xRot * DEG_TO_RAD, 0F);
    }

    public Vector3fc forwardVector() {
        return new Vector3f(0F, 0F, -1F).rotate(rotation());
    }

    public Vector3fc upVector() {
        return new Vector3f(0F, 1F, 0F).rotate(rotation());
    }
}
