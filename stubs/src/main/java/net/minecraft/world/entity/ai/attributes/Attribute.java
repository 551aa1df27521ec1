// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    private final double minValue;
    private final double maxValue;

    public Attribute(String descriptionId, double defaultValue, double minValue, double maxValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    public double sanitizeValue(double value) {
        // Minecraft's clamping lives in RangedAttribute; its base Attribute returns the value
        // unchanged.
        return Double.isNaN(value) ? minValue : Math.clamp(value, minValue, maxValue);
    }
}
