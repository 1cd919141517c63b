/*
 * Implements the drop sub-command, which empties one slot or every slot of a player's inventory,
 * ender chest or both by dropping the items at that player's location. It can target one online
 * player or every online player. execute first removes the flag words --confirm, noadmin and
 * --noadmin from anywhere in the arguments. It then checks mode, container and slot number and
 * calls executeDrop, which runs handleDrop for each chosen container, and that calls dropSlot per
 * slot. Targeting all players takes two runs: the first only sends a clickable button that
 * re-issues the command with --confirm. tabComplete suggests each argument by its position.
 */
package org.SELBEBEX.openInv.commands;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.utils.MessageUtils;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class DropCommand implements SubCommand {
    private final OpenInv plugin;

    public DropCommand(OpenInv plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean execute(Player player, String[] args) {
        // Uses the same node hasAccess derives for "drop", so the check also holds if execute is
        // reached another way.
        if (!player.hasPermission("openinv.drop") && !player.hasPermission("openinv.admin")) {
            MessageUtils.sendMessage(player, MessageUtils.NO_PERMISSION);
            return true;
        }

        // This length check counts flags, so the check is repeated after they are removed.
        // "/openinv drop Steve all --confirm" passes here with 4 arguments but fails below with 3.
        if (args.length < 4) {
            MessageUtils.sendMessage(player, "&cUsage: /openinv drop <player|all> <slot|all> <inventory|enderchest|both> [slot_number]");
            return true;
        }

        boolean confirm = false;
        boolean noadmin = false;
        List<String> cleanArgs = new ArrayList<>();

        // Flags are recognised anywhere, case-insensitively. Any argument equal to noadmin, even
        // with no dashes, is taken as the flag and never as a name.
        for (String arg : args) {
            if (arg.equalsIgnoreCase("--confirm")) {
                confirm = true;
            } else if (arg.equalsIgnoreCase("noadmin") || arg.equalsIgnoreCase("--noadmin")) {
                noadmin = true;
            } else {
                cleanArgs.add(arg);
            }
        }

        args = cleanArgs.toArray(new String[0]);

        if (args.length < 4) {
            MessageUtils.sendMessage(player, "&cUsage: /openinv drop <player|all> <slot|all> <inventory|enderchest|both> [slot_number]");
            return true;
        }

        // Positions after stripping: 1 is the target, 2 the mode, 3 the container, and 4 the slot
        // number, needed only in slot mode.
        String targetName = args[1];
        String mode = args[2].toLowerCase();
        String container = args[3].toLowerCase();

        if (!mode.equals("slot") && !mode.equals("all")) {
            MessageUtils.sendMessage(player, "&cMode must be slot or all.");
            return true;
        }

        if (!container.equals("inventory") && !container.equals("enderchest") && !container.equals("both")) {
            MessageUtils.sendMessage(player, "&cContainer must be inventory, enderchest or both.");
            return true;
        }

        // Stays -1 in all mode, where handleDrop ignores it.
        int slot = -1;
        if (mode.equals("slot")) {
            if (args.length < 5) {
                MessageUtils.sendMessage(player, "&cYou must provide a slot number.");
                return true;
            }

            try {
                // Negative numbers parse fine. The range is checked later against each container's
                // own size.
                slot = Integer.parseInt(args[4]);
            } catch (NumberFormatException e) {
                MessageUtils.sendMessage(player, "&cInvalid slot number.");
                return true;
            }
        }

        if (targetName.equalsIgnoreCase("all")) {
            if (!player.hasPermission("openinv.drop.all") && !player.hasPermission("openinv.admin")) {
                MessageUtils.sendMessage(player, "&cYou don't have permission.");
                return true;
            }

            if (!confirm) {
                TextComponent msg = new TextComponent(MessageUtils.colorize("&c⚠ Drop items from ALL players? "));

                TextComponent button = new TextComponent(MessageUtils.colorize("&a&l[CONFIRM]"));

                // Rebuilds the same request with --confirm, for example "/openinv drop all slot
                // inventory 5 --confirm noadmin". RUN_COMMAND makes the client send it, so the
                // second run passes all of the checks above again.
                String command = "/openinv drop all " + mode + " " + container;

                if (mode.equals("slot")) {
                    command += " " + slot;
                }

                command += " --confirm";

                if (noadmin) {
                    command += " noadmin";
                }

                button.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
                button.setHoverEvent(
                        new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                new Content[]{new Text(MessageUtils.colorize("&7Click to execute"))}
                        )
                );

                msg.addExtra(button);
                player.spigot().sendMessage(msg);

                return true;
            }

            int count = 0;
            int skipped = 0;
            // Computed once, so every exempt target in the loop is judged against the same sender
            // rights.
            boolean override = player.hasPermission("openinv.override") || player.hasPermission("openinv.admin");

            for (Player target : Bukkit.getOnlinePlayers()) {
                // With noadmin, operators and admins are skipped. They are counted together with
                // exempt players, and both are reported as exempt.
                if (noadmin && (target.isOp() || target.hasPermission("openinv.admin"))) {
                    skipped++;
                    continue;
                }

                if (target.hasPermission("openinv.exempt") && !override) {
                    skipped++;
                    continue;
                }

                // Each target gets its own invalid-slot message. The return value is not read, so
                // count goes up whether or not the slot was in range.
                executeDrop(target, target, mode, container, slot);
                count++;
            }

            MessageUtils.sendMessage(player, "&aDropped items from &e" + count + " &aplayers.");
            if (skipped > 0) {
                MessageUtils.sendMessage(player, "&eSkipped " + skipped + " exempt players.");
            }

            return true;
        }

        // Only online players can be targeted.
        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null) {
            MessageUtils.sendMessage(player, "&cPlayer is not online.");
            return true;
        }

        if (target.hasPermission("openinv.exempt") &&
                !player.hasPermission("openinv.override") &&
                !player.hasPermission("openinv.admin")) {
            MessageUtils.sendMessage(player, "&cYou cannot force this player to drop items.");
            return true;
        }

        // A slot out of range is reported to the sender, and then no success is claimed.
        if (executeDrop(player, target, mode, container, slot)) {
            MessageUtils.sendMessage(player, "&aSuccessfully dropped items from &e" + target.getName());
        }

        return true;
    }

    /**
     * `&=` always evaluates its right side, so with "both" each container is tried even if the
     * first rejects the slot. A slot inside the player inventory but past the ender chest's size
     * is dropped from the inventory, the ender chest reports an error, and false is returned.
     */
    private boolean executeDrop(Player messageTo, Player player, String mode, String container, int slot) {
        boolean valid = true;
        if (container.equalsIgnoreCase("inventory") || container.equalsIgnoreCase("both")) {
            valid &= handleDrop(messageTo, player, player.getInventory(), mode, slot);
        }

        if (container.equalsIgnoreCase("enderchest") || container.equalsIgnoreCase("both")) {
            valid &= handleDrop(messageTo, player, player.getEnderChest(), mode, slot);
        }

        // Pushes the changed contents to the target's client.
        player.updateInventory();
        return valid;
    }

    /**
     * In all mode, every index below getSize is emptied and true is returned. In slot mode, an
     * index outside 0 to size-1 is reported to messageTo and nothing in that container changes.
     */
    private boolean handleDrop(Player messageTo, Player player, Inventory inventory, String mode, int slot) {
        if (mode.equalsIgnoreCase("all")) {
            for (int i = 0; i < inventory.getSize(); i++) {
                dropSlot(player, inventory, i);
            }

        } else {
            if (slot < 0 || slot >= inventory.getSize()) {
                MessageUtils.sendMessage(messageTo, "&cInvalid slot: &e" + slot);
                return false;
            }

            dropSlot(player, inventory, slot);
        }
        return true;
    }

    private void dropSlot(Player player, Inventory inventory, int slot) {
        ItemStack item = inventory.getItem(slot);
        // Empty slots, null or AIR, are skipped, so all mode drops only real items.
        if (item == null || item.getType() == Material.AIR) return;

        World world = player.getWorld();
        if (world == null) return;

        // A clone is dropped because the slot is cleared right after. The item appears at the
        // target's location, not the sender's.
        Item dropped = world.dropItemNaturally(player.getLocation(), item.clone());

        // 40 ticks pass before anyone, the target included, can pick the item back up.
        dropped.setPickupDelay(40);

        inventory.setItem(slot, null);
    }

    @Override
    public String getHelp() {
        // Keeps the " &7- " separator that CommandManager.showHelp splits into command and hover
        // text.
        return "&e/openinv drop <player> <slot> <type> [num] &7- Force player to drop items";
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // args[0] is the sub-command itself, so args.length 2 means the target is being typed.
        List<String> list = new ArrayList<>();

        if (args.length == 2) {
            String input = args[1].toLowerCase();
            // "all" is offered only to senders who may use it, ahead of matching online player
            // names.
            if ("all".startsWith(input) &&
                    (sender.hasPermission("openinv.drop.all") || sender.hasPermission("openinv.admin"))) {
                list.add("all");
            }

            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase().startsWith(input)) {
                    list.add(p.getName());
                }
            }

        } else if (args.length == 3) {
            String input = args[2].toLowerCase();
            if ("slot".startsWith(input)) list.add("slot");
            if ("all".startsWith(input)) list.add("all");

        } else if (args.length == 4) {
            String input = args[3].toLowerCase();
            if ("inventory".startsWith(input)) list.add("inventory");
            if ("enderchest".startsWith(input)) list.add("enderchest");
            if ("both".startsWith(input)) list.add("both");

            // "noadmin" is also offered here and at positions 5 and 6, since the flag is accepted
            // at any position.
            if ("noadmin".startsWith(input)) list.add("noadmin");

        } else if (args.length == 5) {
            String input = args[4].toLowerCase();
            if ("noadmin".startsWith(input)) list.add("noadmin");

            if (args[2].equalsIgnoreCase("slot")) {
                // Slot suggestions stop at 40 for the inventory and 26 when the ender chest is
                // involved. Matching is by prefix, so input "2" with enderchest offers 2 and 20
                // through 26.
                int maxSlot = 40;
                if (args[3].equalsIgnoreCase("enderchest") || args[3].equalsIgnoreCase("both")) {
                    maxSlot = 26;
                }

                for (int i = 0; i <= maxSlot; i++) {
                    String number = String.valueOf(i);
                    if (number.startsWith(input)) list.add(number);
                }
                if (list.isEmpty() && input.isEmpty()) {
                    list.add("<slot_number>");
                }
            }
        } else if (args.length == 6) {
            String input = args[5].toLowerCase();
            if ("noadmin".startsWith(input)) list.add("noadmin");
        }

        return list;
    }
}
