// Stand-in for GeckoLib (not served here): only the members this mod calls.
package com.geckolib.animation;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animation.object.PlayState;

public class AnimationController<T extends GeoEntity> {
    private final String name;
    private final int transitionTicks;
    private final AnimationStateHandler<T> handler;
    private RawAnimation currentAnimation;
    private String triggeredAnimation;
    private PlayState playState = PlayState.STOP;

    public AnimationController(String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.handler = handler;
    }

    public String getName() {
        return name;
    }

    void setAnimation(RawAnimation animation) {
        this.currentAnimation = animation;
    }

    public void trigger(String animName) {
        this.triggeredAnimation = animName;
    }

    public void process(T animatable) {
        playState = handler.handle(new AnimationState<>(animatable, this));
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoEntity> {
        PlayState handle(AnimationState<A> state);
    }
}
