/*
 * Exposes get and set access to MagicData's castTimer and tickTimer fields, so other code can read
 * or overwrite them directly.
 */
package com.dratalia.stardragon.mixin;

import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = MagicData.class, remap = false)
public interface MagicDataAccessor {
    @Accessor(remap = false)
    void setCastTimer(int value);

    @Accessor(remap = false)
    int getCastTimer();

    @Accessor(remap = false)
    void setTickTimer(int value);

    @Accessor(remap = false)
    int getTickTimer();
}
