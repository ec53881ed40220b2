// Stand-in for the Paper server's API (see README): the scoreboard's teams by name.
package org.bukkit.scoreboard;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, Team> teams = new LinkedHashMap<>();

    public Team getTeam(String name) { return teams.get(name); }
    public Collection<Team> getTeams() { return teams.values(); }

    public Team registerNewTeam(String name) {
        // A name that is already taken replaces its team here, while Bukkit throws
        // IllegalArgumentException.
        Team team = new Team(name);
        teams.put(name, team);
        return team;
    }
}
