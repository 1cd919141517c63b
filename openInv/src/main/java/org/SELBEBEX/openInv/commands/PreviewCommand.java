/*
 * Lets a player open a stored inventory snapshot, identified by a numeric id, in a preview GUI.
 * Before opening it, the code checks permissions, confirms the snapshot belongs to the named
 * player and confirms its owner is not exempt. The snapshot is loaded asynchronously through
 * SnapshotDatabaseHelper, and the ownership and exemption checks run inside the completion
 * callback. Only after those checks is PreviewGUI scheduled on the main server thread. Tab
 * completion suggests online names for the player argument and, for the id argument, ids read
 * directly from the player_inventory_snapshots table.
 */
package org.SELBEBEX.openInv.commands;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.query.QueryOptions;
import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.database.SnapshotDatabaseHelper;
import org.SELBEBEX.openInv.gui.PreviewGUI;
import org.SELBEBEX.openInv.utils.MessageUtils;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PreviewCommand implements SubCommand {
    private final OpenInv plugin;

    public PreviewCommand(OpenInv plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean execute(Player player, String[] args) {
        if (!player.hasPermission("openinv.preview") && !player.hasPermission("openinv.admin")) {
            player.sendMessage(MessageUtils.NO_PERMISSION);
            return true;
        }

        // Arguments follow the usage string: args[1] is the owner name and args[2] the snapshot
        // id, so fewer than three entries cannot be served.
        if (args.length < 3) {
            player.sendMessage("§cUsage: /openinv preview <player> <id>");
            return true;
        }

        String sourcePlayerName = args[1];
        try {
            // A non-numeric id such as "abc" throws here and reaches the NumberFormatException
            // handler below; that handler covers only this synchronous setup, not the callback.
            int id = Integer.parseInt(args[2]);
            SnapshotDatabaseHelper dbHelper = new SnapshotDatabaseHelper(plugin.getDatabaseManager().getConnection(), plugin);
            
            player.sendMessage("§eFetching snapshot #" + id + "...");

            // The callback runs whenever the future completes, possibly off the main thread, which
            // is why opening the GUI is handed to the scheduler below.
            dbHelper.getSnapshotById(id).thenAccept(snapshot -> {
                if (snapshot == null) {
                    player.sendMessage("§cSnapshot with ID " + id + " not found!");
                    return;
                }

                // Verify the snapshot belongs to the named player
                Player originalOwner = Bukkit.getPlayer(snapshot.getPlayerUuid());
                // For an owner who is not online, the name comes from the offline-player record,
                // which can be null for an unknown UUID; a null name fails the check below.
                String originalOwnerName = originalOwner != null ? originalOwner.getName() : Bukkit.getOfflinePlayer(snapshot.getPlayerUuid()).getName();
                
                // The comparison ignores case: "preview steve 42" accepts snapshot 42 if its owner
                // is currently named Steve, and rejects it for any other owner.
                if (originalOwnerName == null || !originalOwnerName.equalsIgnoreCase(sourcePlayerName)) {
                    player.sendMessage("§cSnapshot #" + id + " does not belong to " + sourcePlayerName + "!");
                    return;
                }

                // Check if original owner is exempt
                if (originalOwner != null && originalOwner.hasPermission("openinv.exempt") && !player.hasPermission("openinv.override")) {
                    player.sendMessage("§cYou cannot view this player's inventory snapshots!");
                    return;
                }
                // An offline owner's exemption can only be read through LuckPerms.
                if (originalOwner == null && Bukkit.getPluginManager().isPluginEnabled("LuckPerms") && !player.hasPermission("openinv.override")) {
                    try {
                        // join() waits for LuckPerms to load the offline user's data before the
                        // exemption is read; an error from LuckPerms is swallowed and the preview
                        // continues.
                        User user = LuckPermsProvider.get().getUserManager().loadUser(snapshot.getPlayerUuid()).join();
                        if (user != null && user.getCachedData().getPermissionData(QueryOptions.nonContextual()).checkPermission("openinv.exempt").asBoolean()) {
                            player.sendMessage("§cYou cannot view this player's inventory snapshots!");
                            return;
                        }
                    } catch (Throwable ignored) {
                        // Ignore LP errors
                    }
                }

                // The GUI is opened on the main thread; an offline owner is passed as null
                if (originalOwner == null) {
                    OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(snapshot.getPlayerUuid());
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        new PreviewGUI(plugin, player, null, snapshot).open();
                        player.sendMessage("§7Note: Original owner " + offlineTarget.getName() + " is offline.");
                    });
                } else {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        new PreviewGUI(plugin, player, originalOwner, snapshot).open();
                    });
                }
            });

        } catch (NumberFormatException e) {
            player.sendMessage("§cInvalid ID. Please provide a numeric snapshot ID.");
        }

        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length == 2) {
            // Suggest player names
            List<String> playerNames = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                    playerNames.add(p.getName());
                }
            }
            return playerNames;
        } else if (args.length == 3) {
            // Suggest the most recent snapshot IDs stored for the named player
            List<String> ids = new ArrayList<>();
            String targetName = args[1];
            
            // The 100 newest ids are fetched first and the typed prefix is applied afterwards, so
            // older matching ids are not offered.
            try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(
                    "SELECT id FROM player_inventory_snapshots WHERE player_name LIKE ? ORDER BY timestamp DESC LIMIT 100")) {
                ps.setString(1, targetName);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String idStr = String.valueOf(rs.getInt("id"));
                        // This is a prefix filter on the decimal id: typing 4 keeps 4, 42 and 407
                        // but drops 14.
                        if (idStr.startsWith(args[2])) {
                            ids.add(idStr);
                        }
                    }
                }
            } catch (Exception e) {
            }
            // If the query throws, the ids collected before the exception are returned.
            return ids;
        }
        return Collections.emptyList();
    }

    @Override
    public String getHelp() {
        return "§e/openinv preview <player> <id> - Preview a specific inventory snapshot";
    }
}
