// Stand-in for GeckoLib (not served here): only the members this mod calls.
package com.geckolib.animation;

import com.geckolib.animatable.GeoEntity;

public class AnimationState<T extends GeoEntity> {
    private final T animatable;
    private final AnimationController<T> controller;

    public AnimationState(T animatable, AnimationController<T> controller) {
        this.animatable = animatable;
        this.controller = controller;
    }

    public void setAnimation(RawAnimation animation) {
        controller.setAnimation(animation);
    }
}
