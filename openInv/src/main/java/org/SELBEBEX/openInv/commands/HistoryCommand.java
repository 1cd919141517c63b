/*
 * Opens a snapshot history GUI for a player named in the arguments, who may be offline. Before
 * opening, it applies the exemption rule. An online target is checked through Bukkit permissions.
 * An offline target is checked through LuckPerms when that plugin is enabled. If LuckPerms is
 * absent, has no user, or fails, the GUI opens without an exemption check.
 */
package org.SELBEBEX.openInv.commands;

import java.util.Collections;
import java.util.List;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.query.QueryOptions;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.gui.SnapshotGUI;
import org.SELBEBEX.openInv.utils.MessageUtils;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command to view a player's inventory snapshot history
 */
public class HistoryCommand implements SubCommand {
    private final OpenInv plugin;

    public HistoryCommand(OpenInv plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean execute(Player player, String[] args) {
        if (!player.hasPermission("openinv.history") && !player.hasPermission("openinv.admin")) {
            player.sendMessage(MessageUtils.NO_PERMISSION);
            return true;
        }
        
        if (args.length < 2) {
            player.sendMessage(MessageUtils.colorize("&cUsage: /openinv history <player>"));
            return true;
        }

        // Find the target player
        String targetName = args[1];
        // getOfflinePlayer by name always returns an object, even for names the server has never
        // seen; when it has no stored name, the GUI below is titled with the typed name instead.
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        
        // Check exemption directly if the target is online
        Player onlineTarget = target.getPlayer();
        if (onlineTarget != null && onlineTarget.isOnline()) {
            if (onlineTarget.hasPermission("openinv.exempt") && !player.hasPermission("openinv.override")) {
                player.sendMessage(MessageUtils.colorize("&cYou cannot view this player's history!"));
                return true;
            }
        } else if (Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) {
            // If offline, try to check permission via LuckPerms
            try {
                LuckPerms api = LuckPermsProvider.get();
                // join() waits for LuckPerms to finish loading the user; permissions are then read
                // with non-contextual options, so world or server contexts play no part.
                User user = api.getUserManager().loadUser(target.getUniqueId()).join();
                if (user != null) {
                    QueryOptions opts = QueryOptions.nonContextual();
                    boolean isExempt = user.getCachedData().getPermissionData(opts).checkPermission("openinv.exempt").asBoolean();
                     // An exempt offline user is refused unless the viewer holds openinv.override,
                     // the same rule as for online targets.
                     if (isExempt && !player.hasPermission("openinv.override")) {
                        player.sendMessage(MessageUtils.colorize("&cYou cannot view this player's history!"));
                        return true;
                    }
                }
            } catch (Throwable ignored) {
                // Ignore LP errors
            }
        }

        // Open snapshot GUI
        new SnapshotGUI(plugin, target.getUniqueId(), target.getName() != null ? target.getName() : targetName, false).open(player);
        return true;
    }
    
    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length == 2) {
            // Returning null lets the server fall back to its default completion of online player
            // names; later arguments get no suggestions.
            return null; 
        }
        return Collections.emptyList();
    }

    @Override
    public String getHelp() {
        return "&e/openinv history <player> &7- View a player's snapshot history";
    }
}
