// Stand-in for Minecraft (not served here): only the members this mod calls.
package com.mojang.blaze3d.platform;

public enum DestFactor {
    ONE,
    ONE_MINUS_SRC_ALPHA
}
