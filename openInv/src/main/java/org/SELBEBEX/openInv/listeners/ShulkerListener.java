package org.SELBEBEX.openInv.listeners;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.managers.ShulkerManager;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;

/**
 * Listens for block placement events and cancels the shulker editing session
 * of an admin whose edited shulker conflicts with the placed item.
 */
public class ShulkerListener implements Listener {

    private final OpenInv plugin;

    public ShulkerListener(OpenInv plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        Player placer = event.getPlayer();
        ShulkerManager shulkerManager = plugin.getShulkerManager();
        // The manager decides whether the item being placed matches a shulker an admin is editing,
        // by placer UUID and item.
        Player conflictingAdmin = shulkerManager.getConflictingEditor(
                placer.getUniqueId(), event.getItemInHand());

        // Cancel the conflicting editing session. The placement itself is
        // allowed to proceed.
        if (conflictingAdmin != null) {
            // Ending the admin's session before the shulker becomes a block keeps later edits from
            // acting on an item that has left the inventory.
            shulkerManager.cancelEditing(conflictingAdmin);
        }
    }
}
