// Stand-in for GeckoLib (not served here): only the members this mod calls.
package com.geckolib.animation;

import com.geckolib.animatable.GeoEntity;

public class AnimationState<T extends GeoEntity> {
    public void setAnimation(RawAnimation animation) {
    }
}
