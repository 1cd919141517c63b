/*
 * Takes periodic database snapshots of every online player's inventory and, when enabled, ender
 * chest and plugin vaults, then trims older snapshots of each type to a configured count.
 * startAutoSave schedules a repeating main-thread timer that calls saveAllOnlinePlayers, which
 * starts one savePlayerInventory chain per player and waits for all of them. Each chain inserts a
 * snapshot through DatabaseManager, then has a fresh SnapshotDatabaseHelper delete old rows of the
 * same type. Settings are cached in fields by loadConfig, so edits take effect only after reload.
 */
package org.SELBEBEX.openInv.managers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.data.InventorySnapshot;
import org.SELBEBEX.openInv.database.DatabaseManager;
import org.SELBEBEX.openInv.database.SnapshotDatabaseHelper;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages automatic saving of player inventories at regular intervals
 * Supports rotating snapshots (max 3 by default)
 */
public class AutoSaveManager {
    
    private final OpenInv plugin;
    private final DatabaseManager database;
    private BukkitTask autoSaveTask;
    private boolean enabled;
    private boolean saveEnderChest;
    private int intervalMinutes;
    /**
     * Per-player caps on kept "AUTO" and "AUTO_EC" rows; after each insert, older rows of that
     * type are deleted down to this count.
     */
    private int maxSnapshots;
    private int maxSnapshotsEC;
    private boolean notifyOnSave;
    private boolean logConsole;
    
    public AutoSaveManager(OpenInv plugin, DatabaseManager database) {
        this.plugin = plugin;
        this.database = database;
        loadConfig();
    }
    
    /**
     * Runs from the constructor and from reload only, so timer settings and caps stay fixed
     * between reloads; missing keys fall back to enabled, 5 minutes and 3 snapshots.
     */
    private void loadConfig() {
        var config = plugin.getConfigUtils().getConfig();
        this.enabled = config.getBoolean("auto-save-inventory.enabled", true);
        this.saveEnderChest = config.getBoolean("auto-save-enderchest.enabled", true);
        this.intervalMinutes = config.getInt("auto-save-inventory.interval-minutes", 5);
        this.maxSnapshots = config.getInt("auto-save-inventory.max-snapshots", 3);
        this.maxSnapshotsEC = config.getInt("auto-save-enderchest.max-snapshots", 3);
        this.notifyOnSave = config.getBoolean("auto-save-inventory.notify-on-save", false);
        this.logConsole = config.getBoolean("auto-save-inventory.log-to-console", true);
    }
    
