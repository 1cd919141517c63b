package org.SELBEBEX.openInv.commands;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.data.InventorySnapshot;
import org.SELBEBEX.openInv.utils.MessageUtils;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Opens a 27-slot copy of an offline player's ender chest, filled from the newest matching saved
 * snapshot, and marks the viewer as editing that player offline.
 */
public class OfflineEnderCheckCommand implements SubCommand {
    private final OpenInv plugin;

    public OfflineEnderCheckCommand(OpenInv plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getHelp() {
        return OpenInv.getInstance().getConfigUtils().getMessage("command.offlineecheck.help", "&e/openinv offlineec <player> - Edit an offline player's ender chest.");
    }

    @Override
    public boolean execute(Player player, String[] args) {
        // Either the specific permission or openinv.admin grants access.
        if (!player.hasPermission("openinv.offlineecheck") && !player.hasPermission("openinv.admin")) {
            MessageUtils.sendMessage(player, MessageUtils.NO_PERMISSION);
            return true;
        }

        // args[0] is the subcommand name, so the target name is at args[1].
        if (args.length < 2) {
            MessageUtils.sendConfigMessage(player, "command.offlineecheck.usage", "&cUsage: /openinv offlineec <player>");
            return true;
        }

        String targetName = args[1];

        // Look up the player off the main thread
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // Looking up by name can block on a remote profile lookup, which is why this runs off
            // the main thread.
            OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);

            // Online players pass this check so the next check can give them its own message.
            if (!target.hasPlayedBefore() && !target.isOnline()) {
                MessageUtils.sendConfigMessage(player, "player-never-played", "&cPlayer {player} has never played on this server.", "player", targetName);
                return;
            }

            UUID targetUuid = target.getUniqueId();
            
            // Check if online
            if (target.isOnline()) {
                MessageUtils.sendConfigMessage(player, "error.offline-online-player", "&cCannot use offlinecheck on an online player.");
                return;
            }

            // Fetch PENDING_EC snapshot, falling back to the first quit ender chest snapshot
            plugin.getDatabaseManager().getPlayerSnapshots(targetUuid).thenAccept(snapshots -> {
                InventorySnapshot pendingEc = null;
                if (snapshots != null) {
                    for (InventorySnapshot snap : snapshots) {
                        // A PENDING_EC snapshot wins at once; otherwise the first QUIT_EC or
                        // QUIT_AUTO_EC in list order is kept and later ones never replace it.
                        if ("PENDING_EC".equals(snap.getSnapshotType())) {
                            pendingEc = snap;
                            break;
                        }
                        if (("QUIT_EC".equals(snap.getSnapshotType()) || "QUIT_AUTO_EC".equals(snap.getSnapshotType())) && pendingEc == null) {
                            pendingEc = snap;
                        }
                    }
                }

                // Copied into a final variable so the main-thread lambda can capture it.
                final InventorySnapshot finalPendingEc = pendingEc;

                // Switch back to main thread to open GUI
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // Create a standard 27-slot ender chest GUI
                    Inventory gui = Bukkit.createInventory(null, 27, "Offline EC: " + targetName);

                    if (finalPendingEc != null) {
                        ItemStack[] contents = finalPendingEc.getInventory();
                        // Contents are capped at 27 slots; a shorter array leaves the remaining
                        // slots empty, and null entries are skipped.
                        for (int i = 0; i < Math.min(contents.length, 27); i++) {
                            if (contents[i] != null) {
                                gui.setItem(i, contents[i]);
                            }
                        }
                        
                        MessageUtils.sendConfigMessage(player, "command.open.offline-ender-check", "&aOpened offline ender chest for {player}. Close to save.", "player", targetName);
                        // Opening and registering the session happen on the main thread, as Bukkit
                        // requires for inventory access.
                        player.openInventory(gui);
                        
                        // Register this as an offline edit session
                        plugin.getInventoryManager().setEditingOffline(player, targetUuid, targetName);
                    } else {
                        MessageUtils.sendConfigMessage(player, "error.no-snapshot", "&cNo saved inventory data found for {player}", "player", targetName);
                    }
                });
            });
        });

        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length == 2) {
            // Only the player argument gets suggestions; other positions get none.
            return null; // Returning null tells Bukkit to complete online player names automatically
        }
        return Collections.emptyList();
    }
}
