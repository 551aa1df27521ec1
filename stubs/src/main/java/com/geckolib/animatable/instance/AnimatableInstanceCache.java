// Stand-in for GeckoLib (not served here): only the members this mod calls.
package com.geckolib.animatable.instance;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.manager.AnimatableManager;

public class AnimatableInstanceCache {
    private final GeoEntity animatable;
    private AnimatableManager<GeoEntity> manager;

    public AnimatableInstanceCache(GeoEntity animatable) {
        this.animatable = animatable;
    }

    // Built on first use: the animatable registers its controllers then.
    public AnimatableManager<GeoEntity> getManager() {
        if (manager == null) {
            manager = new AnimatableManager<>(animatable);
        }
        return manager;
    }
}
