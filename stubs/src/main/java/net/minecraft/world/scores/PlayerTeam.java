// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.scores;

import java.util.HashSet;
import java.util.Set;

public class PlayerTeam {
    private final Set<String> players = new HashSet<>();

    public Set<String> getPlayers() {
        return players;
    }
}
