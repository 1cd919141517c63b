/*
 * Keeps a bounded, per-player stack of inventory and ender chest snapshots, each tagged with the
 * editor's name and a timestamp. The store methods append a deep copy of the live contents and
 * drop the oldest entry once the configured limit is reached. The rollback methods pop the newest
 * snapshot and write it back to the player. The history getters render the stack oldest first as
 * colored text lines. Both maps are keyed on the Player object, and cleanup or cleanupAll discard
 * the stacks.
 */
package org.SELBEBEX.openInv.managers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.utils.ConfigUtils;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class HistoryManager {
    private final ConfigUtils config;
    /**
     * Each list runs from oldest to newest: new snapshots are appended, and the oldest sits at
     * index 0.
     */
    private final Map<Player, List<InventoryState>> inventoryHistory;
    private final Map<Player, List<InventoryState>> enderChestHistory;
    private final SimpleDateFormat dateFormat;

    public HistoryManager(OpenInv plugin) {
        this.config = plugin.getConfigUtils();
        this.inventoryHistory = new ConcurrentHashMap<>();
        this.enderChestHistory = new ConcurrentHashMap<>();
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public void storeInventoryState(Player player, Player editor) {
        // putIfAbsent keeps any existing list, so the following get returns the player's list,
        // whether it is new or old.
        inventoryHistory.putIfAbsent(player, new ArrayList<>());
        List<InventoryState> history = inventoryHistory.get(player);

        // With the default limit of 5, a sixth store sees size 5, removes index 0 and appends, so
        // the list stays at 5. Only one entry is dropped per call, so a list already longer than a
        // lowered limit keeps its length.
        if (history.size() >= config.getInt("history.inventory.max-states", 5)) {
            history.remove(0);
        }

        // The items are cloned so later edits to the live inventory do not reach the stored
        // snapshot.
        history.add(new InventoryState(
            copyItems(player.getInventory().getStorageContents()),
            copyItems(player.getInventory().getArmorContents()),
            player.getInventory().getItemInOffHand().clone(),
            editor.getName(),
            new Date()
        ));
    }

    public void storeEnderChestState(Player player, Player editor) {
        enderChestHistory.putIfAbsent(player, new ArrayList<>());
        List<InventoryState> history = enderChestHistory.get(player);

        // The same trimming as the inventory history, with a default limit of 10.
        if (history.size() >= config.getInt("history.enderchest.max-states", 10)) {
            history.remove(0);
        }

        // Ender chest snapshots carry no armor or off-hand item. Those fields stay null, and
        // rollbackEnderChest reads only the storage contents.
        history.add(new InventoryState(
            copyItems(player.getEnderChest().getContents()),
            null,
            null,
            editor.getName(),
            new Date()
        ));
    }

    /**
     * A copy of the array whose items are copies too, so the stored state shares nothing with the
     * live one.
     */
    static ItemStack[] copyItems(ItemStack[] items) {
        // Null slots stay null instead of being cloned, and the result has the same length and
        // order as the input.
        return Arrays.stream(items).map(i -> i != null ? i.clone() : null).toArray(ItemStack[]::new);
    }

    public boolean rollbackInventory(Player player) {
        List<InventoryState> history = inventoryHistory.get(player);
        if (history == null || history.isEmpty()) {
            return false;
        }

        // The newest snapshot is removed as it is restored, so each further call steps one
        // snapshot further back, and a restored state cannot be taken again.
        InventoryState state = history.remove(history.size() - 1);
        player.getInventory().setStorageContents(state.getStorageContents());
        // A null armor or off-hand field leaves the player's current armor or off-hand as it is
        // instead of clearing it.
        if (state.getArmorContents() != null) {
            player.getInventory().setArmorContents(state.getArmorContents());
        }
        if (state.getOffHandItem() != null) {
            player.getInventory().setItemInOffHand(state.getOffHandItem());
        }
        return true;
    }

    public boolean rollbackEnderChest(Player player) {
        List<InventoryState> history = enderChestHistory.get(player);
        if (history == null || history.isEmpty()) {
            return false;
        }

        InventoryState state = history.remove(history.size() - 1);
        player.getEnderChest().setContents(state.getStorageContents());
        return true;
    }

    /**
     * Returns one line per snapshot, oldest first, with the time as yyyy-MM-dd HH:mm:ss and the
     * editor's name. A player with no stack gets an empty list.
     */
    public List<String> getInventoryHistory(Player player) {
        List<String> result = new ArrayList<>();
        List<InventoryState> history = inventoryHistory.get(player);

        if (history != null) {
            for (InventoryState state : history) {
                result.add(String.format("§e%s §7by §b%s", dateFormat.format(state.getTimestamp()), state.getEditor()));
            }
        }
        return result;
    }

    /**
     * Uses the same format and order as getInventoryHistory, but reads the ender chest stacks.
     */
    public List<String> getEnderChestHistory(Player player) {
        List<String> result = new ArrayList<>();
        List<InventoryState> history = enderChestHistory.get(player);

        if (history != null) {
            for (InventoryState state : history) {
                result.add(String.format("§e%s §7by §b%s", dateFormat.format(state.getTimestamp()), state.getEditor()));
            }
        }
        return result;
    }

    public void cleanup(Player player) {
        inventoryHistory.remove(player);
        enderChestHistory.remove(player);
    }

    public void cleanupAll() {
        inventoryHistory.clear();
        enderChestHistory.clear();
    }

    /**
     * Holds one snapshot, and the arrays and item it receives are the copies made by the store
     * methods.
     */
    private static class InventoryState {
        private final ItemStack[] storageContents;
        private final ItemStack[] armorContents;
        private final ItemStack offHandItem;
        private final String editor;
        private final Date timestamp;

        public InventoryState(ItemStack[] storageContents, ItemStack[] armorContents, 
                            ItemStack offHandItem, String editor, Date timestamp) {
            this.storageContents = storageContents;
            this.armorContents = armorContents;
            this.offHandItem = offHandItem;
            this.editor = editor;
            this.timestamp = timestamp;
        }

        public ItemStack[] getStorageContents() { return storageContents; }
        public ItemStack[] getArmorContents() { return armorContents; }
        public ItemStack getOffHandItem() { return offHandItem; }
        public String getEditor() { return editor; }
        public Date getTimestamp() { return timestamp; }
    }
}
