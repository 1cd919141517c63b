package org.SELBEBEX.openInv.listeners;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.data.InventorySnapshot;
import org.SELBEBEX.openInv.managers.EnderChestManager;
import org.SELBEBEX.openInv.managers.InventoryManager;
import org.SELBEBEX.openInv.utils.ConfigUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class InventoryListener implements Listener {
    private final OpenInv plugin;
    private final InventoryManager inventoryManager;
    private final EnderChestManager enderChestManager;
    private final ConfigUtils configUtils;
    private final Map<UUID, Long> clearConfirmations = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastMessageTimestamp = new ConcurrentHashMap<>();
    
    public InventoryListener(OpenInv plugin) {
        this.plugin = plugin;
        this.inventoryManager = plugin.getInventoryManager();
        this.enderChestManager = plugin.getEnderChestManager();
        this.configUtils = plugin.getConfigUtils();
    }
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        
        // Check Shulker GUI interaction FIRST
        if (event.getView().getTitle().equals(plugin.getShulkerManager().getExpectedGuiTitle())) {
            // Slots 27-35 (Control Panel) skip the permission checks
            if (event.getRawSlot() < 27 || event.getRawSlot() > 35) {
                // Check permissions for all other slots
                org.SELBEBEX.openInv.managers.ShulkerManager.ShulkerEditContext ctx = plugin.getShulkerManager().getContext(player);
                boolean isEc = (ctx != null) && ctx.isEnderChest;
                
                Player targetPlayer = null;
                if (ctx != null && ctx.targetUuid != null) {
                    targetPlayer = org.bukkit.Bukkit.getPlayer(ctx.targetUuid);
                }
                
                // When the shulker target is offline or there is no context, targetPlayer is null.
                // Then only the admin's own modify permission is checked.
                if (!checkModificationAllowed(player, targetPlayer, isEc)) {
                     event.setCancelled(true);
                     return;
                }

                // Also check strict exemption
                if (ctx != null && ctx.targetUuid != null) {
                    Player targetPlayer2 = org.bukkit.Bukkit.getPlayer(ctx.targetUuid);
                    if (targetPlayer2 != null && targetPlayer2.isOnline()) {
                        if (targetPlayer2.hasPermission("openinv.exempt.modify") && !player.hasPermission("openinv.override.modify")) {
                            event.setCancelled(true);
                            player.sendMessage(ChatColor.RED + "You do not have permission to modify this player's shulker box.");
                            return;
                        }
                    }
                }
            }
            
            // Handle Control Panel Clicks
            if (event.getRawSlot() >= 27 && event.getRawSlot() < 36) {
                event.setCancelled(true);
                
                if (event.getRawSlot() == 30) { // Back Button
                     org.SELBEBEX.openInv.managers.ShulkerManager.ShulkerEditContext ctxReopen = plugin.getShulkerManager().getContext(player);
                     // Close first to unlock menu
                     player.closeInventory();
                     
                     if (ctxReopen != null && ctxReopen.targetUuid != null) {
                        org.bukkit.OfflinePlayer targetOp = org.bukkit.Bukkit.getOfflinePlayer(ctxReopen.targetUuid);
                        String tName = targetOp.getName(); 
                        if (tName != null) {
                            // Schedule reopen two ticks later
                            org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> {
                                boolean isOnline = targetOp.isOnline();
                                boolean isEc = ctxReopen.isEnderChest;
                                
                                if (isEc) {
                                    if (isOnline) player.performCommand("openinv echeck " + tName);
                                    else player.performCommand("openinv offlineec " + tName);
                                } else {
                                    if (isOnline) player.performCommand("openinv check " + tName);
                                    else player.performCommand("openinv offlineinv " + tName);
                                }
                            }, 2L);
                        }
                     }
                } else if (event.getRawSlot() == 32) { // Close Button
                    player.closeInventory();
                }
            }
            // Every shulker GUI click ends here, so none of the watch or freeze handling below
            // applies.
            return;
        }
        
        // Frozen takes precedence. Any click by a frozen player is cancelled whatever else they
        // are watching.
        if (inventoryManager.isFrozen(player)) {
            event.setCancelled(true);
        } else if (inventoryManager.isWatching(player)) {
            // Check if clicking on a shulker box
            if (event.getAction().name().contains("RIGHT") || event.getClick().isRightClick()) {
                ItemStack clicked = event.getCurrentItem();
                if (plugin.getShulkerManager().isShulkerBox(clicked)) {
                    event.setCancelled(true);
                    Player target = inventoryManager.getWatchedPlayer(player);
                    UUID targetUuid = (target != null) ? target.getUniqueId() : null;
                    
                    if (target != null) {
                        plugin.getShulkerManager().openShulker(player, clicked, event.getSlot(), false, targetUuid);
                    } else {
                        plugin.getShulkerManager().openShulker(player, clicked, event.getSlot(), false, null);
                    }
                    return;
                }
            }
            handleInventoryClick(event, player);
        } else if (enderChestManager.isWatching(player)) {
            if (event.getAction().name().contains("RIGHT") || event.getClick().isRightClick()) {
                ItemStack clicked = event.getCurrentItem();
                if (plugin.getShulkerManager().isShulkerBox(clicked)) {
                    event.setCancelled(true);
                    Player target = enderChestManager.getTarget(player);
                    UUID targetUuid = (target != null) ? target.getUniqueId() : null;
                    
                    if (target != null) {
                        plugin.getShulkerManager().openShulker(player, clicked, event.getSlot(), true, targetUuid);
                    } else {
                        plugin.getShulkerManager().openShulker(player, clicked, event.getSlot(), true, null);
                    }
                    return;
                }
            }
            handleEnderChestClick(event, player);
        } else if (inventoryManager.isEditingOffline(player)) {
             handleInventoryClick(event, player);
        }
    }
    
    private void handleInventoryClick(InventoryClickEvent event, Player admin) {
        ItemStack clicked = event.getCurrentItem();
        // Black panes are GUI filler and can never be moved.
        if (clicked != null && clicked.getType() == Material.BLACK_STAINED_GLASS_PANE) {
            event.setCancelled(true);
            return;
        }
        
        // Check for Offline Editing FIRST
        if (inventoryManager.isEditingOffline(admin)) {
             boolean isEc = event.getView().getTitle().startsWith("Offline EC:");
             if (!hasModifyPermission(admin, isEc)) {
                  event.setCancelled(true);
                  return;
             }
             // Allowed to swap
             ItemStack currentItem = event.getCurrentItem();

             if (plugin.getShulkerManager().isShulkerBox(currentItem)) {
                if (event.getAction().name().contains("RIGHT") || event.getClick().isRightClick()) {
                    event.setCancelled(true);
                    java.util.UUID targetUuid = inventoryManager.getOfflineEditorTarget(admin);
                    plugin.getShulkerManager().openShulker(admin, currentItem, event.getSlot(), isEc, targetUuid);
                    return;
                }
             }

             // Protect Blockers (Red Panes with "§c " name)
             if (currentItem != null && currentItem.getType() == Material.RED_STAINED_GLASS_PANE) {
                 // Only red panes named exactly "§c " count as blockers. Other red panes can still
                 // be moved.
                 if (currentItem.hasItemMeta() && "§c ".equals(currentItem.getItemMeta().getDisplayName())) {
                     event.setCancelled(true);
                     return;
                 }
             }
             return;
        }

        Player target = inventoryManager.getWatchedPlayer(admin);
        // If the target left, the click is cancelled and the view closed so edits are not made
        // against a stale player.
        if (target == null || !target.isOnline()) {
            event.setCancelled(true);
            admin.closeInventory();
            return;
        }
        
        // Button slots come from config, with defaults 51, 52 and 53, and are compared against raw
        // slots in the top GUI.
        int ecSlot = configUtils.getInt("gui-settings.inventory.buttons.enderchest", 51);
        int clearSlot = configUtils.getInt("gui-settings.inventory.buttons.clear", 52);
        int closeSlot = configUtils.getInt("gui-settings.inventory.buttons.close", 53);
        
        if (event.getRawSlot() == ecSlot) {
            event.setCancelled(true);
            admin.performCommand("openinv echeck " + target.getName());
            return;
        }
        
        if (event.getRawSlot() == clearSlot) {
            event.setCancelled(true);
            if (!hasModifyPermission(admin, false)) { // false for inventory
                admin.sendMessage(ChatColor.RED + "You do not have permission to modify this inventory.");
                return;
            }

            // Double-click confirmation logic
            long now = System.currentTimeMillis();
            
            // A second click within 5000 ms of the first confirms the clear. Anything later is
            // treated as a fresh first click and re-arms the timer.
            if (clearConfirmations.containsKey(admin.getUniqueId()) && 
                (now - clearConfirmations.get(admin.getUniqueId()) < 5000)) {
                
                // Confirmed
                clearConfirmations.remove(admin.getUniqueId());
                handleClearInventory(admin, target);
                
                // Reset button
                ItemStack clearBtn = admin.getOpenInventory().getTopInventory().getItem(clearSlot);
                if (clearBtn != null) {
                    ItemMeta meta = clearBtn.getItemMeta();
                    if (meta != null) {
                        meta.setDisplayName(ChatColor.RED + "Clear Inventory");
                        clearBtn.setItemMeta(meta);
                        clearBtn.setType(Material.LAVA_BUCKET);
                    }
                }
            } else {
                // First click
                clearConfirmations.put(admin.getUniqueId(), now);
                
                // Update button
                ItemStack clearBtn = event.getCurrentItem();
                if (clearBtn != null) {
                    ItemMeta meta = clearBtn.getItemMeta();
                    if (meta != null) {
                        meta.setDisplayName(ChatColor.GOLD + "" + ChatColor.BOLD + "CLICK AGAIN TO CONFIRM CLEAR");
                        ArrayList<String> lore = new ArrayList<>();
                        lore.add(ChatColor.YELLOW + "Action is permanent!");
                        meta.setLore(lore);
                        clearBtn.setItemMeta(meta);
                        clearBtn.setType(Material.ORANGE_STAINED_GLASS_PANE); // Different color for warning
                    }
                }
                
                admin.sendMessage(ChatColor.YELLOW + "Please click the clear button again within 5 seconds to confirm.");
                
                // Reset after 5 seconds
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    // Only clears the pending confirmation if the stored timestamp still equals
                    // this click's. A newer first click, or one already confirmed and removed, is
                    // left untouched.
                    if (clearConfirmations.containsKey(admin.getUniqueId()) && 
                        clearConfirmations.get(admin.getUniqueId()) == now) {
                        
                        clearConfirmations.remove(admin.getUniqueId());
                        
                        // Reset button visual if still open
                        if (admin.getOpenInventory().getTopInventory().equals(event.getInventory())) {
                            ItemStack btn = event.getInventory().getItem(clearSlot);
                            if (btn != null) {
                                ItemMeta m = btn.getItemMeta();
                                if (m != null) {
                                    m.setDisplayName(ChatColor.RED + "Clear Inventory");
                                    m.setLore(null);
                                    btn.setItemMeta(m);
                                    btn.setType(Material.LAVA_BUCKET);
                                }
                            }
                        }
                    }
                }, 100L); // 5 seconds
            }
            return;
        }
        
        if (event.getRawSlot() == closeSlot) {
            event.setCancelled(true);
            admin.closeInventory();
            return;
        }
        
        // Permission is checked only after the button slots, so a player without modify rights can
        // still use the ender chest and close buttons.
        if (!checkModificationAllowed(admin, target, false)) {
            event.setCancelled(true);
            return;
        }

        // The last action is refreshed only for clicks that are allowed to change the target.
        inventoryManager.updateLastAction(admin);
        
        // The one-tick delay lets the click finish in the GUI before it is read. Syncing in the
        // same tick would copy the GUI as it was before the click.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            syncInventories(admin, target);
        }, 1L);
    }
    
    private void handleEnderChestClick(InventoryClickEvent event, Player admin) {
        Player target = enderChestManager.getWatchedPlayer(admin);
        if (target == null || !target.isOnline()) {
            event.setCancelled(true);
            admin.closeInventory();
            return;
        }
        
        // The ender chest close slot defaults to 31.
        int closeSlot = configUtils.getInt("gui-settings.enderchest.buttons.close", 31);
        
        if (event.getRawSlot() == closeSlot) {
            event.setCancelled(true);
            admin.closeInventory();
            return;
        }
        
        if (!checkModificationAllowed(admin, target, true)) {
            event.setCancelled(true);
            return;
        }
        
        enderChestManager.updateLastAction(admin);
        
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            syncEnderChest(admin, target);
        }, 1L);
    }
    
    private void handleClearInventory(Player admin, Player target) {
        target.getInventory().clear();
        // The armor is cleared with a four-slot array of nulls. The offhand is cleared separately.
        target.getInventory().setArmorContents(new ItemStack[4]);
        target.getInventory().setItemInOffHand(null);
        admin.sendMessage(ChatColor.GREEN + "Successfully cleared " + ChatColor.AQUA + 
                        target.getName() + ChatColor.GREEN + "'s inventory!");
    }
    
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        
        // Check Shulker GUI drag FIRST
        if (event.getView().getTitle().equals(plugin.getShulkerManager().getExpectedGuiTitle())) {
             // Check slots
             for (int slot : event.getRawSlots()) {
                 // Block 27-35
                 if (slot >= 27 && slot < 36) {
                     event.setCancelled(true); // Don't drag onto controls
                     return;
                 }
             }
             // Check overall permissions
             org.SELBEBEX.openInv.managers.ShulkerManager.ShulkerEditContext ctx = plugin.getShulkerManager().getContext(player);
             boolean isEc = (ctx != null) && ctx.isEnderChest;
             
             Player targetPlayer = null;
             if (ctx != null && ctx.targetUuid != null) {
                 targetPlayer = org.bukkit.Bukkit.getPlayer(ctx.targetUuid);
             }
             
             if (!checkModificationAllowed(player, targetPlayer, isEc)) {
                 event.setCancelled(true);
                 return;
             }
             // A permitted drag in the shulker GUI is left to proceed. Its contents are saved when
             // the GUI closes.
             return;
        }
        
        if (inventoryManager.isFrozen(player)) {
            event.setCancelled(true);
        } else if (inventoryManager.isWatching(player)) {
            Player target = inventoryManager.getWatchedPlayer(player);
            
            if (!checkModificationAllowed(player, target, false)) {
                event.setCancelled(true);
                return;
            }

            inventoryManager.updateLastAction(player);
            if (target != null && target.isOnline()) {
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    syncInventories(player, target);
                }, 1L);
            }
        } else if (enderChestManager.isWatching(player)) {
            // The ender chest drag path checks permission and exemption inline instead of through
            // the throttled helper, so its exemption message is not throttled.
            if (!hasModifyPermission(player, true)) {
                 event.setCancelled(true);
                 return;
            }
            Player target = enderChestManager.getWatchedPlayer(player);
            if (target != null && target.isOnline()) {
                if (target.hasPermission("openinv.exempt.modify") && !player.hasPermission("openinv.override.modify")) {
                     event.setCancelled(true);
                     player.sendMessage(ChatColor.RED + "You do not have permission to modify this player's ender chest.");
                     return;
                }
            }

            enderChestManager.updateLastAction(player);
            if (target != null && target.isOnline()) {
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    syncEnderChest(player, target);
                }, 1L);
            }
        } else if (inventoryManager.isEditingOffline(player)) {
             if (!hasModifyPermission(player, event.getView().getTitle().startsWith("Offline EC:"))) {
                  event.setCancelled(true);
                  return;
             }
        }
    }
    
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        
        Player player = (Player) event.getPlayer();
        // The shulker GUI saves its contents on close and skips all watcher and offline handling.
        if (event.getView().getTitle().equals(plugin.getShulkerManager().getExpectedGuiTitle())) {
            plugin.getShulkerManager().saveShulker(player, event.getInventory());
            return;
        }
        
        // Offline edits without permission, or on an exempt online target, leave all state untouched
        if (inventoryManager.isEditingOffline(player)) {
            if (!hasModifyPermission(player, event.getView().getTitle().startsWith("Offline EC:"))) {
                 return;
            }

            UUID targetUuid = inventoryManager.getOfflineEditorTarget(player);
            Player target = null;
            if (targetUuid != null) {
                target = Bukkit.getPlayer(targetUuid);
            }
            
            if (target != null && target.isOnline() && target.hasPermission("openinv.exempt.modify")
                    && !player.hasPermission("openinv.override.modify")) {
                return;
            }
        }

        // The watcher entries are removed before the offline save. The two only interact through
        // isEditingOffline, which this does not change.
        if (inventoryManager.isWatching(player)) {
            inventoryManager.removeWatching(player);
        }
        if (enderChestManager.isWatching(player)) {
            enderChestManager.removeWatching(player);
        }

        
        // Handle Offline Editing Save
        if (inventoryManager.isEditingOffline(player)) {
            UUID targetUuid = inventoryManager.getOfflineEditorTarget(player);
            String targetName = inventoryManager.getOfflineEditorTargetName(player);

            // Identify what we are saving
            Inventory topInv = event.getInventory();
            String title = event.getView().getTitle();
            boolean isEnderChest = title.startsWith("Offline EC:");
            
            // The snapshot is tagged by kind so ender chest and inventory edits are saved as
            // separate pending types.
            String snapshotType = isEnderChest ? "PENDING_EC" : "PENDING";
            
            ItemStack[] inventory;
            ItemStack[] armor = new ItemStack[4];
            ItemStack offhand = null;
            
            if (isEnderChest) {
                // EC 27 slots
                inventory = new ItemStack[27];
                for (int i = 0; i < 27; i++) {
                    inventory[i] = topInv.getItem(i);
                }
            } else {
                // Standard Inventory
                // Slots 0-35 are main inventory grid.
                inventory = new ItemStack[36];
                
                // Slots past the GUI size stay null, so a GUI smaller than 36 saves empty main
                // slots.
                for (int i = 0; i < 36; i++) {
                    if (i < topInv.getSize()) {
                        inventory[i] = topInv.getItem(i);
                    }
                }
                
                // Extract Armor (from GUI slots 45-48)
                // Helmet (45), Chest (46), Legs (47), Boots (48)
                // Stored as [Boots, Legs, Chest, Helmet] at index [0,1,2,3]
                armor[3] = topInv.getItem(45); // Helmet
                armor[2] = topInv.getItem(46); // Chest
                armor[1] = topInv.getItem(47); // Legs
                armor[0] = topInv.getItem(48); // Boots
                
                // Extract Offhand (GUI slot 53)
                offhand = topInv.getItem(53);
            }
            
            InventorySnapshot snapshot = new InventorySnapshot(targetUuid, targetName, inventory, armor, offhand, snapshotType);
            
            // The confirmation messages run only after the save completes, and only when debug is
            // on. The editor state is removed right away, without waiting for the save.
            plugin.getDatabaseManager().saveInventorySnapshot(snapshot).thenRun(() -> {
                if (plugin.getConfig().getBoolean("debug", false)) { // Using debug flag to decide if we show these messages
                    player.sendMessage(ChatColor.GREEN + "Offline modifications saved for " + targetName + ".");
                    player.sendMessage(ChatColor.YELLOW + "Changes will be applied when they join.");
                }
            });
            
            inventoryManager.removeEditingOffline(player);
        }
    }
    
    private static class InventoryWithSlots {
        Inventory inventory;
        ConfigurationSection config;
        
        InventoryWithSlots(Inventory inventory, ConfigurationSection config) {
            this.inventory = inventory;
            this.config = config;
        }
    }
    
    private InventoryWithSlots getInventoryWithSlots(Player admin, String configPath) {
        org.bukkit.inventory.InventoryView view = admin.getOpenInventory();
        if (view == null) return null;
        
        org.bukkit.inventory.Inventory gui = view.getTopInventory();
        if (gui == null) return null;
        
        org.bukkit.configuration.ConfigurationSection config = plugin.getConfig().getConfigurationSection(configPath);
        if (config == null) return null;
        
        return new InventoryWithSlots(gui, config);
    }
    
    private void syncInventories(Player admin, Player target) {
        if (!admin.isOnline() || !target.isOnline()) return;
        
        InventoryWithSlots invWithSlots = getInventoryWithSlots(admin, "gui-settings.inventory.slots");
        if (invWithSlots == null) return;
        
        org.bukkit.inventory.Inventory adminInv = invWithSlots.inventory;
        org.bukkit.configuration.ConfigurationSection invConfig = invWithSlots.config;
        
        // Sync main inventory (slots 0-35)
        java.util.List<Integer> mainSlots = invConfig.getIntegerList("main");
        org.SELBEBEX.openInv.managers.ShulkerManager shulkerManager = plugin.getShulkerManager();
        
        // GUI slot i in the "main" list maps to target inventory index i. At most 36 entries are
        // used, and extra list entries are ignored.
        for (int i = 0; i < Math.min(mainSlots.size(), 36); i++) {
            org.bukkit.inventory.ItemStack guiItem = adminInv.getItem(mainSlots.get(i));
            // Restore original item from the GUI copy
            org.bukkit.inventory.ItemStack cleanItem = shulkerManager.restoreOriginal(guiItem);
            target.getInventory().setItem(i, cleanItem);
        }
        
        // Sync armor slots
        java.util.List<Integer> armorSlots = invConfig.getIntegerList("armor");
        // Armor is synced only if at least four slots are configured, in the order helmet, chest,
        // legs, boots.
        if (armorSlots.size() >= 4) {
            target.getInventory().setHelmet(shulkerManager.restoreOriginal(adminInv.getItem(armorSlots.get(0))));
            target.getInventory().setChestplate(shulkerManager.restoreOriginal(adminInv.getItem(armorSlots.get(1))));
            target.getInventory().setLeggings(shulkerManager.restoreOriginal(adminInv.getItem(armorSlots.get(2))));
            target.getInventory().setBoots(shulkerManager.restoreOriginal(adminInv.getItem(armorSlots.get(3))));
        }
        
        // Sync offhand slot
        int offhandSlot = invConfig.getInt("offhand", 53);
        target.getInventory().setItemInOffHand(shulkerManager.restoreOriginal(adminInv.getItem(offhandSlot)));
    }
    
    private void syncEnderChest(Player admin, Player target) {
        if (!admin.isOnline() || !target.isOnline()) return;
        
        InventoryWithSlots invWithSlots = getInventoryWithSlots(admin, "gui-settings.enderchest.slots");
        if (invWithSlots == null) return;
        
        org.bukkit.inventory.Inventory adminInv = invWithSlots.inventory;
        org.bukkit.configuration.ConfigurationSection invConfig = invWithSlots.config;
        
        // Get expected slot list
        java.util.List<Integer> mainSlots = invConfig.getIntegerList("main");
        // Slots that are missing or out of range stay null, so setContents empties those ender
        // chest slots.
        org.bukkit.inventory.ItemStack[] newContents = new org.bukkit.inventory.ItemStack[27];
        org.SELBEBEX.openInv.managers.ShulkerManager shulkerManager = plugin.getShulkerManager();
        
        for (int i = 0; i < Math.min(mainSlots.size(), 27); i++) {
            int slot = mainSlots.get(i);
            // Configured slots outside the GUI are skipped rather than read.
            if (slot >= 0 && slot < adminInv.getSize()) {
                 org.bukkit.inventory.ItemStack item = adminInv.getItem(slot);
                 // Restore original item from the GUI copy
                 newContents[i] = shulkerManager.restoreOriginal(item);
            }
        }
        
        target.getEnderChest().setContents(newContents);
    }

    private boolean checkModificationAllowed(Player admin, Player target, boolean isEc) {
        if (!hasModifyPermission(admin, isEc)) {
            sendThrottledMessage(admin, ChatColor.RED + "You do not have modified permission to " + (isEc ? "ender chest" : "inventory") + ".");
            return false;
        }
        // An exempt target blocks editing unless the admin holds the override permission. A null
        // target is never exempt.
        if (target != null && target.hasPermission("openinv.exempt.modify") && !admin.hasPermission("openinv.override.modify")) {
            sendThrottledMessage(admin, ChatColor.RED + "You do not have permission to modify this player's " + (isEc ? "ender chest" : "inventory") + ".");
            return false;
        }
        return true;
    }

    private void sendThrottledMessage(Player player, String message) {
        long now = System.currentTimeMillis();
        Long last = lastMessageTimestamp.get(player.getUniqueId());
        // Sends at most one denial message every two seconds per player, so repeated cancelled
        // clicks do not spam chat.
        if (last == null || (now - last) > 2000) {
            player.sendMessage(message);
            lastMessageTimestamp.put(player.getUniqueId(), now);
        }
    }

    private boolean hasModifyPermission(Player player, boolean isEnderChest) {
        // openinv.admin grants everything. Otherwise openinv.modify is required, plus either the
        // type-specific node or openinv.modify.*.
        if (player.hasPermission("openinv.admin")) return true;
        if (!player.hasPermission("openinv.modify")) return false;
        
        // Specific checks
        if (isEnderChest) {
            return player.hasPermission("openinv.modify.ec") || player.hasPermission("openinv.modify.*");
        } else {
            return player.hasPermission("openinv.modify.inv") || player.hasPermission("openinv.modify.*");
        }
    }
}
