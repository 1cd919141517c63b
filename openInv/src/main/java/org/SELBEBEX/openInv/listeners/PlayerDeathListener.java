/*
 * On each player death, records a snapshot of the player's storage, armor and offhand items,
 * tagged DEATH with the world name, then trims older DEATH snapshots to a configured count. It
 * runs at MONITOR priority, after other handlers. Config is read per event for the enable flag,
 * the limit and console logging. Saving is asynchronous through the database manager's future;
 * pruning and the log line run only after the save completes, and a failed save only logs a
 * warning.
 */
package org.SELBEBEX.openInv.listeners;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.data.InventorySnapshot;
import org.SELBEBEX.openInv.database.SnapshotDatabaseHelper;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

/**
 * Listener for player death events.
 * Captures inventory snapshots when players die.
 */
public class PlayerDeathListener implements Listener {

    /**
     * Source of config, database manager and logger, held for the listener's lifetime.
     */
    private final OpenInv plugin;

    public PlayerDeathListener(OpenInv plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Null safety checks
        if (plugin.getConfigUtils() == null) return;

        FileConfiguration config = plugin.getConfigUtils().getConfig();
        // Snapshots stay enabled unless the key is explicitly false.
        if (!config.getBoolean("death-snapshots.enabled", true)) return;

        Player player = event.getEntity();

        // Null safety for database manager
        if (plugin.getDatabaseManager() == null) return;

        // Number of death snapshots to keep per player
        int maxSnapshots = config.getInt("death-snapshots.max-snapshots", 5);

        // Exceptions thrown while building the snapshot or starting the save land in the catch
        // below; failures inside the future go to exceptionally instead.
        try {
            // Create snapshot with DEATH type
            InventorySnapshot deathSnapshot = new InventorySnapshot(
                    player.getUniqueId(),
                    player.getName(),
                    player.getInventory().getStorageContents(),
                    player.getInventory().getArmorContents(),
                    player.getInventory().getItemInOffHand(),
                    "DEATH",
                    player.getWorld().getName()
            );

            // Save to database
            plugin.getDatabaseManager().saveInventorySnapshot(deathSnapshot)
                    .thenRun(() -> {
                        // Delete old snapshots if over limit
                        SnapshotDatabaseHelper helper = new SnapshotDatabaseHelper(
                                plugin.getDatabaseManager().getConnection(),
                                plugin
                        );
                        // Pruning after the save means the new snapshot is already stored when the
                        // limit, default 5, is applied.
                        helper.deleteOldSnapshotsByType(player.getUniqueId(), "DEATH", maxSnapshots);

                        if (config.getBoolean("death-snapshots.log-to-console", true)) {
                            plugin.getLogger().info("✞ Death snapshot saved for: " + player.getName());
                        }
                    })
                    .exceptionally(throwable -> {
                        // Also handles exceptions from the pruning and logging step, since
                        // exceptionally follows thenRun in the chain.
                        plugin.getLogger().warning("✗ Failed to save death snapshot for " + player.getName() + ": " + throwable.getMessage());
                        return null;
                    });

        } catch (Exception e) {
            plugin.getLogger().severe("Error saving death snapshot: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
