#version 330

#moj_import <minecraft:dynamictransforms.glsl>

uniform sampler2D Sampler0; // copy of the scene colour

layout(std140) uniform BlackHoleUniforms {
    float HorizonRatio;  // event horizon, fraction of the billboard radius
    float LensStrength;
    vec3 DiskCenter;     // view space
    vec3 DiskNormal;
    vec3 DiskU;
    vec3 DiskV;
    float DiskTime;      // seconds
    float DiskIntensity;
    int EnableDisk;      // 0: lens pass, 1: disk pass
};

in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec2 p = texCoord0 * 2.0 - 1.0;
    float r = length(p);
    if (r > 1.0) {
        discard;
    }
    if (EnableDisk == 1) {
        float band = smoothstep(HorizonRatio, HorizonRatio + 0.1, r) * (1.0 - smoothstep(0.6, 1.0, r));
        float swirl = 0.5 + 0.5 * sin(atan(p.y, p.x) * 3.0 - DiskTime * 2.0 + r * 12.0);
        vec3 hot = mix(vec3(1.0, 0.55, 0.2), vec3(1.0, 0.95, 0.8), swirl);
        float a = band * DiskIntensity;
        if (a < 0.004) {
            discard;
        }
        fragColor = vec4(hot * a, a) * ColorModulator;
        return;
    }
    if (r < HorizonRatio) {
        fragColor = vec4(0.0, 0.0, 0.0, 1.0);
        return;
    }
    vec2 screen = gl_FragCoord.xy / vec2(textureSize(Sampler0, 0));
    vec2 offset = (p / max(r, 0.001)) * LensStrength * (1.0 - r) / max(r, 0.05);
    fragColor = vec4(texture(Sampler0, screen - offset).rgb, 1.0);
}
