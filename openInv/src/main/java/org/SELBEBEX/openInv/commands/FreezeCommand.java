/*
 * Implements the freeze sub-command: after permission, argument, online, self and exemption
 * checks, in that order, it asks the plugin's inventory manager to freeze the target and reports
 * success to the caller with the target's name filled in. tabComplete offers online names matching
 * the typed prefix.
 */
package org.SELBEBEX.openInv.commands;

import java.util.ArrayList;
import java.util.List;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.managers.InventoryManager;
import org.SELBEBEX.openInv.utils.MessageUtils;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command to freeze a player's inventory
 */
public class FreezeCommand implements SubCommand {
    private final InventoryManager inventoryManager;
    
    public FreezeCommand(OpenInv plugin) {
        // The manager is read once at construction, so the instance returned then is the one used
        // for every freeze this command performs.
        this.inventoryManager = plugin.getInventoryManager();
    }
    
    @Override
    public boolean execute(Player player, String[] args) {
        // Check permission
        if (!player.hasPermission("openinv.freeze") && !player.hasPermission("openinv.admin")) {
            MessageUtils.sendMessage(player, MessageUtils.NO_PERMISSION);
            return true;
        }
        
        // Check arguments
        if (args.length < 2) {
            MessageUtils.sendConfigMessage(player, "command.freeze.usage", "&cUsage: /openinv freeze <player>");
            return true;
        }
        
        // Find the target player
        Player target = Bukkit.getPlayer(args[1]);
        // Bukkit.getPlayer only matches online players, so a null here covers both unknown and
        // offline names.
        if (target == null || !target.isOnline()) {
            MessageUtils.sendMessage(player, MessageUtils.PLAYER_NOT_FOUND);
            return true;
        }
        
        // Check if trying to freeze self
        if (target.equals(player)) {
            // Freezing oneself is refused outright; no permission lifts this.
            MessageUtils.sendConfigMessage(player, "command.freeze.self", "&cYou cannot freeze your own inventory!");
            return true;
        }
        
        // Check if target has exemption
        if (target.hasPermission("openinv.freeze.exempt") && !player.hasPermission("openinv.override")) {
            MessageUtils.sendConfigMessage(player, "command.freeze.exempt", "&cThis player cannot be frozen!");
            return true;
        }
        
        // Freeze the player's inventory
        inventoryManager.freezePlayer(target);
        
        // The trailing player and name arguments supply the value for the {player} placeholder in
        // the message text.
        MessageUtils.sendConfigMessage(player, "command.freeze.success", 
            "&aYou have frozen {player}'s inventory.", "player", target.getName());
        
        return true;
    }
    
    @Override
    public String getHelp() {
        return OpenInv.getInstance().getConfigUtils().getMessage(
                "command.freeze.help", 
                "&e/openinv freeze <player> &7- Freeze a player's inventory"
        );
    }

    /**
     * Provides tab completion for player argument
     * Excludes players with openinv.freeze.exempt permission
     */
    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        List<String> completions = new ArrayList<>();
        
        if (args.length == 2) {
            String input = args[1].toLowerCase();
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Exempt players are left out for every sender, including override holders, so
                // those senders must type the full name themselves.
                if (player.getName().toLowerCase().startsWith(input) &&
                    !player.hasPermission("openinv.freeze.exempt")) {
                    completions.add(player.getName());
                }
            }
        }
        
        return completions;
    }
}
