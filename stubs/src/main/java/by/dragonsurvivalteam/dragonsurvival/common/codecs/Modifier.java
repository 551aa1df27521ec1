// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.common.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Locale;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.enchantment.LevelBasedValue;

/** An attribute modifier whose amount depends on the ability level (JSON: attribute, amount, operation). */
public record Modifier(Holder<Attribute> attribute, LevelBasedValue amount, AttributeModifier.Operation operation) {
    private static final Codec<AttributeModifier.Operation> OPERATION_CODEC = Codec.STRING.comapFlatMap(name -> {
        for (AttributeModifier.Operation operation : AttributeModifier.Operation.values()) {
            if (operation.name().equalsIgnoreCase(name)) return DataResult.success(operation);
        }
        return DataResult.error(() -> "Unknown attribute operation: " + name);
    }, operation -> operation.name().toLowerCase(Locale.ROOT));
    public static final Codec<Modifier> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BuiltInRegistries.ATTRIBUTE.holderByNameCodec().fieldOf("attribute").forGetter(Modifier::attribute),
            LevelBasedValue.CODEC.fieldOf("amount").forGetter(Modifier::amount),
            OPERATION_CODEC.fieldOf("operation").forGetter(Modifier::operation)
    ).apply(instance, Modifier::new));

    public double calculate(double level) {
        return amount.calculate((int) level);
    }

    /** E.g. "+2 Armor" or "+15% Movement Speed". */
    public MutableComponent getFormattedDescription(int level, boolean fancy) {
        double value = calculate(level);
        boolean flat = operation == AttributeModifier.Operation.ADD_VALUE;
        String number = String.format(Locale.ROOT, "%s%.2f", value >= 0 ? "+" : "", flat ? value : value * 100).replaceAll("\\.?0+$", "");
        return Component.literal(number + (flat ? " " : "% ")).append(Component.translatable(attribute.value().getDescriptionId()));
    }
}
