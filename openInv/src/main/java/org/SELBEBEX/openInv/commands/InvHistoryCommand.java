package org.SELBEBEX.openInv.commands;

import java.util.Collections;
import java.util.List;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.query.QueryOptions;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.gui.SnapshotGUI;
import org.SELBEBEX.openInv.utils.MessageUtils;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command handler for opening inventory snapshot GUI
 * 
 * <p><b>Command:</b> {@code /openinv invhistory <player>}</p>
 * 
 * <h3>Permission Requirements:</h3>
 * <ul>
 *   <li><b>openinv.history</b> or <b>openinv.admin</b> - Required to view history</li>
 *   <li><b>openinv.exempt</b> - Players with this permission are protected from history viewing</li>
 *   <li><b>openinv.override</b> - Allows bypassing the exempt permission</li>
 * </ul>
 * 
 * @see SubCommand
 * @see SnapshotGUI
 */
public class InvHistoryCommand implements SubCommand {
    private final OpenInv plugin;
    
    /**
     * Creates a new InvHistoryCommand instance
     * 
     * @param plugin The main plugin instance
     */
    public InvHistoryCommand(OpenInv plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Executes the history command
     * 
     * <p><b>Execution Flow:</b></p>
     * <ol>
     *   <li>Check admin has openinv.history or openinv.admin permission</li>
     *   <li>Validate target player name is provided</li>
     *   <li>Resolve target player (online or offline)</li>
     *   <li>Check if target is exempt from history viewing:
     *   <ul>
     *     <li>For online players: Check Bukkit permission openinv.exempt</li>
     *     <li>For offline players: Query LuckPerms API for permission</li>
     *   </ul></li>
     *   <li>If exempt and admin doesn't have openinv.override -&gt; Deny access</li>
     *   <li>Open SnapshotGUI for target player</li>
     * </ol>
     * 
     * <p><b>LuckPerms Integration:</b></p>
     * <p>For offline players, attempts to load their user data from LuckPerms and
     * check the openinv.exempt permission. Any LuckPerms error is ignored.</p>
     * 
     * <p><b>Exempt Permission:</b></p>
     * <p>Players with openinv.exempt cannot have their history viewed by anyone
     * except those with openinv.override.</p>
     * 
     * @param player The admin player executing the command
     * @param args Command arguments (args[0]="invhistory", args[1]=playerName)
     * @return true (command handled)
     */
    @Override
    public boolean execute(Player player, String[] args) {
        if (!player.hasPermission("openinv.history") && !player.hasPermission("openinv.admin")) {
            player.sendMessage(MessageUtils.NO_PERMISSION);
            return true;
        }
        
        if (args.length < 2) {
            MessageUtils.sendConfigMessage(player, "command.history.usage", "&cUsage: /openinv invhistory <player>");
            return true;
        }
        
        String targetName = args[1];
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        Player onlineTarget = target.getPlayer();
        
        if (onlineTarget != null && onlineTarget.isOnline()) {
            // Player is online, use Bukkit permission
            if (onlineTarget.hasPermission("openinv.exempt") && !player.hasPermission("openinv.override")) {
                MessageUtils.sendConfigMessage(player, "command.history.exempt", "&cYou cannot view this player's history!");
                return true;
            }
        } else if (Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) {
            // Player is offline, try LuckPerms
            try {
                LuckPerms api = LuckPermsProvider.get();
                User user = api.getUserManager().loadUser(target.getUniqueId()).join();
                if (user != null) {
                    QueryOptions opts = QueryOptions.nonContextual();
                    boolean isExempt = user.getCachedData().getPermissionData(opts).checkPermission("openinv.exempt").asBoolean();
                    if (isExempt && !player.hasPermission("openinv.override")) {
                        MessageUtils.sendConfigMessage(player, "command.history.exempt", "&cYou cannot view this player's history!");
                        return true;
                    }
                }
            } catch (Throwable e) {
                // Ignore LuckPerms errors
            }
        }
        
        // Open SnapshotGUI for this player
        new SnapshotGUI(plugin, target.getUniqueId(), target.getName() != null ? target.getName() : targetName).open(player);
        
        return true;
    }
    
    /**
     * Provides tab completion for player names
     * 
     * @param sender The command sender
     * @param args Current arguments
     * @return null (Bukkit will show online player names)
     */
    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length == 2) {
            return null; // Complete online player names
        }
        return Collections.emptyList();
    }
    
    /**
     * Returns help text for this command
     * 
     * @return Help message from config or default
     */
    @Override
    public String getHelp() {
        return OpenInv.getInstance().getConfigUtils().getMessage("command.history.help", "&e/openinv invhistory <player> - View inventory history/backups");
    }
}
