// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.common.capability;

import by.dragonsurvivalteam.dragonsurvival.registry.dragon.DragonBody;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.DragonSpecies;
import by.dragonsurvivalteam.dragonsurvival.registry.DSData;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;
import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.Nullable;

/** Whether a player is a dragon, of which species, body and growth. */
public class DragonStateHandler {
    private @Nullable Holder<DragonSpecies> species;
    private Holder<DragonBody> body = Holder.direct(DragonBody.DEFAULT);
    private double growth = 1;
    /** Ticks of magic granted by a source of magic. */
    public int magicSource;

    /** DS saves the dragon with the player: its species and growth come back at login. */
    public static final IAttachmentSerializer<DragonStateHandler> SERIALIZER = new IAttachmentSerializer<>() {
        @Override
        public DragonStateHandler read(IAttachmentHolder holder, ValueInput input) {
            DragonStateHandler handler = new DragonStateHandler();
            DSData.species(ResourceKey.create(DragonSpecies.REGISTRY, Identifier.parse(input.getStringOr("species", "")))).ifPresent(handler::setSpecies);
            handler.setGrowth(input.getFloatOr("growth", 1));
            return handler;
        }

        @Override
        public boolean write(DragonStateHandler handler, ValueOutput output) {
            if (handler.species == null) return false;
            output.putString("species", handler.species.unwrapKey().orElseThrow().identifier().toString());
            output.putFloat("growth", (float) handler.growth);
            return true;
        }
    };

    public boolean isDragon() {
        return species != null;
    }

    /** Null for humans. */
    public @Nullable Holder<DragonSpecies> species() {
        return species;
    }

    public Holder<DragonBody> body() {
        return body;
    }

    public double getGrowth() {
        return growth;
    }

    public void setGrowth(double growth) {
        this.growth = Math.max(1, growth);
    }

    public double getVisualScale(Player player, float partialTick) {
        return growth;
    }

    /** Makes the player a dragon of the species (null: human again) at its starting growth. */
    public void setSpecies(@Nullable Holder<DragonSpecies> species) {
        this.species = species;
        growth = species == null ? 1 : Math.max(1, species.value().startingGrowth());
    }
}
