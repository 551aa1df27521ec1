// Stand-in for Minecraft (not served here): only the members this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;

/** A stack of model transforms (position matrix and normal matrix). */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        Pose top = last();
        poses.push(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void popPose() {
        if (poses.size() == 1) {
            throw new IllegalStateException("Pose stack underflow");
        }
        poses.pop();
    }

    public Pose last() {
        return poses.peek();
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        last().pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        Pose top = last();
        top.pose.scale(x, y, z);
        if (x != y || y != z) {
            top.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
        } else if (x < 0) {
            top.normal.scale(-1.0F);
        }
    }

    public void mulPose(Quaternionfc rotation) {
        Pose top = last();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }
    }
}
