/*
 * Enforces the rules of the plugin's staff inventory screens: the vault selection view, the
 * shulker box editor, live views of another player's inventory or ender chest, and offline
 * editing. It also records snapshots when a player teleports between worlds. Each click or drag is
 * routed by what the acting player is doing, checked in a fixed order: vault selection view,
 * shulker editor, frozen, watching an inventory, watching an ender chest, editing offline. Allowed
 * edits in a live view are copied onto the online target one tick later, after the server has
 * applied the click to the GUI. Offline edits stay in the GUI until it closes, when they are
 * stored as a pending snapshot. Two per-player timestamp maps are shared by the handlers: one arms
 * the two-click clear button, the other rate-limits denial messages.
 */
package org.SELBEBEX.openInv.listeners;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.managers.EnderChestManager;
import org.SELBEBEX.openInv.managers.InventoryManager;
import org.SELBEBEX.openInv.utils.ConfigUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * The click, drag and close handlers share the permission helpers near the end of the class, so
 * changing who may edit changes all three paths at once.
 */
public class InventoryListener implements Listener {
    private final OpenInv plugin;
    private final InventoryManager inventoryManager;
    private final EnderChestManager enderChestManager;
    private final ConfigUtils configUtils;

    /**
     * Maps an admin's UUID to the System.currentTimeMillis() of their first clear-button click; a
     * second click less than 5000 ms later performs the clear. An entry is removed on
     * confirmation, by the 100-tick reset task when the stamp is still the one that task armed,
     * and whenever that admin closes any inventory.
     */
    private final Map<UUID, Long> clearConfirmations = new ConcurrentHashMap<>();
    /**
     * Maps a player's UUID to the time sendThrottledMessage last actually sent them a message; it
     * is written only there, and a suppressed message leaves the stored time unchanged.
     */
    private final Map<UUID, Long> lastMessageTimestamp = new ConcurrentHashMap<>();

    /**
     * Manager and config references are read from the plugin once here and kept for the listener's
     * lifetime, so the plugin must create them before it constructs this listener. The shulker,
     * vault and database managers are instead fetched from the plugin on every use.
     */
    public InventoryListener(OpenInv plugin) {
        this.plugin = plugin;
        this.inventoryManager = plugin.getInventoryManager();
        this.enderChestManager = plugin.getEnderChestManager();
        this.configUtils = plugin.getConfigUtils();
    }

