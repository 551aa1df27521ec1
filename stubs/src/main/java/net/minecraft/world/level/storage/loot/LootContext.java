// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import org.jetbrains.annotations.Nullable;

/** What a loot condition is tested against: a server level and named parameters. */
public class LootContext {
    private final Map<LootContextParam<?>, Object> params = new HashMap<>();

    public LootContext(ServerLevel level) {
    }

    public <T> LootContext withParameter(LootContextParam<T> param, T value) {
        params.put(param, value);
        return this;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getOptionalParameter(LootContextParam<T> param) {
        return (T) params.get(param);
    }
}
