/*
 * Declares the data attachment types this mod stores on attachment holders, through a
 * DeferredRegister under the star_dragon namespace. Three types hold simple values with a default,
 * a named read/write serializer and copyOnDeath: one integer and two flags. The star conversion
 * progress type has no serializer.
 */
package com.dratalia.stardragon.init;

import com.dratalia.stardragon.effect.StarConversionEffect;

import java.util.function.Supplier;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class ModAttachments {
    /**
     * Entries are only created once this DeferredRegister is attached to the mod event bus. Until
     * then, the suppliers below cannot be resolved.
     */
    public static final DeferredRegister<AttachmentType<?>> REGISTRY =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "star_dragon");

    /**
     * An integer that defaults to 0 and is saved under the key "constellation". copyOnDeath
     * carries it over to the respawned player.
     */
    public static final Supplier<AttachmentType<Integer>> CONSTELLATION = REGISTRY.register(
            "constellation",
            () -> AttachmentType.builder(() -> 0)
                    .serialize(new IAttachmentSerializer<>() {
                        @Override
                        public Integer read(IAttachmentHolder holder, ValueInput input) {
                            // read and write must use the same key. If they differ, a saved value
                            // reads back as the fallback 0.
                            return input.getIntOr("constellation", 0);
                        }

                        @Override
                        public boolean write(Integer attachment, ValueOutput output) {
                            output.putInt("constellation", attachment);
                            return true;
                        }
                    })
                    .copyOnDeath()
                    .build());

    /**
     * Has no serializer, so progress is not saved and starts from a new ItemProgress each time.
     * Without copyOnDeath it is also not carried across death.
     */
    public static final Supplier<AttachmentType<StarConversionEffect.ItemProgress>> STAR_CONVERSION_DATA = REGISTRY.register(
            "star_conversion",
            () -> AttachmentType.builder(StarConversionEffect.ItemProgress::new).build());

    /**
     * A flag that defaults to false and is saved under its own key. It survives death in the same
     * way as the constellation value.
     */
    public static final Supplier<AttachmentType<Boolean>> EASTER_EGG_TRIGGERED = REGISTRY.register(
            "easter_egg_triggered",
            () -> AttachmentType.builder(() -> false)
                    .serialize(new IAttachmentSerializer<>() {
                        @Override
                        public Boolean read(IAttachmentHolder holder, ValueInput input) {
                            return input.getBooleanOr("easter_egg_triggered", false);
                        }

                        @Override
                        public boolean write(Boolean attachment, ValueOutput output) {
                            // The stored values are immutable boxed Booleans, so changing a value
                            // means setting a new one on the holder, not mutating it.
                            output.putBoolean("easter_egg_triggered", attachment);
                            return true;
                        }
                    })
                    .copyOnDeath()
                    .build());

    /**
     * A second persisted flag with the same default, key pattern and death behaviour as the one
     * above.
     */
    public static final Supplier<AttachmentType<Boolean>> FIRST_NIGHT_PASSED = REGISTRY.register(
            "first_night_passed",
            () -> AttachmentType.builder(() -> false)
                    .serialize(new IAttachmentSerializer<>() {
                        @Override
                        public Boolean read(IAttachmentHolder holder, ValueInput input) {
                            return input.getBooleanOr("first_night_passed", false);
                        }

                        @Override
                        public boolean write(Boolean attachment, ValueOutput output) {
                            output.putBoolean("first_night_passed", attachment);
                            return true;
                        }
                    })
                    .copyOnDeath()
                    .build());
}
