// Stand-in for Minecraft (not served here): only the members this mod calls.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Vector3fc;

/** Writes values into a buffer with std140 alignment (scalars 4 bytes, vec3 16). */
public class Std140Builder {
    private final ByteBuffer buffer;
    private final int start;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer;
        this.start = buffer.position();
    }

    public static Std140Builder intoBuffer(ByteBuffer buffer) {
        return new Std140Builder(buffer.order(ByteOrder.nativeOrder()));
    }

    private void align(int alignment) {
        int offset = buffer.position() - start;
        buffer.position(start + (offset + alignment - 1) / alignment * alignment);
    }

    public Std140Builder putFloat(float value) {
        align(4);
        buffer.putFloat(value);
        return this;
    }

    public Std140Builder putInt(int value) {
        align(4);
        buffer.putInt(value);
        return this;
    }

    public Std140Builder putVec3(float x, float y, float z) {
        align(16);
        buffer.putFloat(x).putFloat(y).putFloat(z);
        return this;
    }

    public Std140Builder putVec3(Vector3fc vec) {
        return putVec3(vec.x(), vec.y(), vec.z());
    }

    /** The written bytes, ready to read from the start. */
    public ByteBuffer get() {
        return buffer.flip();
    }
}
