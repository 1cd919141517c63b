/*
 * Contract for openinv subcommands: run for a player, supply a help line, and suggest tab
 * completions.
 */
package org.SELBEBEX.openInv.commands;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public interface SubCommand {
    boolean execute(Player player, String[] args);
    String getHelp();
    List<String> tabComplete(CommandSender sender, String[] args);
}
