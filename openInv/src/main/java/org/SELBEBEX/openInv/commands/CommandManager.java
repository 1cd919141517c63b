/*
 * Routes the main /openinv command and the shortcut commands inv, invec, offlineinv and offlineec
 * to SubCommand handlers, for both running and tab completion. onCommand turns away non-players,
 * requires at least one of a fixed set of permission nodes, and logs the call. It then either
 * forwards a shortcut with its handler name prepended, or looks up args[0] in the lowercase-keyed
 * handler map. hasAccess turns a sub-command name into a permission node and is shared by
 * dispatch, tab completion and showHelp, so a sub-command a player may not use is not run through
 * /openinv, offered or listed. showHelp builds clickable, hoverable chat lines by parsing each
 * handler's getHelp string.
 */
package org.SELBEBEX.openInv.commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.utils.MessageUtils;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Is both the executor and the tab completer, so both paths resolve handlers and permissions from
 * the same map and hasAccess.
 */
public class CommandManager implements CommandExecutor, TabCompleter {
    private final OpenInv plugin;
    /**
     * Keys are lowercase sub-command names. Being a HashMap, iteration order in help output and
     * first-word completions follows hashing, not registration order.
     */
    private final Map<String, SubCommand> commands;
    private final ClearCommand clearCommand;
    private final DropCommand dropCommand;
    private final VaultCommand vaultCommand;

    public CommandManager(OpenInv plugin) {
        this.plugin = plugin;
        this.commands = new HashMap<>();
        this.clearCommand = new ClearCommand(plugin);
        this.dropCommand = new DropCommand(plugin);
        this.vaultCommand = new VaultCommand(plugin);
        // Must run after the three fields above are assigned, because it puts those same instances
        // into the map; called earlier, those keys would map to null.
        registerCommands();
    }

    private void registerCommands() {
        commands.put("check", new CheckCommand(plugin));
        commands.put("search", new SearchCommand(plugin));
        commands.put("freeze", new FreezeCommand(plugin));
        commands.put("unfreeze", new UnfreezeCommand(plugin));
        commands.put("echeck", new EnderCheckCommand(plugin));
        commands.put("reload", new ReloadCommand(plugin));
        commands.put("offlineinv", new OfflineCheckCommand(plugin));
        commands.put("offlineec", new OfflineEnderCheckCommand(plugin));
        commands.put("info", new InfoCommand(plugin));
        commands.put("preview", new PreviewCommand(plugin));
        commands.put("clear", clearCommand);
        commands.put("drop", dropCommand);
        commands.put("vault", vaultCommand);
        commands.put("history", new HistoryCommand(plugin));
        // The help entry is an inline handler that only calls showHelp. Its help string keeps the
        // " &7- " separator that showHelp splits on.
        commands.put("help", new SubCommand() {
            @Override
            public boolean execute(Player player, String[] args) {
                showHelp(player);
                return true;
            }

            @Override
            public String getHelp() {
                return "&e/openinv help &7- Displays this command menu";
            }

            @Override
            public java.util.List<String> tabComplete(org.bukkit.command.CommandSender sender, String[] args) {
                return new java.util.ArrayList<>();
            }
        });
    }

    /**
     * The admin node grants every sub-command. Otherwise the lowercased name picks a node: a few
     * are renamed (echeck needs openinv.enderchest), help and info need openinv.use, and the rest
     * use "openinv." plus the name, so "FREEZE" needs openinv.freeze.
     */
    private boolean hasAccess(org.bukkit.command.CommandSender sender, String subCommand) {
        String lowerCmd = subCommand.toLowerCase();
        if (sender.hasPermission("openinv.admin")) {
            return true;
        }

        String reqPerm;
        switch (lowerCmd) {
            case "echeck":
                reqPerm = "openinv.enderchest";
                break;
            case "offlineinv":
                reqPerm = "openinv.offlinecheck";
                break;
            case "offlineec":
                reqPerm = "openinv.offlineecheck";
                break;
            case "vault":
                reqPerm = "openinv.vault";
                break;
            case "history":
                reqPerm = "openinv.history";
                break;
            case "help":
            case "info":
                return sender.hasPermission("openinv.use");
            default:
                reqPerm = "openinv." + lowerCmd;
                break;
        }
        
        return sender.hasPermission(reqPerm);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The pattern binds the sender as player for the rest of the method. The message comes
        // from the config key, with the given text as fallback.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtils.colorize(OpenInv.getInstance().getConfigUtils().getMessage("error.player-only", "&cThis command can only be used by players!")));
            return true;
        }

