/*
 * Searches an online player's main inventory and ender chest for items whose material name
 * contains a given text. Each matching stack is listed to the caller with its amount, slot index
 * and which container it came from. Tab completion suggests item materials for the first argument
 * and online player names for the second.
 */
package org.SELBEBEX.openInv.commands;

import java.util.ArrayList;
import java.util.List;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.utils.MessageUtils;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class SearchCommand implements SubCommand {
    /**
     * The plugin argument is not kept; getHelp reaches the plugin through OpenInv.getInstance()
     * instead.
     */
    public SearchCommand(OpenInv plugin) {
        // No fields to assign
    }

    @Override
    public boolean execute(Player player, String[] args) {
        if (!player.hasPermission("openinv.search") && !player.hasPermission("openinv.admin")) {
            MessageUtils.sendMessage(player, MessageUtils.NO_PERMISSION);
            return true;
        }

        if (args.length < 3) {
            MessageUtils.sendConfigMessage(player, "command.search.usage", "&cUsage: /openinv search <item> <player>");
            return true;
        }

        // The search text is lowercased once so the substring test below ignores case: diamond,
        // DIAMOND or Diamond all match DIAMOND_SWORD and DIAMOND_BLOCK.
        String itemName = args[1].toLowerCase();
        Player target = Bukkit.getPlayer(args[2]);

        // Only online players are searched, because their live inventories are what gets read.
        if (target == null || !target.isOnline()) {
            MessageUtils.sendMessage(player, MessageUtils.PLAYER_NOT_FOUND);
            return true;
        }

        List<String> results = new ArrayList<>();
        // Main inventory
        ItemStack[] mainInv = target.getInventory().getContents();
        // i is the index in the array returned by getContents and is reported as the slot; empty
        // slots are null and skipped.
        for (int i = 0; i < mainInv.length; i++) {
            ItemStack item = mainInv[i];
            if (item != null && item.getType().toString().toLowerCase().contains(itemName)) {
                // Each matching stack gets its own line, so two stacks of 64 diamonds in slots 0
                // and 5 produce two lines rather than one total.
                results.add("&7- &f" + item.getType().toString().toLowerCase() + "&7: &e" + item.getAmount() + " &7: slot &e" + i + " &7: &aINV");
            }
        }
        // Ender chest
        ItemStack[] ecInv = target.getEnderChest().getContents();
        // This is the same scan over the ender chest, tagged EC instead of INV so the caller can
        // tell the containers apart.
        for (int i = 0; i < ecInv.length; i++) {
            ItemStack item = ecInv[i];
            if (item != null && item.getType().toString().toLowerCase().contains(itemName)) {
                results.add("&7- &f" + item.getType().toString().toLowerCase() + "&7: &e" + item.getAmount() + " &7: slot &e" + i + " &7: &6EC");
            }
        }

        // No match in either container gives a single configurable message with the item text and
        // player name filled in.
        if (results.isEmpty()) {
            MessageUtils.sendConfigMessage(player, "command.search.no-items", "&cNo items found matching: {item} in {player}'s inventory or ender chest", "item", itemName, "player", target.getName());
        } else {
            MessageUtils.sendMessage(player, "&aFound results for &f" + target.getName() + "&a:");
            for (String line : results) {
                MessageUtils.sendMessage(player, line);
            }
        }
        return true;
    }

    @Override
    public String getHelp() {
        return OpenInv.getInstance().getConfigUtils().getMessage("command.search.help", "&e/openinv search <item> <player> &7- Search for items in a player's inventory");
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length == 2) {
            String input = args[1].toLowerCase();
            // Only suggest materials that exist as items
            for (Material material : Material.values()) {
                // Suggestions are restricted to materials that are items, so block-only materials
                // never appear.
                if (material.isItem() && material.toString().toLowerCase().startsWith(input)) {
                    completions.add(material.toString().toLowerCase());
                }
            }
        } else if (args.length == 3) {
            String input = args[2].toLowerCase();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(input)) {
                    completions.add(player.getName());
                }
            }
        }
        return completions;
    }
}
