// Stand-in for the Paper server's API (see README): the game modes a player can be in.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
