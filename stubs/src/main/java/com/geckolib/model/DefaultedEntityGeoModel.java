// Stand-in for GeckoLib (not served here): only the members this mod calls.
package com.geckolib.model;

import com.geckolib.animatable.GeoEntity;
import net.minecraft.resources.Identifier;

public class DefaultedEntityGeoModel<T extends GeoEntity> extends GeoModel<T> {
    public DefaultedEntityGeoModel(Identifier assetSubpath) {
    }

    public DefaultedEntityGeoModel<T> withAltTexture(Identifier altTexture) {
        return this;
    }
}
