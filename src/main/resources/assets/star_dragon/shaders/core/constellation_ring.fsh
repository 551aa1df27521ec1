#version 330

#moj_import <minecraft:dynamictransforms.glsl>

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

// The quad is the ring's bounding square: draw a thin soft band at its edge, from UV alone.
void main() {
    float d = length(texCoord0 - vec2(0.5)) * 2.0;
    float ring = smoothstep(0.90, 0.96, d) * (1.0 - smoothstep(0.98, 1.0, d));
    vec4 color = vertexColor * ColorModulator;
    if (ring * color.a < 0.004) {
        discard;
    }
    fragColor = vec4(color.rgb, color.a * ring);
}
