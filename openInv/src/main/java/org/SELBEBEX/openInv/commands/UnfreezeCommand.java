/*
 * Unfreezes an online player's inventory through InventoryManager after checking the permission,
 * the argument count, that the target is online and that the target is currently frozen. Each
 * failing check sends its own message and stops. Tab completion offers only online players who are
 * frozen.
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

public class UnfreezeCommand implements SubCommand {
    private final InventoryManager inventoryManager;

    public UnfreezeCommand(OpenInv plugin) {
        // The manager is fetched once at construction and reused by execute and tabComplete.
        this.inventoryManager = plugin.getInventoryManager();
    }

    @Override
    public boolean execute(Player player, String[] args) {
        if (!player.hasPermission("openinv.unfreeze") && !player.hasPermission("openinv.admin")) {
            MessageUtils.sendMessage(player, MessageUtils.NO_PERMISSION);
            return true;
        }

        if (args.length < 2) {
            MessageUtils.sendConfigMessage(player, "command.unfreeze.usage", "&cUsage: /openinv unfreeze <player>");
            return true;
        }

        // args[1] is the target name, as in the usage message; offline players are rejected.
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null || !target.isOnline()) {
            MessageUtils.sendMessage(player, MessageUtils.PLAYER_NOT_FOUND);
            return true;
        }

        // Checking first means a player who is not frozen gets a not-frozen reply instead of a
        // success message.
        if (!inventoryManager.isFrozen(target)) {
            MessageUtils.sendConfigMessage(player, "command.unfreeze.not-frozen", "&cThis player's inventory is not frozen!");
            return true;
        }

        inventoryManager.unfreezePlayer(target);
        MessageUtils.sendConfigMessage(player, "command.unfreeze.success", "&aYou have unfrozen {player}'s inventory.", "player", target.getName());
        return true;
    }

    @Override
    public String getHelp() {
        return OpenInv.getInstance().getConfigUtils().getMessage("command.unfreeze.help", "&e/openinv unfreeze <player> &7- Unfreeze a player's inventory");
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length == 2) {
            String input = args[1].toLowerCase();
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Both conditions must hold: typing st suggests Steve only while Steve is frozen.
                if (player.getName().toLowerCase().startsWith(input) && inventoryManager.isFrozen(player)) {
                    completions.add(player.getName());
                }
            }
        }
        return completions;
    }
}
