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
        if (args.length < 2) {
            MessageUtils.sendConfigMessage(player, "command.offlineecheck.usage", "&cUsage: /openinv offlineec <player>");
            return true;
        }

        String targetName = args[1];

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
            if (!target.hasPlayedBefore() && !target.isOnline()) {
                MessageUtils.sendConfigMessage(player, "player-never-played", "&cPlayer {player} has never played on this server.",
                    "player", targetName);
                return;
            }
            UUID targetUuid = target.getUniqueId();

            if (target.isOnline()) {
                MessageUtils.sendConfigMessage(player, "error.offline-online-player", "&cCannot use offlinecheck on an online player.");
                return;
            }

            plugin.getDatabaseManager().getPlayerSnapshots(targetUuid).thenAccept(snapshots -> {
                InventorySnapshot pendingEc = null;

                if (snapshots != null) {
                    for (InventorySnapshot snap : snapshots) {
                        if ("PENDING_EC".equals(snap.getSnapshotType())) {
                            pendingEc = snap;
                            break;
                        }
                        if ("QUIT_AUTO_EC".equals(snap.getSnapshotType()) && pendingEc == null) {
                            pendingEc = snap;
                        }
                    }
                }

                InventorySnapshot finalPendingEc = pendingEc;
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    Inventory gui = Bukkit.createInventory(null, 27, "Offline EC: " + targetName);

                    if (finalPendingEc != null) {
                        ItemStack[] contents = finalPendingEc.getInventory();
                        for (int i = 0; i < Math.min(contents.length, 27); i++) {
                            if (contents[i] != null) {
                                gui.setItem(i, contents[i]);
                            }
                        }
                        MessageUtils.sendConfigMessage(player, "command.open.offline-ender-check", "&aOpened offline ender chest for {player}. Close to save.",
                            "player", targetName);
                    } else {
                        MessageUtils.sendConfigMessage(player, "error.no-snapshot", "&cNo saved inventory data found for {player}",
                            "player", targetName);
                    }

                    player.openInventory(gui);
                    plugin.getInventoryManager().setEditingOffline(player, targetUuid, targetName);
                });
            });
        });

        return true;
    }


    @Override
    public java.util.List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length == 2) {
            return null;
        }
        return java.util.Collections.emptyList();
    }
}
