/*
 * Routes inventory clicks for the snapshot and preview menus, recognised by their inventory holder
 * type, to the matching static handler. Every click in such a view is cancelled first, so no item
 * can be taken. Clicks outside the window or in the player's own inventory stop there.
 */
package org.SELBEBEX.openInv.listeners;

import org.SELBEBEX.openInv.gui.PreviewGUI;
import org.SELBEBEX.openInv.gui.SnapshotGUI;

/**
 * Global listener for GUI interactions.
 * Handles clicks for:
 * - SnapshotGUI (Stash/Snapshots)
 * - PreviewGUI
 */
public class SnapshotGUIListener implements org.bukkit.event.Listener {

    @org.bukkit.event.EventHandler
    public void onInventoryClick(org.bukkit.event.inventory.InventoryClickEvent event) {
        org.bukkit.inventory.InventoryHolder holder = event.getInventory().getHolder();

        if (holder instanceof SnapshotGUI.SnapshotHolder) {
            // ALWAYS cancel to prevent item stealing
            event.setCancelled(true);
            
            // Ignore clicks outside the GUI or in the player's own inventory part
            if (event.getClickedInventory() == null || event.getClickedInventory() == event.getWhoClicked().getInventory()) {
                return;
            }

            // The view title and the slot index within the clicked inventory are passed on. Only
            // the snapshot handler also receives the click type.
            String title = event.getView().getTitle();
            SnapshotGUI.handleClick((org.bukkit.entity.Player) event.getWhoClicked(), event.getSlot(), title,
                    event.getClick());
        } else if (holder instanceof PreviewGUI.PreviewHolder) {
            event.setCancelled(true);
            
            if (event.getClickedInventory() == null || event.getClickedInventory() == event.getWhoClicked().getInventory()) {
                return;
            }
            
            String title = event.getView().getTitle();
            PreviewGUI.handleClick((org.bukkit.entity.Player) event.getWhoClicked(), event.getSlot(), title);
        }
    }
}
