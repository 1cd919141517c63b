package org.SELBEBEX.openInv.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.utils.MessageUtils;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class SearchCommand implements SubCommand {

    public SearchCommand(OpenInv plugin) {
    }

    @Override
    public boolean execute(Player player, String[] args) {
        if (!player.hasPermission("openinv.search")) {
            MessageUtils.sendMessage(player, MessageUtils.NO_PERMISSION);
            return true;
        }

        if (args.length < 3) {
            MessageUtils.sendConfigMessage(player, "command.search.usage", "&cUsage: /openinv search <item> <player>");
            return true;
        }

        String itemName = args[1].toLowerCase();
        Player target = Bukkit.getPlayer(args[2]);

        if (target == null || !target.isOnline()) {
            MessageUtils.sendMessage(player, MessageUtils.PLAYER_NOT_FOUND);
            return true;
        }

        ItemStack[] inventory = target.getInventory().getStorageContents();
        List<ItemStack> foundItems = new ArrayList<>();

        for (ItemStack item : inventory) {
            if (item != null && item.getType().toString().toLowerCase().contains(itemName)) {
                foundItems.add(item);
            }
        }

        if (foundItems.isEmpty()) {
            MessageUtils.sendConfigMessage(player, "command.search.no-items", "&cNo items found matching: {item} in {player}'s inventory",
                "item", itemName, "player", target.getName());
        } else {
            String items = foundItems.stream()
                    .map(item -> item.getType().toString())
                    .collect(Collectors.joining(", "));
            MessageUtils.sendConfigMessage(player, "command.search.found-items", "&aFound items for {player}: {items}",
                "player", target.getName(), "items", items);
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
            for (Material material : Material.values()) {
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
