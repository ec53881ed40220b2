// Stand-in for the Paper server's API (see README): whoever runs a command; this class itself is the console.
package org.bukkit.command;

public class CommandSender {
    public String getName() { return "CONSOLE"; }
}
