/*
 * Handles the ender chest sub-command: execute checks the viewer's permissions, resolves an online
 * target by name, and then does one of two things. Usually it opens that target's ender chest
 * through a GUI helper built once per command instance. When a world other than the target's
 * current one is named, it instead hands the same arguments to the offline ender check command.
 * The checks run in a fixed order (viewer permission, argument count, target online, cross-world
 * redirect, self, exemption), so a cross-world request never reaches the self and exemption checks
 * here.
 */
package org.SELBEBEX.openInv.commands;

import java.util.ArrayList;
import java.util.List;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.gui.EnderChestGUI;
import org.SELBEBEX.openInv.utils.MessageUtils;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class EnderCheckCommand implements SubCommand {
    private final EnderChestGUI enderChestGUI;
    private final OpenInv plugin;

    public EnderCheckCommand(OpenInv plugin) {
        this.plugin = plugin;
        // One GUI helper is created per command object and reused for every ender chest this
        // command opens.
        this.enderChestGUI = new EnderChestGUI(plugin);
    }

    @Override
    public boolean execute(Player player, String[] args) {
        if (!player.hasPermission("openinv.enderchest") &&
                !player.hasPermission("openinv.admin")) {
            MessageUtils.sendMessage(player, MessageUtils.NO_PERMISSION);
            return true;
        }

        if (args.length < 2) {
            MessageUtils.sendConfigMessage(player, "command.echeck.usage", "&cUsage: /openinv echeck <player>");
            return true;
        }

        // args[0] is the sub-command word itself, so the target name is args[1] and an optional
        // world is args[2]; for echeck Steve nether, worldName becomes nether.
        Player target = Bukkit.getPlayer(args[1]);
        String worldName = args.length > 2 ? args[2] : null;

        // An unknown or offline name stops here, so the cross-world redirect below is only reached
        // for online targets.
        if (target == null || !target.isOnline()) {
            MessageUtils.sendMessage(player, "&cPlayer is offline. Please use &e/offlineec <player> [world] &cto view their ender chest.");
            return true;
        }

        // Handle cross-world ender check
        if (worldName != null && !worldName.equalsIgnoreCase(target.getWorld().getName())) {
            // The redirect also needs the offline ender check permission or admin; a new offline
            // command object is built per call and receives the unchanged args.
            if (!player.hasPermission("openinv.offlineecheck") &&
                    !player.hasPermission("openinv.admin")) {
                MessageUtils.sendMessage(player, MessageUtils.NO_PERMISSION);
                return true;
            }

            // Use OfflineEnderCheckCommand for cross-world views
            return new OfflineEnderCheckCommand(plugin).execute(player, args);
        }

        // Self checks pass only with openinv.self; openinv.admin alone does not grant them.
        if (target.equals(player) && !player.hasPermission("openinv.self")) {
            MessageUtils.sendConfigMessage(player, "command.echeck.self", "&cYou cannot check your own ender chest!");
            return true;
        }

        // Exempt targets are refused unless the viewer holds openinv.override; openinv.admin does
        // not bypass this.
        if (target.hasPermission("openinv.exempt") &&
                !player.hasPermission("openinv.override")) {
            MessageUtils.sendConfigMessage(player, "command.echeck.exempt", "&cYou cannot check this player's ender chest!");
            return true;
        }

        enderChestGUI.openEnderChest(player, target);
        return true;
    }

    @Override
    public String getHelp() {
        return OpenInv.getInstance().getConfigUtils().getMessage(
                "command.echeck.help",
                "&e/openinv echeck <player> [world] &7- View a player's ender chest"
        );
    }

    /**
     * Provides tab completion for the player and world arguments
     */
    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // args.length counts the word being typed, so 2 means the name is in progress; matching is
        // a case-insensitive prefix, so ste offers Steve, and exempt players are hidden unless the
        // sender has override.
        if (args.length == 2) {
            String input = args[1].toLowerCase();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase().startsWith(input)) {
                    if (!p.hasPermission("openinv.exempt") ||
                        sender.hasPermission("openinv.override")) {
                        completions.add(p.getName());
                    }
                }
            }
        }
        else if (args.length == 3) {
            String input = args[2].toLowerCase();
            // World names keep their original case and are offered without any permission check.
            for (World world : Bukkit.getWorlds()) {
                if (world.getName().toLowerCase().startsWith(input)) {
                    completions.add(world.getName());
                }
            }
        }
        
        return completions;
    }
}
