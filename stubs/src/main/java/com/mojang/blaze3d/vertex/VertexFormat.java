// Stand-in for Minecraft (not served here): only the members this mod calls.
package com.mojang.blaze3d.vertex;

/** A named vertex layout. */
public class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        QUADS
    }

    public enum IndexType {
        INT
    }
}
