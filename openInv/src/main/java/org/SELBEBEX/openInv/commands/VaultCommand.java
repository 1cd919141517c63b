/*
 * Checks the sender's permission and argument count, resolves the typed name to an OfflinePlayer,
 * and refuses names the server has never seen. Exempt targets are refused unless the sender holds
 * openinv.override; otherwise the vault selection view opens for the target's UUID. Tab completion
 * suggests only online player names.
 */
package org.SELBEBEX.openInv.commands;

import java.util.ArrayList;
import java.util.List;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.query.QueryOptions;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.gui.VaultSelectionGUI;
import org.SELBEBEX.openInv.utils.MessageUtils;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /openinv vault: opens the vault selection view for an online or offline player, through
 * whichever vault plug-in VaultManager hooked.
 */
public class VaultCommand implements SubCommand {
    private final OpenInv plugin;

    public VaultCommand(OpenInv plugin) {
        this.plugin = plugin;
    }

    /**
     * Every branch returns true, including the refusals and the usage message, which are sent
     * here.
     */
    @Override
    public boolean execute(Player player, String[] args) {
        if (!player.hasPermission("openinv.vault") && !player.hasPermission("openinv.admin")) {
            MessageUtils.sendMessage(player, MessageUtils.NO_PERMISSION);
            return true;
        }

        if (args.length < 2) {
            MessageUtils.sendConfigMessage(player, "command.vault.usage", "&cUsage: /openinv vault <player>");
            return true;
        }

        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        // Bukkit.getOfflinePlayer by name returns an object even for an unknown name, so a target
        // that is neither online nor has played before is treated as not found.
        if (!target.isOnline() && !target.hasPlayedBefore()) {
            MessageUtils.sendMessage(player, MessageUtils.PLAYER_NOT_FOUND);
            return true;
        }

        // Online targets are checked through Bukkit; offline ones only when LuckPerms can load
        // their permissions, as in HistoryCommand.
        boolean exempt = false;
        // getPlayer is non-null only while the target is online, so the Bukkit check sees their
        // live permissions.
        Player onlineTarget = target.getPlayer();
        if (onlineTarget != null) {
            exempt = onlineTarget.hasPermission("openinv.exempt");
        } else if (Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) {
            // Any failure, including LuckPerms not being ready, leaves exempt false, so the view
            // opens.
            try {
                // join() waits for LuckPerms to load the user, possibly from its storage, before
                // execute can continue.
                User user = LuckPermsProvider.get().getUserManager().loadUser(target.getUniqueId()).join();
                if (user != null) {
                    exempt = user.getCachedData().getPermissionData(QueryOptions.nonContextual())
                            .checkPermission("openinv.exempt").asBoolean();
                }
            } catch (Throwable ignored) {
                // Ignore LP errors
            }
        }
        if (exempt && !player.hasPermission("openinv.override")) {
            MessageUtils.sendConfigMessage(player, "command.vault.exempt", "&cYou cannot view this player's vaults!");
            return true;
        }

        // When the server has no stored name, the name as typed is shown instead.
        String targetName = target.getName() != null ? target.getName() : args[1];
        // The view itself tells the player when no vault plug-in is hooked.
        new VaultSelectionGUI(plugin).openGUI(player, target.getUniqueId(), targetName, 0, false);
        return true;
    }

    @Override
    public String getHelp() {
        return OpenInv.getInstance().getConfigUtils().getMessage("command.vault.help",
                "&e/openinv vault <player> &7- View a player's vaults");
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        List<String> completions = new ArrayList<>();
        // Only the player argument is completed; offline players, which execute accepts, are not
        // suggested.
        if (args.length == 2) {
            String input = args[1].toLowerCase();
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Exempt players are left out unless the sender can override, as execute does.
                if (p.getName().toLowerCase().startsWith(input)
                        && (!p.hasPermission("openinv.exempt") || sender.hasPermission("openinv.override"))) {
                    completions.add(p.getName());
                }
            }
        }
        return completions;
    }
}
