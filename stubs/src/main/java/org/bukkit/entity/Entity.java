// Stand-in for the Paper server's API (see README): a thing in the world; every entity can also be a command sender.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public class Entity extends CommandSender {}
