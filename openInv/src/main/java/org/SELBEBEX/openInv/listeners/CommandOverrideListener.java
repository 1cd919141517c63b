/*
 * Intercepts player commands at highest priority and rewrites five alias commands into openinv
 * subcommands. The raw message is split on single spaces, and the first token is lowercased and
 * matched. A match cancels the original command. It then either sends a usage message, when the
 * alias needs a target that is missing, or runs the mapped command as the player with all
 * remaining tokens appended.
 */
package org.SELBEBEX.openInv.listeners;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class CommandOverrideListener implements Listener {

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        String message = event.getMessage();
        // Splitting on one space turns repeated spaces into empty tokens, which are appended back
        // as extra spaces, so spacing is preserved.
        String[] args = message.split(" ");
        String command = args[0].toLowerCase();
        
        if (command.equals("/invsee") || command.equals("/inv") || command.equals("/invec") ||
            command.equals("/offlinecheck") || command.equals("/offlineecheck")) {
            
            // Cancelling before the usage checks means an alias with no target is swallowed rather
            // than passed on.
            event.setCancelled(true);
            
            String newCommand = "";
            if (command.equals("/invsee")) {
                newCommand = "openinv";
            } else if (command.equals("/inv")) {
                if (args.length < 2) {
                    event.getPlayer().sendMessage("§cUsage: /inv <player>");
                    return;
                }
                newCommand = "openinv check";
            } else if (command.equals("/invec")) {
                if (args.length < 2) {
                    event.getPlayer().sendMessage("§cUsage: /invec <player>");
                    return;
                }
                newCommand = "openinv echeck";
            } else if (command.equals("/offlinecheck")) {
                if (args.length < 2) {
                    event.getPlayer().sendMessage("§cUsage: /offlinecheck <player>");
                    return;
                }
                newCommand = "openinv offlineinv";
            } else if (command.equals("/offlineecheck")) {
                if (args.length < 2) {
                    event.getPlayer().sendMessage("§cUsage: /offlineecheck <player>");
                    return;
                }
                newCommand = "openinv offlineec";
            } else {
                return;
            }
            
            // Example: "/inv Steve" becomes "openinv check Steve", while "/invsee" with no
            // argument becomes plain "openinv".
            StringBuilder sb = new StringBuilder(newCommand);
            if (args.length > 1) {
                for (int i = 1; i < args.length; i++) {
                    sb.append(" ").append(args[i]);
                }
            }
            
            // Dispatched as the player, so the command string carries no leading slash.
            event.getPlayer().performCommand(sb.toString());
        }
    }
}
