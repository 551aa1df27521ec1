// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

/** The team of each scoreboard name (players by name, other entities by UUID). */
public class Scoreboard {
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    @Nullable
    public PlayerTeam getPlayersTeam(String player) {
        return teamsByPlayer.get(player);
    }

    public void removePlayerFromTeam(String player, PlayerTeam team) {
        if (getPlayersTeam(player) != team) {
            throw new IllegalStateException("Player is either on another team or not on any team.");
        }
        teamsByPlayer.remove(player);
        team.getPlayers().remove(player);
    }
}
