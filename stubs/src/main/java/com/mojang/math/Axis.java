// Stand-in for Minecraft (not served here): only the members this mod calls.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis: gives the quaternion for a rotation about it. */
@FunctionalInterface
public interface Axis {
    Axis XP = rad -> new Quaternionf().rotationX(rad);
    Axis YP = rad -> new Quaternionf().rotationY(rad);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation(degrees * ((float) Math.PI / 180F));
    }
}
