/*
 * Handles the check subcommand. After its permission checks, it opens a live InventoryGUI view of
 * an online player's inventory. A request naming a world other than the target's current one goes
 * to OfflineCheckCommand. When the target is not online, the sender is told to use the offline
 * command. tabComplete suggests online player names for the second argument and world names for
 * the third.
 */
package org.SELBEBEX.openInv.commands;

import java.util.ArrayList;
import java.util.List;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.gui.InventoryGUI;
import org.SELBEBEX.openInv.utils.MessageUtils;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CheckCommand implements SubCommand {
    private final OpenInv plugin;

    public CheckCommand(OpenInv plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean execute(Player player, String[] args) {
        if (!player.hasPermission("openinv.check") && !player.hasPermission("openinv.admin")) {
            MessageUtils.sendMessage(player, MessageUtils.NO_PERMISSION);
            return true;
        }

        // args[0] is the subcommand itself, so a target name needs at least two entries; args[2],
        // when present, is read as a world name.
        if (args.length < 2) {
            MessageUtils.sendConfigMessage(player, "command.check.usage", "&cUsage: /openinv check <player>");
            return true;
        }

        Player target = Bukkit.getPlayer(args[1]);
        String worldName = args.length > 2 ? args[2] : null;

        if (target != null && target.isOnline()) {
            // A different world than the target's current one is handled by the offline check
            if (worldName != null && !worldName.equalsIgnoreCase(target.getWorld().getName())) {
                if (player.hasPermission("openinv.offlinecheck") || player.hasPermission("openinv.admin")) {
                    return new OfflineCheckCommand(plugin).execute(player, args);
                } else {
                    MessageUtils.sendMessage(player, MessageUtils.NO_PERMISSION);
                    return true;
                }
            }

            // Check self-view and exempt permissions
            if (target.equals(player) && !player.hasPermission("openinv.self")) {
                MessageUtils.sendMessage(player, MessageUtils.OPEN_SELF);
                return true;
            }
            // Unlike the first permission check, openinv.admin alone does not let the sender past
            // an exempt target; only openinv.override does.
            if (target.hasPermission("openinv.exempt") && !player.hasPermission("openinv.override")) {
                MessageUtils.sendConfigMessage(player, "command.check.exempt", "&cYou cannot check this player's inventory!");
                return true;
            }
            new InventoryGUI(plugin).openInventory(player, target);
            return true;
        } else {
            // Reached when no online player matches args[1]; any world argument is ignored here.
            MessageUtils.sendMessage(player, "&cPlayer is offline. Please use &e/offlineinv <player> [world] &cto view their inventory.");
            return true;
        }
    }

    @Override
    public String getHelp() {
        return OpenInv.getInstance().getConfigUtils().getMessage("command.check.help", "&e/openinv check <player> [world] &7- View a player's inventory");
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length == 2) {
            String input = args[1].toLowerCase();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase().startsWith(input)) {
                    // Exempt players are hidden from suggestions unless the sender has
                    // openinv.override, the same rule execute applies.
                    if (!p.hasPermission("openinv.exempt") || sender.hasPermission("openinv.override")) {
                        completions.add(p.getName());
                    }
                }
            }
            return completions;
        } else if (args.length == 3) {
            String input = args[2].toLowerCase();
            for (World world : Bukkit.getWorlds()) {
                if (world.getName().toLowerCase().startsWith(input)) {
                    completions.add(world.getName());
                }
            }
            return completions;
        }
        // Any other argument count gets an empty list.
        return completions;
    }
}
