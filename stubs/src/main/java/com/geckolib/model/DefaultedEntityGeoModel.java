// Stand-in for GeckoLib (not served here): only the members this mod calls.
package com.geckolib.model;

import com.geckolib.animatable.GeoEntity;
import net.minecraft.resources.Identifier;

// Assets by convention: geckolib/models/entity/<path>.geo.json, geckolib/animations/entity/<path>.animation.json,
// textures/entity/<path>.png.
public class DefaultedEntityGeoModel<T extends GeoEntity> extends GeoModel<T> {
    private final Identifier model;
    private final Identifier animation;
    private Identifier texture;

    public DefaultedEntityGeoModel(Identifier assetSubpath) {
        this.model = Identifier.fromNamespaceAndPath(assetSubpath.getNamespace(), "geckolib/models/entity/" + assetSubpath.getPath() + ".geo.json");
        this.animation = Identifier.fromNamespaceAndPath(assetSubpath.getNamespace(), "geckolib/animations/entity/" + assetSubpath.getPath() + ".animation.json");
        this.texture = textureOf(assetSubpath);
    }

    public DefaultedEntityGeoModel<T> withAltTexture(Identifier altTexture) {
        this.texture = textureOf(altTexture);
        return this;
    }

    private static Identifier textureOf(Identifier path) {
        return Identifier.fromNamespaceAndPath(path.getNamespace(), "textures/entity/" + path.getPath() + ".png");
    }

    @Override
    public Identifier getModelResource() {
        return model;
    }

    @Override
    public Identifier getTextureResource() {
        return texture;
    }

    @Override
    public Identifier getAnimationResource() {
        return animation;
    }
}
