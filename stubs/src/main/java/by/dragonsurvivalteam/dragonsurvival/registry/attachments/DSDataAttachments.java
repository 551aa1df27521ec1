// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.registry.attachments;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class DSDataAttachments {
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<PenaltySupply>> PENALTY_SUPPLY = attachment("penalty_supply", PenaltySupply::new);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<MagicData>> MAGIC = attachment("magic_data", MagicData::new, MagicData.SERIALIZER);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<DragonStateHandler>> DRAGON_HANDLER = attachment("dragon_handler", DragonStateHandler::new, DragonStateHandler.SERIALIZER);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<MovementData>> MOVEMENT = attachment("movement_data", MovementData::new);
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<ClawInventoryData>> CLAW_INVENTORY = attachment("claw_inventory_data", ClawInventoryData::new);

    /** The entity's storages holding entries of the given type (DS's own timed modifiers etc.; the stand-in keeps none). */
    public static <T> List<Storage<? extends T>> getStorages(Entity entity, Class<T> type) {
        return new ArrayList<>();
    }

    /** DS registers these while it loads; the stand-in makes them at once, so they work whatever runs first. */
    private static <T> DeferredHolder<AttachmentType<?>, AttachmentType<T>> attachment(String name, Supplier<T> factory) {
        return attachment(name, factory, null);
    }

    /** With a serializer, the data is saved with the player (logout/login) as DS saves it. */
    private static <T> DeferredHolder<AttachmentType<?>, AttachmentType<T>> attachment(String name, Supplier<T> factory, IAttachmentSerializer<T> serializer) {
        AttachmentType.Builder<T> builder = AttachmentType.builder(factory).copyOnDeath();
        AttachmentType<T> type = (serializer == null ? builder : builder.serialize(serializer)).build();
        return new DeferredHolder<>(ResourceKey.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, Identifier.fromNamespaceAndPath("dragonsurvival", name))) {
            @Override
            public AttachmentType<T> get() {
                return type;
            }
        };
    }
}
