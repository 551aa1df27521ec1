// Stand-in for GeckoLib (not served here): only the members this mod calls.
package com.geckolib.animatable;

import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;

public interface GeoEntity {
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    AnimatableInstanceCache getAnimatableInstanceCache();

    default void triggerAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().getManager().triggerAnim(controllerName, animName);
    }
}
