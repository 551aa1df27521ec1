// Stand-in for Minecraft (not served here): only the members this mod calls.
package com.mojang.blaze3d.buffers;

/** A GPU buffer of a given size; no GPU memory is behind it. */
public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_VERTEX = 32;
    public static final int USAGE_UNIFORM = 128;

    private final long size;

    public GpuBuffer(int usage, long size) {
        this.size = size;
    }

    public long size() {
        return size;
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size);
    }

    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > size) {
            throw new IllegalArgumentException("Slice " + offset + "+" + length + " outside buffer of size " + size);
        }
        return new GpuBufferSlice(this, offset, length);
    }

    @Override
    public void close() {
    }
}
