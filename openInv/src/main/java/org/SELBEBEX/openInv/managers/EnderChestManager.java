package org.SELBEBEX.openInv.managers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.SELBEBEX.openInv.OpenInv;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Manager for Ender Chest related operations
 */
public class EnderChestManager {
    
    /**
     * The map is keyed by admin and holds the target each admin is watching, so an admin watches
     * at most one target.
     */
    private final Map<Player, Player> watchingEnderChests = new ConcurrentHashMap<>();
    private final Map<Player, List<ItemStack[]>> enderChestHistory = new ConcurrentHashMap<>();
    private final Map<Player, Long> enderChestUpdateCooldown = new ConcurrentHashMap<>();
    /**
     * This is the minimum gap in milliseconds between updates, used by canUpdate.
     */
    private static final long ENDERCHEST_UPDATE_COOLDOWN = 1000;
    
    public EnderChestManager(OpenInv plugin) {
        // Box preview items are handled by ShulkerManager
    }
    
    /**
     * Set the player an admin is watching
     * @param admin The admin who is watching
     * @param target The target player being watched
     */
    public void setWatching(Player admin, Player target) {
        watchingEnderChests.put(admin, target);
    }
    
    /**
     * Remove a player from being watched
     * @param admin The admin who was watching
     */
    public void removeWatching(Player admin) {
        watchingEnderChests.remove(admin);
    }
    
    /**
     * Get the player being watched by an admin
     * @param admin The admin who is watching
     * @return The target player being watched, or null if not watching anyone
     */
    public Player getWatchedPlayer(Player admin) {
        return watchingEnderChests.get(admin);
    }
    
    /**
     * Check if an admin is watching a target
     * @param admin The admin who might be watching
     * @return True if the admin is watching someone, false otherwise
     */
    public boolean isWatching(Player admin) {
        return watchingEnderChests.containsKey(admin);
    }
    
    /**
     * Store the current state of a player's ender chest
     * @param target The target player
     */
    public void storeEnderChestHistory(Player target) {
        enderChestHistory.putIfAbsent(target, new ArrayList<>());
        List<ItemStack[]> history = enderChestHistory.get(target);
        
        // The history is capped at 10 states by dropping the oldest, so it works as a bounded undo
        // stack.
        if (history.size() >= 10) { // Keep at most 10 states
            history.remove(0);
        }
        
        // The items are cloned, so later changes to the live chest do not reach the stored state.
        history.add(HistoryManager.copyItems(target.getEnderChest().getContents()));
    }
    
    /**
     * Rollback a player's ender chest to the last stored state
     * @param target The target player
     * @return True if rollback was successful, false if no history available
     */
    public boolean rollbackEnderChest(Player target) {
        List<ItemStack[]> history = enderChestHistory.get(target);
        
        if (history == null || history.isEmpty()) {
            return false;
        }
        
        // Rolling back removes the newest state, so repeated calls step back through older ones.
        target.getEnderChest().setContents(history.remove(history.size() - 1));
        return true;
    }
    
    /**
     * Check if ender chest updates are on cooldown
     * @param admin The admin
     * @return True if the cooldown has expired
     */
    public boolean canUpdate(Player admin) {
        long lastUpdate = enderChestUpdateCooldown.getOrDefault(admin, 0L);
        return System.currentTimeMillis() - lastUpdate >= ENDERCHEST_UPDATE_COOLDOWN;
    }
    
    /**
     * Update the last activity for an admin
     * @param admin The admin
     */
    public void updateLastAction(Player admin) {
        enderChestUpdateCooldown.put(admin, System.currentTimeMillis());
    }
    
    /**
     * Start the repeating task that refreshes the watch views
     */
    public void startWatchTask() {
        // This runs every tick on the main thread and is never cancelled by this class.
        OpenInv.getInstance().getServer().getScheduler().runTaskTimer(
            OpenInv.getInstance(), this::updateWatchViews, 1L, 1L);
    }
    
    /**
     * Updates the views for all admins viewing a target's ender chest
     */
    private void updateWatchViews() {
        for (Map.Entry<Player, Player> entry : watchingEnderChests.entrySet()) {
            Player admin = entry.getKey();
            Player target = entry.getValue();
            
            if (admin != null && admin.isOnline() && target != null && target.isOnline()) {
                // Skip if admin is in cooldown from own actions (interactions)
                long lastAction = enderChestUpdateCooldown.getOrDefault(admin, 0L);
                // Refreshes are held off for 300 ms after the admin's own action, so the admin's
                // edits are not overwritten by the target's contents.
                if (System.currentTimeMillis() - lastAction < 300) {
                    continue;
                }

                updateAdminView(admin, target);
            }
        }
    }
    
    /**
     * Updates a single admin's view of the target's ender chest
     */
    private void updateAdminView(Player admin, Player target) {
        InventoryView view = admin.getOpenInventory();
        if (view == null) return;

        Inventory gui = view.getTopInventory();
        if (gui == null) return;

        
        ConfigurationSection guiSettings = OpenInv.getInstance().getConfig().getConfigurationSection("gui-settings.enderchest");
        if (guiSettings == null) return;
        
        ConfigurationSection slotConfig = guiSettings.getConfigurationSection("slots");
        if (slotConfig == null) return;
        
        ItemStack[] contents = target.getEnderChest().getContents();
        List<Integer> mainSlots = slotConfig.getIntegerList("main");
        
        // Use a shallow comparison or cloned items only when necessary
        for (int i = 0; i < Math.min(mainSlots.size(), 27); i++) {
            int slot = mainSlots.get(i);
            if (i < contents.length && slot >= 0 && slot < gui.getSize()) {
                ItemStack item = contents[i];
                ItemStack currentGuiItem = gui.getItem(slot);
                
                Player viewer = gui.getViewers().isEmpty() ? null : (Player) gui.getViewers().get(0);
                
                ShulkerManager shulkerManager = OpenInv.getInstance().getShulkerManager();

                // A slot is rewritten only when the contents differ, which avoids churning the
                // view every tick.
                if (!shulkerManager.matches(item, currentGuiItem)) {
                    if (item != null && shulkerManager.isShulkerBox(item)) {
                        gui.setItem(slot, shulkerManager.getPreviewItem(item, viewer));
                    } else {
                        gui.setItem(slot, item != null ? item.clone() : null);
                    }
                }
            }
        }
    }
    
    /**
     * Clean up resources when a player logs out
     * @param player The player who logged out
     */
    public void cleanup(Player player) {
		// This drops every pair where the player is either the admin or the target.
		watchingEnderChests.entrySet().removeIf(entry -> 
            entry.getKey().equals(player) || entry.getValue().equals(player));
        
        enderChestHistory.remove(player);
        enderChestUpdateCooldown.remove(player);
    }
    
    /**
     * Clean up all resources
     */
    public void cleanupAll() {
        watchingEnderChests.clear();
        enderChestHistory.clear();
        enderChestUpdateCooldown.clear();
    }

    public Player getTarget(Player admin) {
        for (Map.Entry<Player, Player> entry : watchingEnderChests.entrySet()) {
            // An admin is matched as a target first, then as a watcher; the second loop repeats
            // the first.
            if (entry.getValue().equals(admin)) {
                return entry.getKey();
            }
        }
        if (watchingEnderChests.containsKey(admin)) {
            return watchingEnderChests.get(admin);
        }
        for (Map.Entry<Player, Player> entry : watchingEnderChests.entrySet()) {
            if (entry.getValue().equals(admin)) {
                return entry.getKey();
            }
        }
        return null;
    }
}
