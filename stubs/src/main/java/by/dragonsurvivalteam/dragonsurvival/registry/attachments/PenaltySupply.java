// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.registry.attachments;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** Current and maximum amount of each penalty supply (player attachment), keyed by supply type. */
public class PenaltySupply {
    private final Map<Identifier, float[]> supplies = new HashMap<>();

    /** -1 while the supply does not exist yet. */
    public int getMaxSupply(Identifier type) {
        float[] entry = supplies.get(type);
        return entry == null ? -1 : (int) entry[0];
    }

    public float getSupply(Identifier type) {
        float[] entry = supplies.get(type);
        return entry == null ? 0 : entry[1];
    }

    public float getPercentage(Identifier type) {
        float[] entry = supplies.get(type);
        return entry == null || entry[0] <= 0 ? 0 : entry[1] / entry[0];
    }

    public void setSupply(Identifier type, float amount) {
        float[] entry = supplies.get(type);
        if (entry != null) {
            entry[1] = Math.clamp(amount, 0, entry[0]);
        }
    }

    /** Creates the supply full. */
    public void initialize(Identifier type, int max) {
        supplies.put(type, new float[]{max, max});
    }

    /** A new maximum keeps the percentage. */
    public void rescale(Identifier type, int max) {
        float percentage = getPercentage(type);
        supplies.put(type, new float[]{max, max * percentage});
    }
}
