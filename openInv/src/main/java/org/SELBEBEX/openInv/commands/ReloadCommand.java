/*
 * Handles the reload subcommand. After a permission check, it re-reads the configuration files,
 * reloads messages and reloads the auto-save manager, then reports success or failure to the
 * player.
 */
package org.SELBEBEX.openInv.commands;

import java.util.ArrayList;
import java.util.List;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.utils.ConfigUtils;
import org.SELBEBEX.openInv.utils.MessageUtils;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ReloadCommand implements SubCommand {
    private final OpenInv plugin;
    private final ConfigUtils configUtils;

    public ReloadCommand(OpenInv plugin) {
        this.plugin = plugin;
        this.configUtils = plugin.getConfigUtils();
    }

    @Override
    public boolean execute(Player player, String[] args) {
        // Check permission
        if (!player.hasPermission("openinv.reload") && !player.hasPermission("openinv.admin")) {
            MessageUtils.sendMessage(player, MessageUtils.NO_PERMISSION);
            return true;
        }

        // The steps run in order inside one try, so an exception in an earlier step skips the
        // later ones, including the auto-save reload, and only the failure message is sent.
        try {
            // Reload all configurations
            configUtils.reloadConfigs();
            
            // Reload messages
            MessageUtils.loadMessages();
            
            // Reload AutoSaveManager to apply changes
            if (plugin.getAutoSaveManager() != null) {
                plugin.getAutoSaveManager().reload();
            }
            
            // Send success message
            MessageUtils.sendMessage(player, MessageUtils.RELOAD_SUCCESS);
        } catch (Exception e) {
            // Send failure message
            MessageUtils.sendMessage(player, MessageUtils.RELOAD_FAILED);
            // The exception message goes to the plugin log and the full stack trace is printed for
            // the console.
            plugin.getLogger().severe("Error reloading configuration: " + e.getMessage());
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public String getHelp() {
        return "&e/openinv reload &7- Reload the plugin configuration";
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        return new ArrayList<>();
    }
}
