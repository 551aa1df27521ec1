// Stand-in for Minecraft (not served here): only the members this mod calls.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    LINEAR
}