        // A coarse gate: holding any single node passes. The per-sub-command check happens later
        // in hasAccess.
        boolean hasAnyPerm = player.hasPermission("openinv.admin") ||
                             player.hasPermission("openinv.use") ||
                             player.hasPermission("openinv.freeze") ||
                             player.hasPermission("openinv.unfreeze") ||
                             player.hasPermission("openinv.history") ||
                             player.hasPermission("openinv.search") ||
                             player.hasPermission("openinv.container") ||
                             player.hasPermission("openinv.check") ||
                             player.hasPermission("openinv.enderchest") ||
                             player.hasPermission("openinv.offlinecheck") ||
                             player.hasPermission("openinv.offlineecheck") ||
                             player.hasPermission("openinv.modify") ||
                             player.hasPermission("openinv.clear") ||
                             player.hasPermission("openinv.vault") ||
                             player.hasPermission("openinv.vault.snapshot") ||
                             player.hasPermission("openinv.reload") ||
                             player.hasPermission("openinv.preview") ||
                             player.hasPermission("openinv.drop");

        if (!hasAnyPerm) {
            MessageUtils.sendMessage(player, MessageUtils.NO_PERMISSION);
            return true;
        }

        // Log the command usage
        String cmdName = command.getName().toLowerCase();
        
        // Don't log a bare /openinv (help menu)
        if (!cmdName.equals("openinv") || args.length != 0) {
            // Logging happens before the sub-command is looked up or checked, so unknown
            // sub-commands and ones later refused by hasAccess are still logged. A shortcut with
            // no arguments gives "/inv " and is trimmed to "/inv".
            String fullCmd = "/" + cmdName + " " + String.join(" ", args);
            // No log is written while the plugin has no log manager.
            if (OpenInv.getInstance().getCommandLogManager() != null) {
                OpenInv.getInstance().getCommandLogManager().logCommand(player, fullCmd.trim());
            }
        }

        // Handle shortcuts
        if (cmdName.equals("inv")) {
            if (args.length < 1) {
                MessageUtils.sendConfigMessage(player, "command.check.usage", "&cUsage: /inv <player>");
                return true;
            }
            // Prepending makes the handler see the same layout as "/openinv check Steve":
            // ["Steve"] becomes ["check", "Steve"]. Shortcuts go to the handler directly and are
            // not passed through hasAccess here.
            return commands.get("check").execute(player, prependArgs(args, "check"));
        }

        if (cmdName.equals("invec")) {
            if (args.length < 1) {
                MessageUtils.sendConfigMessage(player, "command.echeck.usage", "&cUsage: /invec <player>");
                return true;
            }
            return commands.get("echeck").execute(player, prependArgs(args, "echeck"));
        }

        if (cmdName.equals("offlineinv")) {
            if (args.length < 1) {
                MessageUtils.sendConfigMessage(player, "command.offlinecheck.usage", "&cUsage: /offlineinv <player>");
                return true;
            }
            return commands.get("offlineinv").execute(player, prependArgs(args, "offlineinv"));
        }

        if (cmdName.equals("offlineec")) {
            if (args.length < 1) {
                MessageUtils.sendConfigMessage(player, "command.offlineecheck.usage", "&cUsage: /offlineec <player>");
                return true;
            }
            return commands.get("offlineec").execute(player, prependArgs(args, "offlineec"));
        }

        // A bare /openinv shows the menu, which is also the case the logging step skips.
        if (args.length == 0) {
            showHelp(player);
            return true;
        }

        // The lookup is case-insensitive. An unknown name shows the menu instead of an error.
        String subCommand = args[0].toLowerCase();
        if (!commands.containsKey(subCommand)) {
            showHelp(player);
            return true;
        }

        if (!hasAccess(player, subCommand)) {
            MessageUtils.sendMessage(player, MessageUtils.NO_PERMISSION);
            return true;
        }

