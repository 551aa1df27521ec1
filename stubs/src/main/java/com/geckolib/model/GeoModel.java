// Stand-in for GeckoLib (not served here): only the members this mod calls.
package com.geckolib.model;

import com.geckolib.animatable.GeoEntity;
import net.minecraft.resources.Identifier;

public abstract class GeoModel<T extends GeoEntity> {
    public abstract Identifier getModelResource();

    public abstract Identifier getTextureResource();

    public abstract Identifier getAnimationResource();
}
