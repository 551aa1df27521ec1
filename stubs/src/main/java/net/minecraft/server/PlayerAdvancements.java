// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;

/** A player's advancement progress: the criteria granted per advancement. */
public class PlayerAdvancements {
    private ServerPlayer player;
    private final Map<AdvancementHolder, Set<String>> granted = new HashMap<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    /** The player object now holding this progress (a respawn makes a new one). */
    public void setPlayer(ServerPlayer player) {
        this.player = player;
    }

    /**
     * Grants one criterion. Here an advancement counts as done with its first criterion (the mod's
     * advancements have one each); AdvancementEarnEvent is posted then. Returns whether it was new.
     */
    public boolean award(AdvancementHolder advancement, String criterion) {
        Set<String> criteria = granted.computeIfAbsent(advancement, a -> new HashSet<>());
        boolean wasDone = !criteria.isEmpty();
        if (!criteria.add(criterion)) return false;
        if (!wasDone) NeoForge.EVENT_BUS.post(new AdvancementEvent.AdvancementEarnEvent(player, advancement));
        return true;
    }

    /** Takes one criterion back. Returns whether it had been granted. */
    public boolean revoke(AdvancementHolder advancement, String criterion) {
        Set<String> criteria = granted.get(advancement);
        return criteria != null && criteria.remove(criterion);
    }
}
