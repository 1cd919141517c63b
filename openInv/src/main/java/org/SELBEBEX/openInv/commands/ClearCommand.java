/*
 * Implements the clear subcommand, which empties a player's inventory, armor, ender chest or all
 * of them, for one online player or for every online player. execute checks permissions, separates
 * the --confirm and noadmin flags from the type argument, and validates the type before anything
 * is cleared. Clearing everyone needs openinv.clear.all and a second run with --confirm, offered
 * as a clickable chat button, while a single player is cleared at once. clearStorage does the
 * emptying and resends the inventory to the client.
 */
package org.SELBEBEX.openInv.commands;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.utils.MessageUtils;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ClearCommand implements SubCommand {
    private final OpenInv plugin;

    public ClearCommand(OpenInv plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean execute(Player player, String[] args) {
        if (!player.hasPermission("openinv.clear") && !player.hasPermission("openinv.admin")) {
            MessageUtils.sendMessage(player, MessageUtils.NO_PERMISSION);
            return true;
        }

        if (args.length < 2) {
            MessageUtils.sendMessage(player, "&cUsage: /openinv clear <player|all> [inventory|enderchest|armor]");
            return true;
        }

        // Lowercased only for the comparison with all; the single-player lookup below uses the
        // original args[1].
        String targetName = args[1].toLowerCase();
        String type = "all"; // Default to all if not specified
        boolean isConfirm = false;
        boolean noadmin = false;

        // Parse arguments
        List<String> cleanArgs = new ArrayList<>();
        // Flags may appear anywhere after the target and are removed from the list; the first
        // remaining word is the type and later ones are ignored. Example: clear all --confirm
        // armor noadmin gives type armor, isConfirm true and noadmin true.
        for (int i = 2; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("--confirm")) {
                isConfirm = true;
            } else if (args[i].equalsIgnoreCase("noadmin") || args[i].equalsIgnoreCase("--noadmin")) {
                noadmin = true;
            } else {
                cleanArgs.add(args[i].toLowerCase());
            }
        }

        if (!cleanArgs.isEmpty()) {
            type = cleanArgs.get(0);
        }
        // An unknown type is refused, so a misspelling never clears everything.
        if (!List.of("inventory", "enderchest", "armor", "all").contains(type)) {
            MessageUtils.sendMessage(player, "&cUsage: /openinv clear <player|all> [inventory|enderchest|armor]");
            return true;
        }

        // Handle "all" players
        if (targetName.equals("all")) {
            if (!player.hasPermission("openinv.clear.all") && !player.hasPermission("openinv.admin")) {
                MessageUtils.sendMessage(player, MessageUtils.NO_PERMISSION);
                return true;
            }

            if (!isConfirm) {
                // Nothing is cleared on this path; the message only offers a button that reruns
                // the command with --confirm.
                TextComponent warning = new TextComponent(MessageUtils.colorize("&c⚠ You are about to clear " + (type.equals("all") ? "inventories and armor" : type) + " for ALL online players! "));
                TextComponent confirmBtn = new TextComponent(MessageUtils.colorize("&6&l[✦ CONFIRM ✦]"));
                // Type all is left out because it is the default. Example: type armor with noadmin
                // builds /openinv clear all armor --confirm noadmin, which parses back to the same
                // type and flags.
                String confirmCommand = "/openinv clear all " + (type.equals("all") ? "" : type + " ") + "--confirm";
                if (noadmin) confirmCommand += " noadmin";
                confirmBtn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, confirmCommand));
                
                String hoverText = MessageUtils.colorize("&eClick to &aconfirm&f this &cdangerous &eaction. This will clear &6" + (type.equals("all") ? "all inventories & armor" : type) + " &efor every online player.");
                // The Content-based HoverEvent constructor exists only in newer versions of the
                // chat API; on older ones the call fails with a linkage error, which Throwable
                // catches, and the BaseComponent array form is used instead.
                try {
                    confirmBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Content[]{new Text(hoverText)}));
                } catch (Throwable t) {
                    confirmBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(hoverText).create()));
                }
                warning.addExtra(confirmBtn);
                player.spigot().sendMessage(warning);
                return true;
            }

            int count = 0;
            int skipped = 0;
            // Worked out once for the whole loop; openinv.admin counts as override here.
            boolean canOverride = player.hasPermission("openinv.override") || player.hasPermission("openinv.admin");

            for (Player target : Bukkit.getOnlinePlayers()) {
                // noadmin skips operators and admins, and skipped counts these players as well as
                // exempt ones.
                if (noadmin && (target.isOp() || target.hasPermission("openinv.admin"))) {
                    skipped++;
                    continue;
                }
                // The sender is cleared even when exempt, because target.equals(player) lets them
                // past this check.
                if (target.hasPermission("openinv.exempt") && !canOverride && !target.equals(player)) {
                    skipped++;
                    continue;
                }
                clearStorage(target, type);
                count++;
            }
            MessageUtils.sendMessage(player, "&aSuccessfully cleared " + (type.equals("all") ? "inventories and armor" : type) + " for &e" + count + " &aplayers.");
            if (skipped > 0) {
                MessageUtils.sendMessage(player, "&e" + skipped + " players were skipped due to exempt permissions.");
            }
            return true;
        }

        // Handle single player
        Player target = Bukkit.getPlayer(args[1]); // Use original case for getPlayer
        // A single player is cleared without any --confirm step.
        if (target == null || !target.isOnline()) {
            MessageUtils.sendMessage(player, "&cPlayer is not online.");
            return true;
        }

        // Here openinv.admin also lets the sender past an exempt target, and clearing oneself is
        // always allowed.
        if (target.hasPermission("openinv.exempt") && !player.hasPermission("openinv.override") && !target.equals(player) && !player.hasPermission("openinv.admin")) {
            MessageUtils.sendMessage(player, "&cYou cannot clear this player's inventory!");
            return true;
        }

        clearStorage(target, type);
        MessageUtils.sendMessage(player, "&aSuccessfully cleared " + target.getName() + "'s " + (type.equals("all") ? "inventory and armor" : type) + ".");
        return true;
    }

    private void clearStorage(Player target, String type) {
        switch (type) {
            case "inventory":
                // 36 empty slots cover the hotbar and main storage. The off hand is not part of
                // the storage contents, so it is cleared separately, and armor is left as it is.
                target.getInventory().setStorageContents(new ItemStack[36]);
                target.getInventory().setItemInOffHand(null);
                // updateInventory resends the contents so the client shows the emptied slots at
                // once.
                target.updateInventory();
                break;
            case "armor":
                // Four null entries empty all four armor slots.
                target.getInventory().setArmorContents(new ItemStack[4]);
                target.updateInventory();
                break;
            case "enderchest":
                target.getEnderChest().clear();
                target.updateInventory();
                break;
            case "all":
            // "all" clears everything, ender chest included.
            default:
                // clear empties the inventory contents; the off hand and armor are then set empty
                // explicitly, and the ender chest is emptied as well.
                target.getInventory().clear();
                target.getInventory().setItemInOffHand(null);
                target.getInventory().setArmorContents(new ItemStack[4]);
                target.getEnderChest().clear();
                target.updateInventory();
                break;
        }
    }

    @Override
    public String getHelp() {
        return "&e/openinv clear <player> <type> &7- Clear a player's inventory, armor, or ender chest";
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length == 2) {
            String input = args[1].toLowerCase();
            // all is offered only to senders who may clear every player.
            if ("all".startsWith(input) && (sender.hasPermission("openinv.clear.all") || sender.hasPermission("openinv.admin"))) {
                completions.add("all");
            }
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase().startsWith(input)) {
                    if (!p.hasPermission("openinv.exempt") || sender.hasPermission("openinv.override") || sender.hasPermission("openinv.admin")) {
                        completions.add(p.getName());
                    }
                }
            }
            return completions;
        } else if (args.length == 3) {
            String input = args[2].toLowerCase();
            // noadmin is offered at this position too, because execute accepts the flags where the
            // type would go; --confirm is never suggested.
            String[] types = {"inventory", "enderchest", "armor", "all", "noadmin"};
            for (String t : types) {
                if (t.startsWith(input)) completions.add(t);
            }
            return completions;
        } else if (args.length == 4) {
            String input = args[3].toLowerCase();
            // At the fourth argument only noadmin is suggested.
            if ("noadmin".startsWith(input)) completions.add("noadmin");
        }
        return completions;
    }
}