    /**
     * Routes each click by the acting player's state; the first matching branch handles the click
     * and the rest are never consulted, so a player who is both watching and editing offline is
     * handled as watching.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // A click outside the window that has no clicked inventory carries no slot to act on, so
        // it is dropped before any routing.
        if (event.getClickedInventory() == null && event.getSlotType() == InventoryType.SlotType.OUTSIDE) return;
        // In the vault selection view every click is cancelled first, so nothing can be taken or
        // placed, and the slot alone picks the action: 0 to 44 are vault chests, 45 the history
        // button, 48 and 50 page back and forward, 49 closes.
        if (event.getInventory() != null && event.getInventory().getHolder() instanceof org.SELBEBEX.openInv.gui.VaultSelectionGUI) {
            event.setCancelled(true);
            Player admin = (Player) event.getWhoClicked();
            org.SELBEBEX.openInv.gui.VaultSelectionGUI holder = (org.SELBEBEX.openInv.gui.VaultSelectionGUI) event.getInventory().getHolder();
            // getSlot is the index inside whichever inventory was clicked; the raw-slot check
            // further down is what stops a click in the admin's own inventory, which also counts
            // from 0, from being read as a vault chest.
            int slot = event.getSlot();
            org.bukkit.inventory.ItemStack clicked = event.getCurrentItem();
            // The history button reacts only in history mode; it leaves the vault list for the
            // target's snapshot browser, opened with the flag false.
            if (slot == 45 && holder.isHistoryMode()) {
                new org.SELBEBEX.openInv.gui.SnapshotGUI(plugin, holder.getTargetUUID(), holder.getTargetName(),
                        false).open(admin);
                return;
            }
            // Page back is ignored on page 0; such a click falls through the other checks and ends
            // at the final return without effect.
            if (slot == 48 && holder.getPage() > 0) {
                holder.openGUI(admin, holder.getTargetUUID(), holder.getTargetName(), holder.getPage() - 1,
                        holder.isHistoryMode());
                return;
            }
            if (slot == 49) {
                admin.closeInventory();
                return;
            }
            if (slot == 50) {
                int maxVaults = plugin.getVaultManager().getProvider().getVaultCount(holder.getTargetUUID());
                int vaultsPerPage = 45;
                // Next page opens only while vaults remain beyond the current page. With 45 per
                // page on page 0, a vault count of 46 passes (46 > 45) and page 1 opens; a count
                // of exactly 45 fails and the click does nothing.
                if (maxVaults > (holder.getPage() + 1) * vaultsPerPage) {
                    holder.openGUI(admin, holder.getTargetUUID(), holder.getTargetName(), holder.getPage() + 1,
                            holder.isHistoryMode());
                }
                return;
            }
            // A raw slot at or past the top inventory's size lies in the admin's own inventory, so
            // it is ignored here.
            if (event.getRawSlot() >= event.getInventory().getSize()) return;
            if (slot < 45 && clicked != null && clicked.getType() == org.bukkit.Material.CHEST) {
                String name = clicked.getItemMeta().getDisplayName();
                // The vault number is read from the chest's display name: colour codes are
                // stripped and the "Private Vault #" text removed, so a name showing "Private
                // Vault #3" yields "3". Any leftover text makes parseInt throw, which the catch
                // below logs.
                String numStr = org.bukkit.ChatColor.stripColor(name).replace("Private Vault #", "").trim();
                try {
                    int vaultNumber = Integer.parseInt(numStr);
                    ClickType clickType = event.getClick();
                    // In history mode any click on a vault chest, left or right, opens the
                    // snapshots of that one vault under the type "VAULT_" plus its number. It
                    // needs the vault snapshot permission or the admin permission.
                    if (holder.isHistoryMode()) {
                        if (!admin.hasPermission("openinv.vault.snapshot") &&
                                !admin.hasPermission("openinv.admin")) {
                            admin.sendMessage(org.SELBEBEX.openInv.utils.MessageUtils.NO_PERMISSION);
                            return;
                        }
                        org.SELBEBEX.openInv.gui.SnapshotGUI snapGui = new org.SELBEBEX.openInv.gui.SnapshotGUI(plugin,
                                holder.getTargetUUID(), holder.getTargetName(), false);
                        snapGui.setCustomSnapshotType("VAULT_" + vaultNumber);
                        snapGui.open(admin);
                        // The click was cancelled, so the admin's inventory is resent to the
                        // client a tick later, after the cancelled click has been processed.
                        org.bukkit.Bukkit.getScheduler().runTask(plugin, admin::updateInventory);
                        return;
                    }
                    // Outside history mode a right click, shifted or not, opens the same vault
                    // snapshots under the same permission rule; only other clicks go on to open
                    // the vault itself for editing.
                    if (clickType.isRightClick() || clickType == ClickType.SHIFT_RIGHT) {
                        if (!admin.hasPermission("openinv.vault.snapshot") &&
                                !admin.hasPermission("openinv.admin")) {
                            admin.sendMessage(org.SELBEBEX.openInv.utils.MessageUtils.NO_PERMISSION);
                            return;
                        }
                        org.SELBEBEX.openInv.gui.SnapshotGUI snapGui = new org.SELBEBEX.openInv.gui.SnapshotGUI(plugin,
                                holder.getTargetUUID(), holder.getTargetName(), false);
                        snapGui.setCustomSnapshotType("VAULT_" + vaultNumber);
                        snapGui.open(admin);
                        org.bukkit.Bukkit.getScheduler().runTask(plugin, admin::updateInventory);
                        return;
                    }
                    // The provider returns the vault's inventory, or null when it cannot be
                    // loaded, which leads to the chat message in the else branch.
                    org.bukkit.inventory.Inventory sourceVault = plugin.getVaultManager().getProvider()
                            .getVault(holder.getTargetUUID(),
                                    vaultNumber);
                    if (sourceVault != null) {
                        // The editor session is registered once the vault is open (opening it
                        // closes the selection view first), and onInventoryClose saves the vault
                        // and removes the session.
                        admin.openInventory(sourceVault);
                        plugin.getVaultManager().addEditor(admin.getUniqueId(),
                                new org.SELBEBEX.openInv.managers.VaultManager.VaultSession(
                                        holder.getTargetUUID(), holder.getTargetName(), vaultNumber));
                        org.bukkit.Bukkit.getScheduler().runTask(plugin, admin::updateInventory);
                        return;
                    } else {
                        admin.sendMessage("§8[§eOpenInv§8] §cCould not load Vault #" + vaultNumber
                                + " for this player.");
                    }
                } catch (NumberFormatException e) {
                    // Reached when the stripped chest name is not a plain integer; the click stays
                    // cancelled and only a warning with the raw name is logged.
                    plugin.getLogger().warning("Could not parse vault number from item: " + name);
                }
            }
            return;
        }

        // Every path below needs a Player, so clicks by any other entity are left untouched.
        if (!(event.getWhoClicked() instanceof Player))
            return;
        Player player = (Player) event.getWhoClicked();

        // Handle Shulker Separately
        if (plugin.getShulkerManager().isShulkerGui(event.getView())) {
            // Outside the button row
            if (event.getRawSlot() < 27 || event.getRawSlot() > 35) {
                // Check view/modify permission for shulker
                org.SELBEBEX.openInv.managers.ShulkerManager.ShulkerEditContext ctx = plugin.getShulkerManager()
                        .getContext(player);
                // In the shulker editor, raw slots 27 to 35 are the button row; any click
                // elsewhere, in the box or in the admin's own inventory, must pass the modify
                // check. The edit context decides between the ender chest and inventory
                // permission, and a missing context is checked as an inventory edit.
                boolean isEc = ctx != null && ctx.isEnderChest;
                // Bukkit.getPlayer finds only online players, so for an offline target this is
                // null and checkModificationAllowed then checks only the admin's own modify
                // permission.
                Player targetPlayer = (ctx != null && ctx.targetUuid != null) ? Bukkit.getPlayer(ctx.targetUuid) : null;

                if (!checkModificationAllowed(player, targetPlayer, isEc)) {
                    event.setCancelled(true);
                    return;
                }

                // Exempt Check
                if (ctx != null && ctx.targetUuid != null) {
                    Player target = Bukkit.getPlayer(ctx.targetUuid);
                    if (target != null && target.isOnline() && target.hasPermission("openinv.exempt.modify") && !player.hasPermission("openinv.override.modify")) {
                        event.setCancelled(true);
                        player.sendMessage(org.bukkit.ChatColor.RED + "You do not have permission to modify this player's shulker box.");
                        return;
                    }
                }
            }

            // Button-row clicks are always cancelled; slot 30 goes back, slot 32 closes, and the
            // other row slots do nothing.
            if (event.getRawSlot() >= 27 && event.getRawSlot() < 36) {
                event.setCancelled(true);
                // Back button: reopen the target's inventory or ender chest
                if (event.getRawSlot() == 30) {
                    org.SELBEBEX.openInv.managers.ShulkerManager.ShulkerEditContext ctxReopen = plugin.getShulkerManager()
                            .getContext(player);
                    // Closing first fires onInventoryClose, which saves the box through the
                    // shulker manager; the context was read just before, while the editor was
                    // still open.
                    player.closeInventory();
                    if (ctxReopen != null && ctxReopen.targetUuid != null) {
                        OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(ctxReopen.targetUuid);
                        String targetName = offlineTarget.getName();
                        // A target the server has no name for cannot be reopened by command, so
                        // the back button then only closes the editor.
                        if (targetName != null) {
                            // The reopen runs 2 ticks later, after the close has finished. The
                            // target's online status is read when the task runs and, together with
                            // the context's ender chest flag, picks one of the four view commands.
                            org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> {
                                boolean isOnline = offlineTarget.isOnline();
                                if (ctxReopen.isEnderChest) {
                                    if (isOnline) {
                                        player.performCommand("openinv echeck " + targetName);
                                    } else {
                                        player.performCommand("openinv offlineec " + targetName);
                                    }
                                } else {
                                    if (isOnline) {
                                        player.performCommand("openinv check " + targetName);
                                    } else {
                                        player.performCommand("openinv offlineinv " + targetName);
                                    }
                                }
                            }, 2L);
                        }
                    }
                } else if (event.getRawSlot() == 32) {
                    player.closeInventory();
                }
            }
            // Shulker editor clicks never reach the frozen, watching or offline handling below.
            return;
        }

        // A frozen player cannot move anything in any inventory; the click is cancelled before any
        // view handling.
        if (inventoryManager.isFrozen(player)) {
            event.setCancelled(true);
            return;
        }

        // Only a box in the top inventory, the target's view, opens as the target's box.
        boolean isTopSlot = event.getRawSlot() >= 0 && event.getRawSlot() < event.getView().getTopInventory().getSize();
        if (inventoryManager.isWatching(player)) {
            // Either the action's name or the click type counts as a right click; only a right
            // click on a shulker box in the top inventory opens the editor.
            if (event.getAction().name().contains("RIGHT") || event.getClick().isRightClick()) {
                org.bukkit.inventory.ItemStack clicked = event.getCurrentItem();
                if (isTopSlot && plugin.getShulkerManager().isShulkerBox(clicked)) {
                    event.setCancelled(true);
                    Player target = inventoryManager.getWatchedPlayer(player);
                    if (target != null) {
                        // The inventory view's slot is turned into the target's own inventory
                        // index before opening the box, so the box edit can later be matched to
                        // the right slot of the target.
                        plugin.getShulkerManager().openShulker(player, clicked, targetInventorySlot(event.getSlot()), false,
                                target.getUniqueId());
                    } else {
                        plugin.getShulkerManager().openShulker(player, clicked, targetInventorySlot(event.getSlot()), false, null);
                    }
                    return;
                }
            }
            // Every other click in a watched inventory view, including left clicks on shulker
            // boxes, goes to the shared inventory handler.
            handleInventoryClick(event, player);
        } else if (enderChestManager.isWatching(player)) {
            if (event.getAction().name().contains("RIGHT") || event.getClick().isRightClick()) {
                org.bukkit.inventory.ItemStack clicked = event.getCurrentItem();
                if (isTopSlot && plugin.getShulkerManager().isShulkerBox(clicked)) {
                    event.setCancelled(true);
                    Player target = enderChestManager.getWatchedPlayer(player);
                    if (target != null) {
                        // In the ender chest view the view slot is passed to the shulker editor
                        // unchanged, with the flag marking an ender chest box.
                        plugin.getShulkerManager().openShulker(player, clicked, event.getSlot(), true,
                                target.getUniqueId());
                    } else {
                        plugin.getShulkerManager().openShulker(player, clicked, event.getSlot(), true, null);
                    }
                    return;
                }
            }
            handleEnderChestClick(event, player);
        } else if (inventoryManager.isEditingOffline(player)) {
            // Offline inventory and offline ender chest views both go through
            // handleInventoryClick, which tells them apart by the top inventory's size.
            handleInventoryClick(event, player);
        }
    }

    /**
     * Handles live and offline inventory views as well as offline ender chest views, in a fixed
     * order: protected panes and placeholders, then configured buttons, then the offline or live
     * edit rules. The first step that returns ends the handling.
     */
    private void handleInventoryClick(InventoryClickEvent event, Player admin) {
        org.bukkit.inventory.ItemStack clicked = event.getCurrentItem();
        int rawSlot = event.getRawSlot();
        org.bukkit.inventory.Inventory topInv = event.getView().getTopInventory();

        // Protect placeholder panes in the GUI
        if (rawSlot >= 0 && rawSlot < topInv.getSize()) {
            // Only top-inventory slots can hold protected items: black and red panes are fixed
            // decoration, and gray "Empty" placeholders stand for empty target slots.
            if (clicked != null) {
                // Decorative panes
                if (clicked.getType() == org.bukkit.Material.BLACK_STAINED_GLASS_PANE ||
                        clicked.getType() == org.bukkit.Material.RED_STAINED_GLASS_PANE) {
                    event.setCancelled(true);
                    return;
                }

                // If it's a managed empty slot placeholder
                if (isPlaceholder(clicked)) {
                    // Allow placing items over a placeholder ONLY if the cursor is NOT empty AND we have permission.
                    if (event.getCursor() != null && event.getCursor().getType() != org.bukkit.Material.AIR) {
                        // Placing onto a placeholder is done by hand below, because the vanilla
                        // click would swap the cursor with the placeholder pane.
                        event.setCancelled(true); // Still cancel vanilla behavior

                        // Modification check
                        boolean isEc = topInv.getSize() == 36;
                        if (inventoryManager.isEditingOffline(admin)) {
                            UUID targetUuid = inventoryManager.getOfflineEditorTarget(admin);
                            // checkModificationAllowed already sends its own throttled message on
                            // denial and stamps the time, so the second message here is normally
                            // suppressed by the 2000 ms throttle.
                            if (!checkModificationAllowed(admin, targetUuid, isEc)) {
                                sendThrottledMessage(admin,
                                        ChatColor.RED + "You do not have permission to modify this inventory.");
                                return;
                            }
                        } else {
                            // Live editing
                            Player target = inventoryManager.getWatchedPlayer(admin);
                            if (!checkModificationAllowed(admin, target, false)) { // Using false defaults to inventory
                                                                                   // modify
                                return;
                            }
                        }

                        // For top slots the raw slot equals the slot index, so the whole cursor
                        // stack is written where the placeholder was and the cursor is emptied.
                        event.getClickedInventory().setItem(rawSlot, event.getCursor().clone());
                        event.getView().setCursor(null);
                        // Live views copy the GUI to the target a tick later; offline views keep
                        // the change in the GUI until it closes.
                        if (!inventoryManager.isEditingOffline(admin)) {
                            inventoryManager.updateLastAction(admin);
                            Player target = inventoryManager.getWatchedPlayer(admin);
                            org.bukkit.Bukkit.getScheduler().runTaskLater(plugin,
                                    () -> syncInventories(admin, target, topInv), 1L);
                        }
                        return;
                    } else {
                        // With an empty cursor a placeholder cannot be picked up, so the click is
                        // simply cancelled.
                        event.setCancelled(true);
                        return;
                    }
                }
            }

            // Button handling
            boolean isEnderChest = topInv.getSize() == 36;
            int ecSlot = -1;
            int clearSlot = -1;
            int closeSlot = -1;

            if (isEnderChest) {
                closeSlot = configUtils.getInt("gui-settings.enderchest.buttons.close", 31);
                ecSlot = configUtils.getInt("gui-settings.enderchest.buttons.inventory", 30);
                clearSlot = configUtils.getInt("gui-settings.enderchest.buttons.clear", 32);
            } else {
                ecSlot = configUtils.getInt("gui-settings.inventory.buttons.enderchest", 51);
                clearSlot = configUtils.getInt("gui-settings.inventory.buttons.clear", 52);
                closeSlot = configUtils.getInt("gui-settings.inventory.buttons.close", 53);
            }

            // Check if it's a button slot
            if (rawSlot == closeSlot || (ecSlot != -1 && rawSlot == ecSlot) || (clearSlot != -1 && rawSlot == clearSlot)) {
                event.setCancelled(true); // Buttons never take items
                if (rawSlot == closeSlot) {
                    admin.closeInventory();
                    return;
                } else if (ecSlot != -1 && rawSlot == ecSlot) {
                    // The switch button opens the other view for the same target by running a
                    // command as the admin. An ender chest view switches to the inventory and the
                    // reverse, and offline editing uses the offline commands.
                    String targetName = null;
                    boolean isOffline = inventoryManager.isEditingOffline(admin);
                    if (isOffline) {
                        targetName = inventoryManager.getOfflineEditorTargetName(admin);
                    } else {
                        Player target = inventoryManager.getWatchedPlayer(admin);
                        if (target != null) targetName = target.getName();
                    }
                    
                    if (targetName != null) {
                        if (isOffline) {
                            // If no target name is known, neither command runs and the click is
                            // only cancelled.
                            admin.performCommand(isEnderChest ? "openinv offlineinv " + targetName : "openinv offlineec " + targetName);
                        } else {
                            admin.performCommand(isEnderChest ? "openinv check " + targetName : "openinv echeck " + targetName);
                        }
                    }
                    return;
                } else if (clearSlot != -1 && rawSlot == clearSlot) {
                    // The clear button follows the same rule as every other edit in the view.
                    if (inventoryManager.isEditingOffline(admin)) {
                        // Offline clearing arms or confirms only after the same modify and
                        // exemption check as any other edit; on denial the check sends the
                        // message.
                        if (checkModificationAllowed(admin, inventoryManager.getOfflineEditorTarget(admin), isEnderChest)) {
                            handleOfflineClearConfirmClick(event, admin, clearSlot, isEnderChest);
                        }
                        return;
                    }
                    Player target = inventoryManager.getWatchedPlayer(admin);
                    // A live clear needs the watched target to still be online; otherwise the
                    // click is cancelled and nothing else happens.
                    if (target != null && target.isOnline()) {
                        if (checkModificationAllowed(admin, target, isEnderChest)) {
                            handleClearConfirmClick(event, admin, target, clearSlot, isEnderChest);
                        }
                        return;
                    }
                    return;
                }
            }
        }

        // Offline logic
        if (inventoryManager.isEditingOffline(admin)) {
            // Offline edits change only the GUI; onInventoryClose turns the final GUI into a
            // pending snapshot, so nothing is synced here.
            boolean isEc = topInv.getSize() == 36;
            UUID targetUuid = inventoryManager.getOfflineEditorTarget(admin);
            Inventory inventory = event.getClickedInventory();
            boolean isTopClick = inventory != null && inventory.equals(topInv);
            boolean isShiftClick = event.getClick().isShiftClick();

            // Only check modification perms if possibly modifying top inventory
            if (isTopClick || isShiftClick) {
                // A shift-click in the admin's own inventory can move items into the top view, so
                // it needs the same permission as a direct top click.
                if (!checkModificationAllowed(admin, targetUuid, isEc)) {
                    event.setCancelled(true);
                    sendThrottledMessage(admin,
                            ChatColor.RED + "You do not have permission to modify this inventory.");
                    return;
                }
            }

            // A right click on a shulker box in the offline view opens the box editor. Ender chest
            // views pass the view slot unchanged, inventory views pass the mapped inventory index,
            // and both carry the target's UUID.
            if (isTopClick && plugin.getShulkerManager().isShulkerBox(clicked)) {
                if (event.getAction().name().contains("RIGHT") || event.getClick().isRightClick()) {
                    event.setCancelled(true);
                    plugin.getShulkerManager().openShulker(admin, clicked,
                            isEc ? event.getSlot() : targetInventorySlot(event.getSlot()), isEc, targetUuid);
                    return;
                }
            }
            // Any other allowed offline click goes ahead as a normal click on the GUI.
            return;
        }

        // Live editing
        Player target = inventoryManager.getWatchedPlayer(admin);
        // Live editing needs the watched target online; the GUI is copied onto them after each
        // allowed click.
        if (target != null && target.isOnline()) {
            // Live editing logic
            Inventory clickedInv = event.getClickedInventory();
            boolean isTopClick = clickedInv != null && clickedInv.equals(topInv);
            boolean isShiftClick = event.getClick().isShiftClick();

            // Only clicks that can change the top view are checked; plain clicks in the admin's
            // own inventory pass without a permission check.
            if (isTopClick || isShiftClick) {
                if (!checkModificationAllowed(admin, target, false)) { // Default inventory for now as false
                    event.setCancelled(true);
                    return;
                }
            }

            // The copy runs a tick later because the server applies the click to the GUI after
            // this event. Every allowed click schedules it, including clicks only in the admin's
            // own inventory.
            inventoryManager.updateLastAction(admin);
            org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> syncInventories(admin, target, topInv), 1L);
        } else {
            // Target offline or invalid, block interaction and close
            event.setCancelled(true);
            // With no online target the view cannot be synced, so the click is cancelled and the
            // view closed.
            admin.closeInventory();
        }
    }

    /**
     * Two-click clear for offline views. A first click stores the time, turns the button into an
     * orange pane with a warning, and schedules a reset. A second click within 5000 ms empties the
     * GUI and restores the button. Example: first click at t=1000 ms, second at t=4000 ms, 3000 <
     * 5000, so it clears; a second click at t=7000 ms (6000 ms later) instead re-arms as a new
     * first click.
     */
    private void handleOfflineClearConfirmClick(InventoryClickEvent event, Player admin, int clearSlot,
            boolean isEnderChest) {
        long now = System.currentTimeMillis();
        if (clearConfirmations.containsKey(admin.getUniqueId()) &&
                now - clearConfirmations.get(admin.getUniqueId()) < 5000) {
            clearConfirmations.remove(admin.getUniqueId());
            // Only the GUI is emptied here; the cleared state reaches storage when the view closes
            // and saveOfflineSnapshots runs.
            handleOfflineClearInventory(event.getInventory(), isEnderChest);

            // The button is read back from its configured slot and reset to the red "Clear
            // Inventory" torch with no lore.
            org.bukkit.inventory.ItemStack clearBtn = event.getInventory().getItem(clearSlot);
            if (clearBtn != null) {
                org.bukkit.inventory.meta.ItemMeta meta = clearBtn.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(ChatColor.RED + "Clear Inventory");
                    meta.setLore(null);
                    clearBtn.setItemMeta(meta);
                    clearBtn.setType(Material.REDSTONE_TORCH);
                }
            }
        } else {
            // Arming overwrites any older stamp, so the reset task scheduled below only acts if no
            // later arming replaced it.
            clearConfirmations.put(admin.getUniqueId(), now);
            org.bukkit.inventory.ItemStack clearBtn = event.getCurrentItem();
            if (clearBtn != null) {
                org.bukkit.inventory.meta.ItemMeta meta = clearBtn.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(ChatColor.GOLD + String.valueOf(ChatColor.GOLD) + "CLICK AGAIN TO CONFIRM CLEAR");
                    ArrayList<String> lore = new ArrayList<>();
                    lore.add(ChatColor.YELLOW + "Action is permanent!");
                    meta.setLore(lore);
                    clearBtn.setItemMeta(meta);
                    clearBtn.setType(Material.ORANGE_STAINED_GLASS_PANE);
                }
            }
            admin.sendMessage(ChatColor.YELLOW + "Please click the clear button again within 5 seconds to confirm.");
            // 100 ticks is 5 seconds at the normal 20 ticks per second, matching the 5000 ms
            // window.
            org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // The stored Long is compared with the primitive now, so Java unboxes it and
                // compares the numbers. A confirm removes the entry first, so a confirmed clear
                // leaves this task with nothing to do.
                if (clearConfirmations.containsKey(admin.getUniqueId()) &&
                        clearConfirmations.get(admin.getUniqueId()) == now) {
                    clearConfirmations.remove(admin.getUniqueId());
                    // The button is reset only while the admin still has the same top inventory
                    // open; another open view is left alone.
                    if (admin.getOpenInventory().getTopInventory().equals(event.getInventory())) {
                        org.bukkit.inventory.ItemStack btn = event.getInventory().getItem(clearSlot);
                        if (btn != null) {
                            org.bukkit.inventory.meta.ItemMeta m = btn.getItemMeta();
                            if (m != null) {
                                m.setDisplayName(ChatColor.RED + "Clear Inventory");
                                m.setLore(null);
                                btn.setItemMeta(m);
                                btn.setType(Material.REDSTONE_TORCH);
                            }
                        }
                    }
                }
            }, 100L);
        }
    }

    /**
     * Clears fixed GUI indexes, not the configured slot lists. The ender chest layout empties
     * slots 0 to 26; the inventory layout empties 0 to 35, 45 to 48 and 49. Emptied slots hold
     * nothing, not placeholder panes.
     */
    private void handleOfflineClearInventory(org.bukkit.inventory.Inventory gui, boolean isEnderChest) {
        if (isEnderChest) {
            for (int i = 0; i < 27; i++)
                gui.setItem(i, null);
        } else {
            for (int i = 0; i < 36; i++)
                gui.setItem(i, null);
            for (int i = 45; i <= 48; i++)
                gui.setItem(i, null);
            gui.setItem(49, null);
        }
    }

    /**
     * Same two-click flow and 5000 ms window as the offline version, but a confirmed second click
     * clears the online target directly through handleClearInventory instead of the GUI.
     */
    private void handleClearConfirmClick(InventoryClickEvent event, Player admin, Player target, int clearSlot,
            boolean isEnderChest) {
        long now = System.currentTimeMillis();
        if (clearConfirmations.containsKey(admin.getUniqueId()) &&
                now - clearConfirmations.get(admin.getUniqueId()) < 5000) {
            clearConfirmations.remove(admin.getUniqueId());
            // The target's real inventory or ender chest is emptied at once; the GUI catches up on
            // the next sync or refresh.
            handleClearInventory(admin, target, isEnderChest);

            org.bukkit.inventory.ItemStack clearBtn = event.getInventory().getItem(clearSlot);
            if (clearBtn != null) {
                org.bukkit.inventory.meta.ItemMeta meta = clearBtn.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(ChatColor.RED + "Clear Inventory");
                    meta.setLore(null);
                    clearBtn.setItemMeta(meta);
                    clearBtn.setType(Material.REDSTONE_TORCH);
                }
            }
        } else {
            clearConfirmations.put(admin.getUniqueId(), now);
            org.bukkit.inventory.ItemStack clearBtn = event.getCurrentItem();
            if (clearBtn != null) {
                org.bukkit.inventory.meta.ItemMeta meta = clearBtn.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(ChatColor.GOLD + String.valueOf(ChatColor.GOLD) + "CLICK AGAIN TO CONFIRM CLEAR");
                    ArrayList<String> lore = new ArrayList<>();
                    lore.add(ChatColor.YELLOW + "Action is permanent!");
                    meta.setLore(lore);
                    clearBtn.setItemMeta(meta);
                    clearBtn.setType(Material.ORANGE_STAINED_GLASS_PANE);
                }
            }
            admin.sendMessage(ChatColor.YELLOW + "Please click the clear button again within 5 seconds to confirm.");
            org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (clearConfirmations.containsKey(admin.getUniqueId()) &&
                        clearConfirmations.get(admin.getUniqueId()) == now) {
                    clearConfirmations.remove(admin.getUniqueId());
                    if (admin.getOpenInventory().getTopInventory().equals(event.getInventory())) {
                        org.bukkit.inventory.ItemStack btn = event.getInventory().getItem(clearSlot);
                        if (btn != null) {
                            org.bukkit.inventory.meta.ItemMeta m = btn.getItemMeta();
                            if (m != null) {
                                m.setDisplayName(ChatColor.RED + "Clear Inventory");
                                m.setLore(null);
                                btn.setItemMeta(m);
                                btn.setType(Material.REDSTONE_TORCH);
                            }
                        }
                    }
                }
            }, 100L);
        }
    }

    /**
     * Live ender chest view. It closes when the target is gone, then checks in order: decorative
     * panes, close, inventory switch, clear, configured filler slots, the modify check, and
     * finally schedules the copy onto the target.
     */
    private void handleEnderChestClick(InventoryClickEvent event, Player admin) {
        Player target = enderChestManager.getWatchedPlayer(admin);
        if (target == null || !target.isOnline()) {
            event.setCancelled(true);
            admin.closeInventory();
            return;
        }

        // Button slots here use only the ender chest config, with defaults 31 close, 30 inventory
        // and 32 clear, compared against raw slots.
        int closeSlot = configUtils.getInt("gui-settings.enderchest.buttons.close", 31);
        int invSlot = configUtils.getInt("gui-settings.enderchest.buttons.inventory", 30);
        int clearSlot = configUtils.getInt("gui-settings.enderchest.buttons.clear", 32);

        org.bukkit.inventory.ItemStack clicked = event.getCurrentItem();

        // Cancel decorative panes
        if (clicked != null && (clicked.getType() == Material.BLACK_STAINED_GLASS_PANE ||
                clicked.getType() == Material.RED_STAINED_GLASS_PANE)) {
            event.setCancelled(true);
            return;
        }

        if (event.getRawSlot() == closeSlot) {
            event.setCancelled(true);
            admin.closeInventory();
            return;
        }

        if (invSlot != -1 && event.getRawSlot() == invSlot) {
            event.setCancelled(true);
            // The inventory button switches to the live inventory view of the same target by
            // command.
            admin.performCommand("openinv check " + target.getName());
            return;
        }

        if (clearSlot != -1 && event.getRawSlot() == clearSlot) {
            event.setCancelled(true);
            // Clearing an ender chest needs the ender chest modify permission and passes the
            // exemption check before the two-click flow starts.
            if (!checkModificationAllowed(admin, target, true)) {
                return;
            }
            handleClearConfirmClick(event, admin, target, clearSlot, true);
            return;
        }

        // Check filler slots
        ConfigurationSection ecSlots = plugin.getConfig().getConfigurationSection("gui-settings.enderchest.slots");
        // Raw slots in the configured filler list are fixed and cancel the click; a missing slots
        // section skips this check.
        if (ecSlots != null) {
            List<Integer> fillers = ecSlots.getIntegerList("filler");
            if (fillers.contains(event.getRawSlot())) {
                event.setCancelled(true);
                return;
            }
        }

        // Check modification permission
        if (!checkModificationAllowed(admin, target, true)) {
            event.setCancelled(true);
            return;
        }

        // Allow interaction
        enderChestManager.updateLastAction(admin);
        // Every click that gets here, in the view or in the admin's own inventory, counts as an
        // action and schedules the copy one tick later, after the server has applied the click.
        // The top inventory is read from the view when the task runs.
        org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> syncEnderChest(admin, target, event.getView().getTopInventory()), 1L);
    }

    /**
     * Clears the online target's real contents and confirms in chat; the permission checks happen
     * in the callers.
     */
    private void handleClearInventory(Player admin, Player target, boolean isEnderChest) {
        if (isEnderChest) {
            target.getEnderChest().clear();
            admin.sendMessage(ChatColor.GREEN + "Successfully cleared " + ChatColor.GREEN
                    + ChatColor.AQUA + target.getName() + "'s ender chest!");
        } else {
            target.getInventory().clear();
            // Besides clear(), the four armour slots and the off-hand are emptied explicitly.
            target.getInventory().setArmorContents(new ItemStack[4]);
            target.getInventory().setItemInOffHand(null);
            admin.sendMessage(ChatColor.GREEN + "Successfully cleared " + ChatColor.GREEN
                    + ChatColor.AQUA + target.getName() + "'s inventory!");
        }
    }

    /**
     * A drag can place items in several slots at once, so each view checks every raw slot it
     * touches, and a single bad slot cancels the whole drag. The vault selection view refuses all
     * drags.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof org.SELBEBEX.openInv.gui.VaultSelectionGUI) {
            event.setCancelled(true);
            return;
        }
        if (!(event.getWhoClicked() instanceof Player))
            return;
        Player player = (Player) event.getWhoClicked();

        if (plugin.getShulkerManager().isShulkerGui(event.getView())) {
            // Block if ANY drag slot is in the button row (27-35)
            for (int slot : event.getRawSlots()) {
                // A drag touching any button-row slot (27 to 35) of the shulker editor is refused
                // as a whole.
                if (slot >= 27 && slot < 36) {
                    event.setCancelled(true);
                    return;
                }
            }

            org.SELBEBEX.openInv.managers.ShulkerManager.ShulkerEditContext ctx = plugin.getShulkerManager()
                    .getContext(player);
            boolean isEc = ctx != null && ctx.isEnderChest;
            // As with clicks, an offline target resolves to null, so only the admin's modify
            // permission is checked for the drag.
            Player targetPlayer = (ctx != null && ctx.targetUuid != null) ? Bukkit.getPlayer(ctx.targetUuid) : null;

            if (!checkModificationAllowed(player, targetPlayer, isEc)) {
                event.setCancelled(true);
                return;
            }
            return;
        }
        // Frozen players cannot drag in any view.
        if (inventoryManager.isFrozen(player)) {
            event.setCancelled(true);
            return;
        }
        if (inventoryManager.isWatching(player)) {
            Player target = inventoryManager.getWatchedPlayer(player);
            // Live inventory drags are checked as inventory edits; an allowed drag counts as an
            // action before the online check.
            if (!checkModificationAllowed(player, target, false)) { // Default inventory for now as false
                event.setCancelled(true);
                return;
            }
            inventoryManager.updateLastAction(player);
            // Without an online target the drag is allowed in the GUI but nothing is copied.
            if (target == null || !target.isOnline())
                return;
            org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> syncInventories(player, target, event.getView().getTopInventory()), 1L);
        } else if (enderChestManager.isWatching(player)) {
            // Ender chest drags check the admin's ender chest modify permission directly; the
            // target's exemption is checked separately below, after the slot scan.
            if (!hasModifyPermission(player, true)) {
                event.setCancelled(true);
                return;
            }
            int closeSlot = configUtils.getInt("gui-settings.enderchest.buttons.close", 31);
            ConfigurationSection ecSlots = plugin.getConfig()
                    .getConfigurationSection("gui-settings.enderchest.slots");
            // With no slots section the filler list is empty, so only the close slot blocks a
            // drag.
            List<Integer> fillers = ecSlots != null ? ecSlots.getIntegerList("filler")
                    : java.util.Collections.emptyList();

            for (int slot : event.getRawSlots()) {
                if (slot == closeSlot || fillers.contains(slot)) {
                    event.setCancelled(true);
                    return;
                }
            }

            // The exemption applies only to an online target; with an offline or null target the
            // drag goes through after the permission check.
            Player target = enderChestManager.getWatchedPlayer(player);

            // Exempt target does not get their ender chest modified unless override
            // permission is present
            if (target != null && target.isOnline() && target.hasPermission("openinv.exempt.modify")
                    && !player.hasPermission("openinv.override.modify")) {
                event.setCancelled(true);
                player.sendMessage(ChatColor.RED + "You do not have permission to modify this player's ender chest.");
                return;
            }

            enderChestManager.updateLastAction(player);
            // The ender chest copy is scheduled one tick later, as for clicks, and only while the
            // target is online.
            if (target != null && target.isOnline())
                org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> syncEnderChest(player, target, event.getView().getTopInventory()), 1L);
        } else if (inventoryManager.isEditingOffline(player)) {
            // Offline drags are told apart by the top inventory's size, 36 meaning the ender chest
            // layout, and read their filler list from the matching config section.
            Inventory topInv = event.getInventory();
            boolean isEc = topInv.getSize() == 36;
            String path = isEc ? "enderchest" : "inventory";
            
            int ecSlot = configUtils.getInt("gui-settings.inventory.buttons.enderchest", 51);
            int clearSlot = configUtils.getInt("gui-settings.inventory.buttons.clear", 52);
            int closeSlot = configUtils.getInt("gui-settings.inventory.buttons.close", 53);
            // The ender chest layout blocks only its close slot and fillers; the switch and clear
            // slots are tested only in the inventory layout.
            if (isEc) closeSlot = configUtils.getInt("gui-settings.enderchest.buttons.close", 31);

            ConfigurationSection slots = plugin.getConfig().getConfigurationSection("gui-settings." + path + ".slots");
            List<Integer> fillers = slots != null ? slots.getIntegerList("filler") : java.util.Collections.emptyList();

            for (int slot : event.getRawSlots()) {
                // Example with inventory defaults: a drag spreading over raw slots 20, 21 and 52
                // is refused because 52 is the clear button, even though 20 and 21 are open.
                if (slot == closeSlot || (path.equals("inventory") && (slot == ecSlot || slot == clearSlot)) || fillers.contains(slot)) {
                    event.setCancelled(true);
                    return;
                }
            }

            // After the slot scan the offline target's exemption and the admin's permission are
            // checked; an allowed drag changes only the GUI until close.
            UUID targetUuid = inventoryManager.getOfflineEditorTarget(player);
            if (!checkModificationAllowed(player, targetUuid, isEc)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Ends every per-view state of the closing player in order: the armed clear, any vault
     * session, the shulker editor, offline editing, then the watch states.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player))
            return;
        Player player = (Player) event.getPlayer();
        // A first clear click arms only the view it was made in.
        clearConfirmations.remove(player.getUniqueId());

        // Any vault editor session ends on every close, whatever GUI was open; the vault it edited
        // is saved back through the provider.
        org.SELBEBEX.openInv.managers.VaultManager.VaultSession vaultSession = plugin.getVaultManager()
                .getSession(player.getUniqueId());
        plugin.getVaultManager().removeEditor(player.getUniqueId());
        if (vaultSession != null) {
            plugin.getVaultManager().getProvider().saveVault(vaultSession.targetUUID, vaultSession.vaultNumber,
                    event.getInventory());
        }

        // A closed shulker editor is saved and nothing else happens, so closing the editor does
        // not end the watch or offline-editing state.
        if (plugin.getShulkerManager().isShulkerGui(event.getView())) {
            plugin.getShulkerManager().saveShulker(player, event.getInventory());
            return;
        }

        if (inventoryManager.isEditingOffline(player)) {
            // All offline editing details are read before removeEditingOffline is called, since
            // they are needed for the save below.
            boolean isEc = event.getInventory().getSize() == 36;
            boolean canModify = hasModifyPermission(player, isEc);
            UUID targetUuid = inventoryManager.getOfflineEditorTarget(player);
            String targetName = inventoryManager.getOfflineEditorTargetName(player);
            String targetWorld = inventoryManager.getOfflineEditorWorldName(player);
            // The editing state ends even when nothing will be saved.
            inventoryManager.removeEditingOffline(player);

            // Without modify permission for this layout the GUI is discarded; the target's stored
            // data is not touched.
            if (!canModify)
                return;

            // Skip saving if the target is online and exempt
            Player target = null;
            if (targetUuid != null) {
                target = Bukkit.getPlayer(targetUuid);
            }
            // An online, exempt target is skipped unless the admin has the override; unlike
            // checkModificationAllowed, no offline exemption is tested at this point.
            if (target != null && target.isOnline() && target.hasPermission("openinv.exempt.modify")
                    && !player.hasPermission("openinv.override.modify")) {
                return;
            }

            // The final GUI contents are stored as a pending snapshot for the target.
            saveOfflineSnapshots(player, event.getView().getTopInventory(), isEc, targetUuid, targetName, targetWorld);
        }
        // Closing any view drops both watch states, so a later click by this admin is no longer
        // routed to a live view.
        if (inventoryManager.isWatching(player))
            inventoryManager.removeWatching(player);
        if (enderChestManager.isWatching(player))
            enderChestManager.removeWatching(player);
    }

    /**
     * Turns an offline editing GUI back into plain arrays using the configured slot lists and
     * stores it as a snapshot of type "PENDING" or "PENDING_EC", tagged with the target's world
     * name. With no slots section the arrays stay empty.
     */
    private void saveOfflineSnapshots(Player player, Inventory topInv, boolean isEnderChest, UUID targetUuid,
            String targetName, String worldName) {
        String snapshotType = isEnderChest ? "PENDING_EC" : "PENDING";
        ItemStack[] inventory;
        ItemStack[] armor = new ItemStack[4];
        ItemStack offhand = null;

        if (isEnderChest) {
            inventory = new ItemStack[27];
            ConfigurationSection ecSlots = plugin.getConfig()
                    .getConfigurationSection("gui-settings.enderchest.slots");
            if (ecSlots != null) {
                List<Integer> mainSlots = ecSlots.getIntegerList("main");
                // Main items are taken in the order of the "main" list. A shorter list leaves the
                // tail null: with 20 entries, indices 20 to 26 stay empty. Entries past the
                // array's length are ignored.
                for (int i = 0; i < Math.min(mainSlots.size(), inventory.length); i++) {
                    inventory[i] = topInv.getItem(mainSlots.get(i));
                }
            }
        } else {
            inventory = new ItemStack[36];
            ConfigurationSection invSlots = plugin.getConfig()
                    .getConfigurationSection("gui-settings.inventory.slots");
            if (invSlots != null) {
                List<Integer> mainSlots = invSlots.getIntegerList("main");
                for (int i = 0; i < Math.min(mainSlots.size(), inventory.length); i++) {
                    inventory[i] = topInv.getItem(mainSlots.get(i));
                }
                List<Integer> armorSlots = invSlots.getIntegerList("armor");
                if (armorSlots.size() >= 4) {
                    // The config lists armour as helmet, chestplate, leggings, boots; the array is
                    // filled in reverse, so index 0 holds the boots and index 3 the helmet. Fewer
                    // than four listed slots leave all armour null.
                    armor[3] = getRealItem(topInv.getItem(armorSlots.get(0))); // Helmet
                    armor[2] = getRealItem(topInv.getItem(armorSlots.get(1))); // Chestplate
                    armor[1] = getRealItem(topInv.getItem(armorSlots.get(2))); // Leggings
                    armor[0] = getRealItem(topInv.getItem(armorSlots.get(3))); // Boots
                }
                // Armour and off-hand go through getRealItem, so a placeholder pane is saved as an
                // empty slot; the off-hand slot defaults to 49.
                int offhandSlot = invSlots.getInt("offhand", 49);
                offhand = getRealItem(topInv.getItem(offhandSlot));
            }
        }

        org.SELBEBEX.openInv.data.InventorySnapshot snapshot = new org.SELBEBEX.openInv.data.InventorySnapshot(
                targetUuid, targetName, inventory, armor, offhand, snapshotType, worldName);
        // The save is asynchronous; the confirmation messages are sent only when the debug option
        // is on, after the save completes.
        plugin.getDatabaseManager().saveInventorySnapshot(snapshot).thenRun(() -> {
            if (plugin.getConfig().getBoolean("debug", false)) {
                player.sendMessage(
                        ChatColor.GREEN + "Offline modifications saved for " + ChatColor.GREEN + targetName + ".");
                player.sendMessage(ChatColor.YELLOW + "Changes will be applied when they join.");
            }
        });
    }

    /**
     * Sync changes from GUI to target player's inventory
     */
    private void syncInventories(Player admin, Player target, Inventory gui) {
        // Either player may have logged out during the tick since the click, in which case nothing
        // is written.
        if (!admin.isOnline() || !target.isOnline())
            return;
        // Null when the GUI or the "gui-settings.inventory.slots" section is missing, which skips
        // the whole sync.
        InventoryWithSlots invWithSlots = getInventoryWithSlots(gui, "gui-settings.inventory.slots");
        if (invWithSlots == null)
            return;
        ConfigurationSection invConfig = invWithSlots.config;

        // Sync main inventory slots
        List<Integer> mainSlots = invConfig.getIntegerList("main");
        org.SELBEBEX.openInv.managers.ShulkerManager shulkerManager = plugin.getShulkerManager();

        // The i-th entry of the main list fills target index i, for at most 36 entries. Example:
        // if the list starts with 9, GUI slot 9 becomes the target's slot 0. Each item passes
        // through the shulker manager's restoreOriginal before it is written.
        for (int i = 0; i < Math.min(mainSlots.size(), 36); i++) {
            int guiSlot = mainSlots.get(i);
            ItemStack guiItem = gui.getItem(guiSlot);
            ItemStack cleanItem = shulkerManager.restoreOriginal(guiItem);
            target.getInventory().setItem(i, cleanItem);
        }

        // Sync armor slots
        List<Integer> armorSlots = invConfig.getIntegerList("armor");
        // Armour is read in the helmet, chestplate, leggings, boots order of the config list, with
        // placeholder panes turned into empty slots first; with fewer than four entries the
        // target's armour is left as it was.
        if (armorSlots.size() >= 4) {
            target.getInventory().setHelmet(
                    shulkerManager.restoreOriginal(getRealItem(gui.getItem(armorSlots.get(0)))));
            target.getInventory().setChestplate(
                    shulkerManager.restoreOriginal(getRealItem(gui.getItem(armorSlots.get(1)))));
            target.getInventory().setLeggings(
                    shulkerManager.restoreOriginal(getRealItem(gui.getItem(armorSlots.get(2)))));
            target.getInventory().setBoots(
                    shulkerManager.restoreOriginal(getRealItem(gui.getItem(armorSlots.get(3)))));
        }

        // Sync offhand
        int offhandSlot = invConfig.getInt("offhand", 49);
        // The off-hand is written on every sync, from the configured slot or 49 by default.
        target.getInventory().setItemInOffHand(shulkerManager.restoreOriginal(getRealItem(gui.getItem(offhandSlot))));
    }

    /**
     * Sync changes from GUI to target player's ender chest
     */
    private void syncEnderChest(Player admin, Player target, Inventory gui) {
        // As for the inventory copy, a logout during the tick cancels the sync.
        if (!admin.isOnline() || !target.isOnline())
            return;
        InventoryWithSlots invWithSlots = getInventoryWithSlots(gui, "gui-settings.enderchest.slots");
        if (invWithSlots == null)
            return;
        ConfigurationSection slotConfig = invWithSlots.config;

        // Sync the configured main slots into the 27 ender chest slots
        List<Integer> mainSlots = slotConfig.getIntegerList("main");
        // A fresh 27-slot array is built and written whole, so any ender chest slot without a
        // mapped GUI slot ends up empty.
        ItemStack[] newContents = new ItemStack[27];
        org.SELBEBEX.openInv.managers.ShulkerManager shulkerManager = plugin.getShulkerManager();

        for (int i = 0; i < Math.min(mainSlots.size(), newContents.length); i++) {
            int guiSlot = mainSlots.get(i);
            // GUI slot numbers outside the view's size are skipped and leave that ender chest slot
            // empty.
            if (guiSlot >= 0 && guiSlot < gui.getSize()) {
                ItemStack item = gui.getItem(guiSlot);
                newContents[i] = shulkerManager.restoreOriginal(item);
            }
        }

        target.getEnderChest().setContents(newContents);
    }

    /**
     * Pairs a GUI with its slot config section for the sync methods, which read only the section.
     */
    private static class InventoryWithSlots {
        Inventory inventory;
        ConfigurationSection config;

        InventoryWithSlots(Inventory inventory, ConfigurationSection config) {
            this.inventory = inventory;
            this.config = config;
        }
    }

    /**
     * The view the click was made in, which the admin may have closed or left within the tick.
     */
    private InventoryWithSlots getInventoryWithSlots(Inventory gui, String configPath) {
        // A null GUI or a missing config section both give null, which the callers treat as
        // nothing to sync.
        if (gui == null)
            return null;

        ConfigurationSection config = plugin.getConfig().getConfigurationSection(configPath);
        if (config == null)
            return null;

        return new InventoryWithSlots(gui, config);
    }

    /**
     * A placeholder is a gray pane whose display name starts with the gray colour code and "Empty
     * "; all four tests must hold, so a gray pane without item meta counts as a real item.
     */
    private boolean isPlaceholder(ItemStack item) {
        return item != null &&
                item.getType() == Material.GRAY_STAINED_GLASS_PANE &&
                item.hasItemMeta() &&
                item.getItemMeta().getDisplayName().startsWith("§7Empty ");
    }

    /**
     * Maps placeholders to null so empty target slots stay empty when written or saved.
     */
    private ItemStack getRealItem(ItemStack item) {
        return isPlaceholder(item) ? null : item;
    }

    /**
     * The target's inventory index that a slot of the inventory view stands for, by the slot
     * layout of the views: main slots by their position, armour 39 (helmet) to 36 (boots),
     * off-hand 40.
     */
    private int targetInventorySlot(int viewSlot) {
        // Without a slots section the view slot is returned unchanged.
        ConfigurationSection slots = plugin.getConfig().getConfigurationSection("gui-settings.inventory.slots");
        if (slots == null)
            return viewSlot;
        // The position in the main list is the inventory index: a view slot found at position 5
        // maps to index 5.
        int mainIndex = slots.getIntegerList("main").indexOf(viewSlot);
        if (mainIndex >= 0)
            return mainIndex;
        int armorIndex = slots.getIntegerList("armor").indexOf(viewSlot);
        // Armour positions count down from 39: with an armour list of 45, 46, 47, 48, view slot 46
        // (position 1) gives 38, the chestplate index.
        if (armorIndex >= 0)
            return 39 - armorIndex;
        // The configured off-hand slot (default 49) maps to 40; any slot in none of the lists is
        // returned unchanged.
        return viewSlot == slots.getInt("offhand", 49) ? 40 : viewSlot;
    }

    /**
     * Check if a player has permission to modify a target UUID's inventory or
     * ender chest contents.
     * 
     * @param admin      The admin performing the action.
     * @param targetUuid The UUID of the player being modified (can be null).
     * @param isEc       True if the GUI is an Ender Chest, false for a regular
     *                   Inventory.
     * @return true if allowed, false otherwise (error message will be sent to the
     *         player).
     */
    private boolean checkModificationAllowed(Player admin, java.util.UUID targetUuid, boolean isEc) {
        // The admin's own modify permission for this layout is checked first; every refusal
        // message here is throttled to one per 2000 ms.
        if (!hasModifyPermission(admin, isEc)) {
            sendThrottledMessage(admin,
                    ChatColor.RED + "You do not have permission to modify this " + ChatColor.RED
                            + (isEc ? "ender chest" : "inventory") + ".");
            return false;
        }

        // A null target UUID skips all exemption checks, so only the permission above applies.
        if (targetUuid != null) {
            Player target = Bukkit.getPlayer(targetUuid);
            // Online targets are judged by their live permissions; an offline target has two
            // tests, the offline-exempt flag kept for the admin's current edit and a stored
            // permission lookup.
            if (target != null && target.isOnline()) {
                // Online target exemption
                if (target.hasPermission("openinv.exempt.modify") &&
                        !admin.hasPermission("openinv.override.modify")) {
                    sendThrottledMessage(admin,
                            ChatColor.RED + "You do not have permission to modify this player's "
                                    + ChatColor.RED + (isEc ? "ender chest" : "inventory") + ".");
                    return false;
                }
            } else {
                // Offline target exemption
                if (plugin.getInventoryManager().isOfflineTargetExempt(admin) &&
                        !admin.hasPermission("openinv.override.modify")) {
                    // Both offline refusals send the same message and can be passed only with the
                    // override permission.
                    sendThrottledMessage(admin,
                            ChatColor.RED +
                                    "You do not have permission to modify this protected offline player.");
                    return false;
                }
                // Fallback offline check via LP or OfflinePlayer
                if (hasOfflinePermission(targetUuid, "openinv.exempt.modify") &&
                        !admin.hasPermission("openinv.override.modify")) {
                    sendThrottledMessage(admin,
                            ChatColor.RED +
                                    "You do not have permission to modify this protected offline player.");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Looks the permission up in LuckPerms when that plugin is enabled and holds the user in its
     * cache; otherwise, or if the lookup throws, the answer falls back to whether the player is an
     * operator.
     */
    private boolean hasOfflinePermission(java.util.UUID uuid, String permission) {
        if (Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) {
            try {
                net.luckperms.api.LuckPerms api = net.luckperms.api.LuckPermsProvider.get();
                net.luckperms.api.model.user.User user = api.getUserManager().getUser(uuid);
                if (user != null) {
                    // A user that LuckPerms has not loaded is null here, which also falls through
                    // to the operator fallback.
                    return user.getCachedData().getPermissionData().checkPermission(permission).asBoolean();
                }
            } catch (Exception ignored) {
            }
        }
        // Fallback to offline player op status
        return Bukkit.getOfflinePlayer(uuid).isOp();
    }

    /**
     * Turns a possibly null Player into a possibly null UUID; a null target therefore gets only
     * the permission check.
     */
    private boolean checkModificationAllowed(Player admin, Player target, boolean isEc) {
        return checkModificationAllowed(admin, target != null ? target.getUniqueId() : null, isEc);
    }

    /**
     * Send a message to the player without spamming (max 1 per 2 seconds)
     */
    private void sendThrottledMessage(Player player, String message) {
        long now = System.currentTimeMillis();
        Long last = lastMessageTimestamp.get(player.getUniqueId());
        // Sends only when more than 2000 ms have passed. Example: last message at t=10000, now
        // t=11500, 1500 is not over 2000 so it is dropped; at t=12001 it is sent and the time
        // stored.
        if (last == null || now - last > 2000) {
            player.sendMessage(message);
            lastMessageTimestamp.put(player.getUniqueId(), now);
        }
    }

    /**
     * Check if a player has permission to modify an inventory or ender chest
     * 
     * @param player      The admin performing the action
     * @param isEnderChest true to check ec modify permission, false for inv modify
     * @return true if allowed
     */
    private boolean hasModifyPermission(Player player, boolean isEnderChest) {
        // Admin permission implies all permissions
        if (player.hasPermission("openinv.admin")) {
            return true;
        }

        // Generic wildcard permission
        if (player.hasPermission("openinv.modify.*")) {
            return true;
        }

        // Generic modify permission
        if (!player.hasPermission("openinv.modify")) {
            // Without the base node the specific nodes do not help: a player holding only
            // "openinv.modify.ec" is refused.
            return false;
        }

        // Specific GUI permissions
        if (isEnderChest) {
            // With the base node, "openinv.modify.ec" unlocks ender chests only and
            // "openinv.modify.inv" unlocks inventories only.
            return player.hasPermission("openinv.modify.ec");
        } else {
            return player.hasPermission("openinv.modify.inv");
        }
    }

    /**
     * Runs at MONITOR priority and skips cancelled teleports, so it sees only teleports that go
     * ahead, and it reads the player's contents before the move takes place.
     */
    @EventHandler(priority = org.bukkit.event.EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerTeleport(org.bukkit.event.player.PlayerTeleportEvent event) {
        // A teleport with a missing source or destination world cannot be compared, so it is
        // ignored.
        if (event.getFrom().getWorld() == null || event.getTo() == null || event.getTo().getWorld() == null) return;
        // Only a change of world records anything. Two snapshots are made, "WORLD_CHANGE" and
        // "WORLD_CHANGE_EC", both tagged with the world being left.
        if (!event.getFrom().getWorld().equals(event.getTo().getWorld())) {
            Player player = event.getPlayer();
            // Save main inventory
            org.SELBEBEX.openInv.data.InventorySnapshot snapshot = new org.SELBEBEX.openInv.data.InventorySnapshot(
                    player.getUniqueId(),
                    player.getName(),
                    player.getInventory().getStorageContents(),
                    player.getInventory().getArmorContents(),
                    player.getInventory().getItemInOffHand(),
                    "WORLD_CHANGE",
                    event.getFrom().getWorld().getName());
            // After the main snapshot is saved, its type is pruned by passing the configured
            // max-snapshots (default 3) to deleteOldSnapshotsByType.
            plugin.getDatabaseManager().saveInventorySnapshot(snapshot).thenRun(() -> {
                org.SELBEBEX.openInv.database.SnapshotDatabaseHelper helper = new org.SELBEBEX.openInv.database.SnapshotDatabaseHelper(
                        plugin.getDatabaseManager().getConnection(), plugin);
                helper.deleteOldSnapshotsByType(player.getUniqueId(), "WORLD_CHANGE",
                        plugin.getConfigUtils().getConfig().getInt("auto-save-inventory.max-snapshots", 3));
            });

            // Save ender chest
            ItemStack[] ecContents = player.getEnderChest().getContents();
            // The ender chest is copied into a fixed 27-slot array: shorter contents leave
            // trailing nulls and longer contents are cut. The snapshot's armour is four nulls and
            // its off-hand is null.
            ItemStack[] ecStandard = new ItemStack[27];
            for (int i = 0; i < Math.min(ecContents.length, ecStandard.length); i++) {
                ecStandard[i] = ecContents[i];
            }
            org.SELBEBEX.openInv.data.InventorySnapshot ecSnapshot = new org.SELBEBEX.openInv.data.InventorySnapshot(
                    player.getUniqueId(),
                    player.getName(),
                    ecStandard,
                    new ItemStack[4],
                    null,
                    "WORLD_CHANGE_EC",
                    event.getFrom().getWorld().getName());
            // The ender chest snapshot gets its own save and its own pruning under the same
            // max-snapshots setting.
            plugin.getDatabaseManager().saveInventorySnapshot(ecSnapshot).thenRun(() -> {
                org.SELBEBEX.openInv.database.SnapshotDatabaseHelper helper = new org.SELBEBEX.openInv.database.SnapshotDatabaseHelper(
                        plugin.getDatabaseManager().getConnection(), plugin);
                helper.deleteOldSnapshotsByType(player.getUniqueId(), "WORLD_CHANGE_EC",
                        plugin.getConfigUtils().getConfig().getInt("auto-save-inventory.max-snapshots", 3));
            });
        }
    }

}
