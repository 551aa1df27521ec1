/*
 * Registers AttachmentStore as a capability type on the mod event bus, which
 * StarAttachmentsCapability.CAPABILITY relies on.
 */
package com.dratalia.stardragon.capability;

import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** MOD 总线订阅：注册附加 Capability（必须在 {@link RegisterCapabilitiesEvent} 里调用）。 */
@Mod.EventBusSubscriber(modid = "star_dragon", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class StarAttachmentsRegistration {

    private StarAttachmentsRegistration() {
    }

    @SubscribeEvent
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Only the class is passed; storage and NBT handling live in StarAttachmentsCapability.
        event.register(AttachmentStore.class);
    }
}
