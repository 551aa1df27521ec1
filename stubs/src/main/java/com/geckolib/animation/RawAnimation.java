// Stand-in for GeckoLib (not served here): only the members this mod calls.
package com.geckolib.animation;

public final class RawAnimation {
    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenLoop(String animationName) {
        return this;
    }
}
