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
        if (!player.hasPermission("openinv.reload")) {
            MessageUtils.sendMessage(player, MessageUtils.NO_PERMISSION);
            return true;
        }

        try {
            configUtils.reloadConfigs();
            // Reload MessageUtils cache
            MessageUtils.loadMessages();
            if (plugin.getAutoSaveManager() != null) {
              plugin.getAutoSaveManager().reload();
          }
            MessageUtils.sendMessage(player, MessageUtils.RELOAD_SUCCESS);

        } catch (Exception e) {
            MessageUtils.sendMessage(player, MessageUtils.RELOAD_FAILED);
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
