// Stand-in for GeckoLib (not served here): only the members this mod calls.
package com.geckolib.animatable.manager;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animation.AnimationController;
import java.util.LinkedHashMap;
import java.util.Map;

public class AnimatableManager<T extends GeoEntity> {
    private final T animatable;
    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public AnimatableManager(T animatable) {
        this.animatable = animatable;
        animatable.registerControllers(new ControllerRegistrar(list -> {
            for (AnimationController<?> controller : list) {
                controllers.put(controller.getName(), (AnimationController<T>) controller);
            }
        }));
    }

    /**
     * Empty in this stub, so no controller plays the animation, whereas GeckoLib starts the named
     * triggerable animation on the named controller.
     */
    public void triggerAnim(String controllerName, String animName) {
    }

    // Runs each controller's handler once, as a rendered frame does.
    public void tick() {
        controllers.values().forEach(controller -> controller.process(animatable));
    }

    public static final class ControllerRegistrar {
        private final java.util.function.Consumer<AnimationController<?>[]> sink;

        ControllerRegistrar(java.util.function.Consumer<AnimationController<?>[]> sink) {
            this.sink = sink;
        }

        public ControllerRegistrar add(AnimationController<?>... controllers) {
            sink.accept(controllers);
            return this;
        }
    }
}
