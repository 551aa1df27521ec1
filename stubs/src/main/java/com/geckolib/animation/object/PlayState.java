// Stand-in for GeckoLib (not served here): only the members this mod calls.
package com.geckolib.animation.object;

public enum PlayState {
    CONTINUE,
    STOP
}
