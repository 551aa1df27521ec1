// Stand-in for GeckoLib (not served here): only the members this mod calls.
package com.geckolib.model;

import com.geckolib.animatable.GeoEntity;

public abstract class GeoModel<T extends GeoEntity> {
}