        // args go through unchanged, so args[0] is still the sub-command as the player typed it,
        // in its original case.
        return commands.get(subCommand).execute(player, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Non-players get no completions at all, matching onCommand, which refuses them.
        if (!(sender instanceof Player)) {
            return new ArrayList<>();
        }

        // Checks the same nodes as onCommand's gate except openinv.vault.snapshot.
        boolean hasAnyPerm = sender.hasPermission("openinv.admin") ||
                             sender.hasPermission("openinv.use") ||
                             sender.hasPermission("openinv.freeze") ||
                             sender.hasPermission("openinv.unfreeze") ||
                             sender.hasPermission("openinv.history") ||
                             sender.hasPermission("openinv.search") ||
                             sender.hasPermission("openinv.container") ||
                             sender.hasPermission("openinv.check") ||
                             sender.hasPermission("openinv.enderchest") ||
                             sender.hasPermission("openinv.offlinecheck") ||
                             sender.hasPermission("openinv.offlineecheck") ||
                             sender.hasPermission("openinv.modify") ||
                             sender.hasPermission("openinv.clear") ||
                             sender.hasPermission("openinv.vault") ||
                             sender.hasPermission("openinv.reload") ||
                             sender.hasPermission("openinv.preview") ||
                             sender.hasPermission("openinv.drop");

        if (!hasAnyPerm) {
            return new ArrayList<>();
        }

        String cmdName = command.getName().toLowerCase();

        // Handle shortcuts
        if (cmdName.equals("inv")) {
            // Arguments are prepended the same way as in onCommand, so the handler's index-based
            // completion lines up with "/openinv check ...".
            return commands.get("check").tabComplete(sender, prependArgs(args, "check"));
        }

        if (cmdName.equals("invec")) {
            return commands.get("echeck").tabComplete(sender, prependArgs(args, "echeck"));
        }

        if (cmdName.equals("offlineinv")) {
            return commands.get("offlineinv").tabComplete(sender, prependArgs(args, "offlineinv"));
        }

        if (cmdName.equals("offlineec")) {
            return commands.get("offlineec").tabComplete(sender, prependArgs(args, "offlineec"));
        }

        // Main /openinv command
        // While the first word is being typed, only sub-commands the sender may use are offered.
        if (args.length == 1) {
            // Only names the sender passes hasAccess for are offered: typing "off" yields
            // offlineinv and offlineec only if their nodes are held.
            List<String> completions = new ArrayList<>();
            String partial = args[0].toLowerCase();
            for (String cmd : commands.keySet()) {
                if (cmd.startsWith(partial) && hasAccess(sender, cmd)) {
                    completions.add(cmd);
                }
            }
            return completions;
        }

        // From the second word on, completion is delegated to the named handler with the full
        // args, sub-command included.
        String subCommand = args[0].toLowerCase();
        if (commands.containsKey(subCommand)) {
            return commands.get(subCommand).tabComplete(sender, args);
        }

        return new ArrayList<>();
    }

    /**
     * Returns a new array one longer with first at index 0: ["Steve"] and "check" give ["check",
     * "Steve"], and an empty array gives ["check"].
     */
    private String[] prependArgs(String[] args, String first) {
        String[] newArgs = new String[args.length + 1];
        newArgs[0] = first;
        System.arraycopy(args, 0, newArgs, 1, args.length);
        return newArgs;
    }

