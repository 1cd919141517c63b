/*
 * Tracks per-player session state for inventory watching, offline editing and inventory freezing,
 * all keyed by the Player object. setWatching links an admin to a target and marks the target as
 * viewed. startWatchTask then runs updateWatchViews every server tick, copying each online
 * target's storage, armor and off-hand into the admin's open top inventory at slots read from the
 * gui-settings.inventory.slots config. Actions recorded through updateLastAction both throttle
 * canUpdate and pause that refresh for a short window. cleanup drops one player's entries, and
 * cleanupAll drops everyone's.
 */
package org.SELBEBEX.openInv.managers;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.utils.GuiPlaceholders;
import org.SELBEBEX.openInv.utils.MessageUtils;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryManager {
    /**
     * Maps each admin to the single player they watch, so a second setWatching call for the same
     * admin replaces the target.
     */
    private final Map<Player, Player> watchingAdmins;
    private final Set<Player> frozenPlayers;
    /**
     * Holds the targets of watchingAdmins, so isBeingWatched can answer without scanning the map.
     */
    private final Set<Player> viewingPlayers;
    private final Map<Player, Long> lastUpdate;

    // Offline player editing support
    private final Map<Player, UUID> offlineEditors = new ConcurrentHashMap<>();
    private final Map<Player, String> offlineEditorNames = new ConcurrentHashMap<>();
    private final Map<Player, String> offlineEditorWorlds = new ConcurrentHashMap<>();

    /**
     * A missing entry counts as not exempt; see isOfflineTargetExempt.
     */
    private final Map<Player, Boolean> offlineTargetExempt = new ConcurrentHashMap<>();

    // Per-player cooldown for "your inventory is frozen" warnings
    private final Map<Player, Long> freezeWarningCooldowns = new ConcurrentHashMap<>();

    public InventoryManager(OpenInv plugin) {
        this.watchingAdmins = new ConcurrentHashMap<>();
        this.frozenPlayers = new HashSet<>();
        this.viewingPlayers = new HashSet<>();
        this.lastUpdate = new ConcurrentHashMap<>();
    }

    public void setWatching(Player admin, Player target) {
        watchingAdmins.put(admin, target);
        viewingPlayers.add(target);
    }

    public void removeWatching(Player admin) {
        Player target = watchingAdmins.remove(admin);
        if (target != null) {
            viewingPlayers.remove(target);
        }
    }

    public Player getWatchedPlayer(Player admin) {
        return watchingAdmins.get(admin);
    }

    public boolean isWatching(Player admin) {
        return watchingAdmins.containsKey(admin);
    }

    public boolean isBeingWatched(Player target) {
        return viewingPlayers.contains(target);
    }

    // ── Offline player editing ────────────────────────────────────────────────

    public void setEditingOffline(Player admin, UUID targetUuid, String targetName, String worldName) {
        // The exempt flag is not set here. It is set separately through setOfflineTargetExempt and
        // cleared along with these entries by removeEditingOffline.
        offlineEditors.put(admin, targetUuid);
        offlineEditorNames.put(admin, targetName);
        offlineEditorWorlds.put(admin, worldName);
    }

    public void removeEditingOffline(Player admin) {
        offlineEditors.remove(admin);
        offlineEditorNames.remove(admin);
        offlineEditorWorlds.remove(admin);
        offlineTargetExempt.remove(admin);
    }

    public void setOfflineTargetExempt(Player admin, boolean exempt) {
        offlineTargetExempt.put(admin, exempt);
    }

    public boolean isOfflineTargetExempt(Player admin) {
        return offlineTargetExempt.getOrDefault(admin, false);
    }

    public boolean isEditingOffline(Player admin) {
        return offlineEditors.containsKey(admin);
    }

    public UUID getOfflineEditorTarget(Player admin) {
        return offlineEditors.get(admin);
    }

    public String getOfflineEditorTargetName(Player admin) {
        return offlineEditorNames.get(admin);
    }

    public String getOfflineEditorWorldName(Player admin) {
        return offlineEditorWorlds.get(admin);
    }

    // ── Freeze ───────────────────────────────────────────────────────────────

    public void freezePlayer(Player target) {
        freezePlayer(target, false);
    }

    public void freezePlayer(Player target, boolean silent) {
        // Set.add returns false when the player is already frozen, so the message goes out only on
        // an actual change and never when silent.
        if (frozenPlayers.add(target) && !silent) {
            MessageUtils.sendConfigMessage(target, "freeze.frozen",
                "&cYour inventory has been frozen by an admin.");
        }
    }

    public void unfreezePlayer(Player target) {
        unfreezePlayer(target, false);
    }

    public void unfreezePlayer(Player target, boolean silent) {
        // Likewise, only a real removal notifies the player.
        if (frozenPlayers.remove(target) && !silent) {
            MessageUtils.sendConfigMessage(target, "freeze.unfrozen",
                "&aYour inventory has been unfrozen.");
        }
    }

    public boolean isFrozen(Player target) {
        return frozenPlayers.contains(target);
    }

    public void updateLastAction(Player admin) {
        lastUpdate.put(admin, System.currentTimeMillis());
    }

    /**
     * Allows an update when no action is recorded or when at least 50 ms have passed since the
     * last one. For example, an action at t=1000 ms blocks calls until t=1050 ms.
     */
    public boolean canUpdate(Player admin) {
        if (lastUpdate.containsKey(admin)) {
            long timeSinceLastUpdate = System.currentTimeMillis() - lastUpdate.get(admin);
            return timeSinceLastUpdate >= 50;
        }
        return true;
    }

    public void sendFrozenWarning(Player player) {
        // A player who was never warned defaults to 0, so the first warning is always sent. After
        // that, at most one warning goes out per 60000 ms (one minute).
        long lastWarning = freezeWarningCooldowns.getOrDefault(player, 0L);
        if (System.currentTimeMillis() - lastWarning >= 60000) {
            MessageUtils.sendConfigMessage(player, "freeze.warning",
                "&cYour inventory is currently frozen.");
            freezeWarningCooldowns.put(player, System.currentTimeMillis());
        }
    }

    // ── Watch tasks ───────────────────────────────────────────────────────────

    public void startWatchTask() {
        // A Bukkit timer with a 1-tick delay and a 1-tick period, so updateWatchViews runs as a
        // sync task every tick.
        OpenInv.getInstance().getServer().getScheduler().runTaskTimer(
            OpenInv.getInstance(),
            this::updateWatchViews,
            1L, 1L
        );
    }

    private void updateWatchViews() {
        for (Map.Entry<Player, Player> entry : watchingAdmins.entrySet()) {
            Player admin = entry.getKey();
            Player target = entry.getValue();

            // Pairs whose admin or target is offline are skipped but left in the map; they leave
            // it only through removeWatching, cleanup or cleanupAll.
            if (admin == null || !admin.isOnline() || target == null || !target.isOnline()) {
                continue;
            }

            long lastAction = lastUpdate.getOrDefault(admin, 0L);
            // A refresh waits until 800 ms after the admin's last recorded action. An admin with
            // no recorded action uses 0 and is refreshed at once.
            if (System.currentTimeMillis() - lastAction < 800) {
                continue;
            }

            updateAdminView(admin, target);
        }
    }

    private void updateAdminView(Player admin, Player target) {
        InventoryView view = admin.getOpenInventory();
        if (view == null) return;
        Inventory inv = view.getTopInventory();
        if (inv == null) return;

        // Load inventory slots from config
        ConfigurationSection guiSettings = OpenInv.getInstance().getConfig().getConfigurationSection("gui-settings.inventory");
        // Without the gui-settings.inventory section and its slots subsection, nothing is
        // refreshed.
        if (guiSettings == null) return;
        ConfigurationSection slots = guiSettings.getConfigurationSection("slots");
        if (slots == null) return;

        // Update main inventory
        ItemStack[] mainInv = target.getInventory().getStorageContents();
        List<Integer> mainSlots = slots.getIntegerList("main");
        // Reads at most 36 configured entries. Position i in the main list receives storage slot
        // i, and GUI slots outside the inventory are skipped.
        for (int i = 0; i < Math.min(mainSlots.size(), 36); i++) {
            int guiSlot = mainSlots.get(i);
            if (guiSlot >= 0 && guiSlot < inv.getSize()) {
                ItemStack item = mainInv[i];
                // Main slots have no placeholder, so empty slots are cleared
                updateSlot(inv, guiSlot, item, null);
            }
        }

        // Update armor
        ItemStack[] armorInv = target.getInventory().getArmorContents();
        List<Integer> armorSlots = slots.getIntegerList("armor");
        // At least four armor slots must be configured. getArmorContents is ordered boots,
        // leggings, chestplate, helmet, so index 3 goes to the first configured slot (helmet) and
        // index 0 goes to the fourth (boots).
        if (armorSlots.size() >= 4) {
            updateSlot(inv, armorSlots.get(0), armorInv[3], GuiPlaceholders.createEquipmentPlaceholder(
                OpenInv.getInstance(), "§7Empty Helmet Slot"));
            updateSlot(inv, armorSlots.get(1), armorInv[2], GuiPlaceholders.createEquipmentPlaceholder(
                OpenInv.getInstance(), "§7Empty Chestplate Slot"));
            updateSlot(inv, armorSlots.get(2), armorInv[1], GuiPlaceholders.createEquipmentPlaceholder(
                OpenInv.getInstance(), "§7Empty Leggings Slot"));
            updateSlot(inv, armorSlots.get(3), armorInv[0], GuiPlaceholders.createEquipmentPlaceholder(
                OpenInv.getInstance(), "§7Empty Boots Slot"));
        }

        // Update offhand
        int offhandSlot = slots.getInt("offhand", 49);
        if (offhandSlot >= 0 && offhandSlot < inv.getSize()) {
            ItemStack offhand = target.getInventory().getItemInOffHand();
            updateSlot(inv, offhandSlot, offhand, GuiPlaceholders.createEquipmentPlaceholder(
                OpenInv.getInstance(), "§7Empty Offhand Slot"));
        }
    }

    private void updateSlot(Inventory inv, int slot, ItemStack item, ItemStack placeholder) {
        // Out-of-range slots are ignored, which also covers the armor slots that updateAdminView
        // passes without its own bounds check.
        if (slot < 0 || slot >= inv.getSize()) return;
        
        ItemStack current = inv.getItem(slot);
        // Viewer used to build the shulker preview
        Player viewer = inv.getViewers().isEmpty() ? null : (Player) inv.getViewers().get(0);
        ShulkerManager shulkerManager = OpenInv.getInstance().getShulkerManager();
        
        // Treat AIR as empty so the placeholder is shown instead
        if (item != null && item.getType() == Material.AIR) item = null;
        // An empty source slot shows the placeholder. For main slots the placeholder is null, so
        // the GUI slot is cleared.
        ItemStack expected = (item != null) ? item : placeholder;
        // The slot is written only when ShulkerManager.matches reports a difference, so unchanged
        // slots are not rewritten every tick. Shulker boxes go in as a preview item, and other
        // items go in as a clone, so the GUI does not hold the target's own ItemStack.
        if (!shulkerManager.matches(expected, current)) {
            if (expected != null && shulkerManager.isShulkerBox(expected)) {
                inv.setItem(slot, shulkerManager.getPreviewItem(expected, viewer));
            } else {
                inv.setItem(slot, expected != null ? expected.clone() : null);
            }
        }
    }

    public void cleanup(Player player) {
        // Only the player's own watch ends; an admin watching the player keeps the entry, so the
        // admin's next click finds the target gone and closes the view.
        removeWatching(player);

        offlineEditors.remove(player);
        offlineEditorNames.remove(player);
        offlineEditorWorlds.remove(player);
        offlineTargetExempt.remove(player);
        
        frozenPlayers.remove(player);
        // Also clears the player's own being-watched flag, which removeWatching clears only for
        // the player's target.
        viewingPlayers.remove(player);

        lastUpdate.remove(player);
        freezeWarningCooldowns.remove(player);
    }

    /**
     * Drops all state for every player at once. The timer from startWatchTask keeps running and
     * finds an empty map.
     */
    public void cleanupAll() {
        watchingAdmins.clear();
        offlineEditors.clear();
        offlineEditorNames.clear();
        offlineEditorWorlds.clear();
        offlineTargetExempt.clear();
        frozenPlayers.clear();
        viewingPlayers.clear();
        lastUpdate.clear();
        freezeWarningCooldowns.clear();
    }

}