    /**
     * Start the auto-save task
     */
    public void startAutoSave() {
        // Reload also checks this, but a direct call needs the guard too; when disabled no task is
        // scheduled and autoSaveTask keeps its old value.
        if (!enabled) {
            plugin.getLogger().info("Auto-save inventory system is disabled in config.");
            return;
        }
        
        // Cancel existing task if running
        if (autoSaveTask != null) {
            autoSaveTask.cancel();
        }
        
        // One second is 20 ticks, so the default 5 minutes gives 5 × 60 × 20 = 6000 ticks, used as
        // both the first delay and the period; the long literals keep the product in long
        // arithmetic.
        long intervalTicks = intervalMinutes * 60L * 20L; // Convert minutes to ticks
        // The timer runs on the main thread, so live inventories are read where the game changes
        // them; the database work itself runs on the database executor.
        autoSaveTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // The returned future is not awaited here; the vault flag is read from the live config
            // each run instead of being cached by loadConfig.
            saveAllOnlinePlayers();
            if (plugin.getConfigUtils().getConfig().getBoolean("vaults.snapshots", true)) {
                saveAllActiveVaults();
            }
        }, intervalTicks, intervalTicks);
    }
    
    /**
     * Stop the auto-save task
     */
    public void stopAutoSave() {
        if (autoSaveTask != null) {
            autoSaveTask.cancel();
            autoSaveTask = null;
        }
    }
    
    /**
     * Save a single player's inventory
     */
    public CompletableFuture<Void> savePlayerInventory(Player player) {
        // A completed future lets callers such as CompletableFuture.allOf treat a missing or
        // offline player as an immediate no-op.
        if (player == null || !player.isOnline()) {
            return CompletableFuture.completedFuture(null);
        }
        
        // Exceptions raised before the async chain exists, such as from ensureConnection or
        // snapshot creation, land in the catch below rather than in the future.
        try {
            // Ensure database connection
            database.ensureConnection();
            
            // Create inventory snapshot
            InventorySnapshot snapshot = new InventorySnapshot(
                player.getUniqueId(),
                player.getName(),
                player.getInventory().getStorageContents(),
                player.getInventory().getArmorContents(),
                player.getInventory().getItemInOffHand(),
                "AUTO",
                player.getWorld().getName()
            );
            
            // Save to database (async)
            CompletableFuture<Void> saveFuture = database.saveInventorySnapshot(snapshot)
                .thenCompose(v -> {
                    // After saving, delete old snapshots beyond max limit
                    SnapshotDatabaseHelper helper = new SnapshotDatabaseHelper(
                        database.getConnection(),
                        plugin
                    );
                    // This only runs once the insert has completed, so the new row counts toward
                    // the limit; with maxSnapshots 3 and three older rows, the oldest one is
                    // removed.
                    return helper.deleteOldSnapshotsByType(player.getUniqueId(), "AUTO", maxSnapshots);
                });
            
            // Handle ender chest as separate snapshot if enabled
            if (saveEnderChest) {
                ItemStack[] ecContents = player.getEnderChest().getContents();
                // Copies at most the first 27 slots into a fixed 27-slot array: a 54-slot chest
                // keeps slots 0 to 26, and a smaller chest leaves the remaining entries null.
                ItemStack[] ecStandard = new ItemStack[27];
                for (int i = 0; i < Math.min(ecContents.length, 27); i++) {
                    ecStandard[i] = ecContents[i];
                }
                
                // The ender chest is stored in the storage field with empty armor and no offhand
                // item; the separate "AUTO_EC" type gives it its own rotation.
                InventorySnapshot ecSnapshot = new InventorySnapshot(
                    player.getUniqueId(),
                    player.getName(),
                    ecStandard,
                    new ItemStack[4],
                    null,
                    "AUTO_EC",
                    player.getWorld().getName()
                );
                
                // Chained after the inventory rotation, so if that insert or deletion fails, the
                // ender chest save is skipped and the single handler below logs the error.
                saveFuture = saveFuture.thenCompose(v -> database.saveInventorySnapshot(ecSnapshot))
                    .thenCompose(v -> {
                        SnapshotDatabaseHelper helper = new SnapshotDatabaseHelper(
                            database.getConnection(),
                            plugin
                        );
                        return helper.deleteOldSnapshotsByType(player.getUniqueId(), "AUTO_EC", maxSnapshotsEC);
                    });
            }
            
            // The exceptionally stage turns any failure in the chain into a normal null
            // completion, so errors are logged here and never reach the caller.
            return saveFuture
                .thenRun(() -> {
                    // Notify player if enabled
                    if (notifyOnSave && player.isOnline()) {
                        player.sendMessage("§aYour inventory has been automatically saved.");
                    }
                    
                    // Log to console if enabled
                    if (logConsole) {
                        plugin.getLogger().info("✓ Data stored for player: " + player.getName() + " (UUID: " + player.getUniqueId() + ")");
                    }
                })
                .exceptionally(throwable -> {
                    plugin.getLogger().warning("✗ Failed to save inventory for " + player.getName() + ": " + throwable.getMessage());
                    return null;
                });
        } catch (Exception e) {
            // Returns a completed future so that a failure before the chain starts does not stop
            // other players' saves from being awaited.
            plugin.getLogger().severe("Error saving inventory for " + player.getName() + ": " + e.getMessage());
            e.printStackTrace();
            return CompletableFuture.completedFuture(null);
        }
    }
    
    /**
     * Save all online players' inventories
     */
    public CompletableFuture<Void> saveAllOnlinePlayers() {
        if (!enabled) {
            return CompletableFuture.completedFuture(null);
        }
        
        int playerCount = Bukkit.getOnlinePlayers().size();
        if (playerCount == 0) {
            plugin.getLogger().fine("No players online, skipping auto-save.");
            return CompletableFuture.completedFuture(null);
        }
        
        if (logConsole) {
            plugin.getLogger().info("════════════════════════════════════════════════");
            plugin.getLogger().info("Starting auto-save for " + playerCount + " player(s)...");
            plugin.getLogger().info("════════════════════════════════════════════════");
        }
        
        // Create futures for all players
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        // Counts players whose save was started, not ones that succeeded: with 4 players online
        // and one throwing here, the summary reads 3/4.
        int savedCount = 0;
        
        for (Player player : Bukkit.getOnlinePlayers()) {
            try {
                futures.add(savePlayerInventory(player));
                savedCount++;
            } catch (Exception e) {
                plugin.getLogger().warning("✗ Failed to save inventory for " + player.getName() + ": " + e.getMessage());
            }
        }
        
        // Wait for all saves to complete
        final int finalSavedCount = savedCount;
        // Every per-player future already absorbs its own errors, so allOf normally completes and
        // the summary is logged even when some saves failed.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
            .thenRun(() -> {
                if (logConsole) {
                    plugin.getLogger().info("════════════════════════════════════════════════");
                    plugin.getLogger().info("Auto-save completed: " + finalSavedCount + "/" + playerCount + " player(s) saved");
                    plugin.getLogger().info("════════════════════════════════════════════════");
                }
            });
    }
    
    /**
     * Reload configuration and restart auto-save
     */
    public void reload() {
        // Config is loaded first so that stop and start use the new interval and flag; if
        // disabled, the old task is cancelled and none replaces it.
        loadConfig();
        stopAutoSave();
        if (enabled) {
            startAutoSave();
        }
    }
    
    /**
     * Check if auto-save is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Get auto-save interval in minutes
     */
    public int getIntervalMinutes() {
        return intervalMinutes;
    }
    
    /**
     * Get maximum number of snapshots to keep
     */
    public int getMaxSnapshots() {
        return maxSnapshots;
    }

    /**
     * Vault saves are started but never joined or returned, so the timer does not wait for them
     * and the "completed" log does not include them.
     */
    private void saveAllActiveVaults() {
        if (!plugin.getVaultManager().isVaultSystemAvailable()) return;
        
        // Iterate through all online players and snapshot their vaults
        for (Player player : Bukkit.getOnlinePlayers()) {
            int vaultCount = plugin.getVaultManager().getProvider().getVaultCount(player.getUniqueId());
            // Vault numbers start at 1 and at most five are read: a count of 8 snapshots vaults 1
            // to 5, and a count of 0 or less reads none.
            for (int v = 1; v <= Math.min(vaultCount, 5); v++) { // Safety bound
                try {
                    Inventory vaultInv = plugin.getVaultManager().getProvider().getVault(player.getUniqueId(), v);
                    if (vaultInv != null) {
                        // Only the vault contents are stored; the type "VAULT_n" gives each vault
                        // number its own rotation separate from the other vaults.
                        InventorySnapshot snapshot = new InventorySnapshot(
                            player.getUniqueId(),
                            player.getName(),
                            vaultInv.getContents(),
                            new ItemStack[0],
                            null,
                            "VAULT_" + v,
                            player.getWorld().getName()
                        );
                        
                        // Also rotate them, once the insert has finished
                        SnapshotDatabaseHelper helper = new SnapshotDatabaseHelper(
                            database.getConnection(), plugin
                        );
                        // Read from the live config for each vault, defaulting to 25 kept
                        // snapshots per vault type.
                        int vaultLimit = plugin.getConfigUtils().getConfig().getInt("vaults.max-snapshots", 25);
                        String type = "VAULT_" + v;
                        database.saveInventorySnapshot(snapshot)
                            .thenCompose(x -> helper.deleteOldSnapshotsByType(player.getUniqueId(), type, vaultLimit))
                            .exceptionally(throwable -> {
                                plugin.getLogger().warning("✗ Failed to save " + type + " for " + player.getName() + ": " + throwable.getMessage());
                                return null;
                            });
                    }
                } catch (Exception e) {
                    // Vaults that fail to load or save are skipped
                    plugin.getLogger().warning("✗ Failed to save vault " + v + " for " + player.getName() + ": " + e.getMessage());
                }
            }
        }
    }
}