    /**
     * Draws a menu framed by two struck-through lines of spaces. Only entries the player passes
     * hasAccess for are listed, one line each, in map iteration order.
     */
    private void showHelp(Player player) {
        String borderHex = "#FCE491"; // Light Gold / Bright Yellow Tint
        String titleHex = "#FCC549";  // Gold / Yellow
        String textHex = "#D9D9D9";   // White (Used by Commands description)

        net.md_5.bungee.api.chat.TextComponent border = new net.md_5.bungee.api.chat.TextComponent(
                "                                                            ");
        border.setColor(net.md_5.bungee.api.ChatColor.of(borderHex));
        border.setStrikethrough(true);
        player.spigot().sendMessage(border);

        net.md_5.bungee.api.chat.TextComponent title = new net.md_5.bungee.api.chat.TextComponent("  OpenInv Commands");
        title.setColor(net.md_5.bungee.api.ChatColor.of(titleHex));
        title.setBold(true);
        player.spigot().sendMessage(title);
        
        player.sendMessage(" ");
        
        net.md_5.bungee.api.chat.TextComponent info = new net.md_5.bungee.api.chat.TextComponent(
                "  ℹ Hover over a command to see description.");
        info.setColor(net.md_5.bungee.api.ChatColor.of(textHex));
        player.spigot().sendMessage(info);
        player.sendMessage(" ");

        // Each listed line's text, hover and click action all come from the handler's getHelp
        // string.
        for (Map.Entry<String, SubCommand> entry : commands.entrySet()) {
            if (hasAccess(player, entry.getKey())) {
                String helpString = entry.getValue().getHelp();
                
                // Normalize formatting to find the separator
                String normalizedHelp = helpString.replace(" &7- ", " - ").replace(" §7- ", " - ");
                // Both colour-code forms of the separator are first reduced to " - ". The limit of
                // 2 keeps any later " - " inside the description. For example, "&e/openinv drop
                // <player> <slot> <type> [num] &7- Force player to drop items" splits into the
                // command part and "Force player to drop items".
                String[] parts = normalizedHelp.split(" - ", 2);
                
                // Strip formatting safely for clean display logic
                String rawCmdPart = parts[0].replaceAll("§[0-9a-fk-or]", "").replaceAll("&[0-9a-fk-or]", "").trim();
                
                // Drops a leading dash left when a help string starts with its separator.
                if (rawCmdPart.startsWith("- ")) rawCmdPart = rawCmdPart.substring(2).trim();
                else if (rawCmdPart.startsWith("-")) rawCmdPart = rawCmdPart.substring(1).trim();
                
                String[] words = rawCmdPart.split(" ");
                
                net.md_5.bungee.api.chat.TextComponent cmdMsg = new net.md_5.bungee.api.chat.TextComponent("  • ");
                cmdMsg.setColor(net.md_5.bungee.api.ChatColor.of(titleHex));
                
                int argCount = 0;
                for (int i = 0; i < words.length; i++) {
                    String word = words[i];
                    net.md_5.bungee.api.chat.TextComponent wordComp = new net.md_5.bungee.api.chat.TextComponent(word);
                    
                    // Words beginning with < or [ count as arguments. The first is red and the
                    // rest green, so in the example <player> is red while <slot>, <type> and [num]
                    // are green.
                    if (word.startsWith("<") || word.startsWith("[")) {
                        argCount++;
                        if (argCount == 1) {
                             wordComp.setColor(net.md_5.bungee.api.ChatColor.of("#FF5555")); // Red (First Arg)
                        } else {
                             wordComp.setColor(net.md_5.bungee.api.ChatColor.of("#55FF55")); // Green (Other Args)
                        }
                    } else {
                        wordComp.setColor(net.md_5.bungee.api.ChatColor.of(titleHex)); // Yellow (Command)
                    }
                    
                    cmdMsg.addExtra(wordComp);
                    if (i < words.length - 1) {
                        cmdMsg.addExtra(new net.md_5.bungee.api.chat.TextComponent(" "));
                    }
                }
                
                // With no separator, the hover shows the command text itself.
                String hoverTextStr = parts.length == 2 ? parts[1] : rawCmdPart;
                
                net.md_5.bungee.api.chat.TextComponent desc = new net.md_5.bungee.api.chat.TextComponent(hoverTextStr);
                desc.setColor(net.md_5.bungee.api.ChatColor.of(textHex)); // Hover text white hexadecimal
                
                // Uses the Content-based hover constructor first. Catching Throwable rather than
                // Exception also catches linkage errors such as a missing class, and in that case
                // the older BaseComponent[] constructor is used.
                try {
                    cmdMsg.setHoverEvent(new net.md_5.bungee.api.chat.HoverEvent(
                            net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT,
                            new net.md_5.bungee.api.chat.hover.content.Content[] { new net.md_5.bungee.api.chat.hover.content.Text(
                                    new net.md_5.bungee.api.chat.BaseComponent[] { desc }) }
                    ));
                } catch (Throwable t) {
                    cmdMsg.setHoverEvent(new net.md_5.bungee.api.chat.HoverEvent(
                        net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT,
                        new net.md_5.bungee.api.chat.BaseComponent[] { desc }
                    ));
                }
                
                // Clicking fills the chat box with the command
                String suggestCmd = rawCmdPart;
                // Cuts at the first < and then at the first [, so the example suggests "/openinv
                // drop". The trailing space added below leaves the cursor ready for the first
                // argument.
                if (suggestCmd.contains("<")) {
                    suggestCmd = suggestCmd.substring(0, suggestCmd.indexOf("<")).trim();
                }
                if (suggestCmd.contains("[")) {
                    suggestCmd = suggestCmd.substring(0, suggestCmd.indexOf("[")).trim();
                }
                
                cmdMsg.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(
                        net.md_5.bungee.api.chat.ClickEvent.Action.SUGGEST_COMMAND,
                        suggestCmd + " "
                ));
                
                player.spigot().sendMessage(cmdMsg);
            }
        }
        // The top border component is reused to close the menu.
        player.spigot().sendMessage(border);
    }
}
