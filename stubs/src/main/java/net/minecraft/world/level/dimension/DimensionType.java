// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, int minY, int height) {
    /** The vanilla shape of a dimension by its id path: the nether has a ceiling, the end no sky light. */
    public static DimensionType forDimension(String path) {
        return switch (path) {
            case "the_nether" -> new DimensionType(false, true, 0, 256);
            case "the_end" -> new DimensionType(false, false, 0, 256);
            default -> new DimensionType(true, false, -64, 384);
        };
    }
}
