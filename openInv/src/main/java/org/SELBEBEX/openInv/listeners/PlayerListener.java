/*
 * Handles player lifecycle events. On join, the player is frozen and their stored snapshots are
 * fetched from the database off the main thread. On the main thread, the first PENDING inventory
 * row and the first PENDING_EC ender chest row matching the current world are applied, every
 * matched pending row is deleted, and the player is unfrozen. A world change repeats the pending
 * lookup but requires an exact world match. When enabled in config, join and quit also record
 * inventory and ender chest snapshots, which are pruned per type. While a player is frozen,
 * dropping, picking up, breaking and placing are cancelled.
 */
package org.SELBEBEX.openInv.listeners;

import java.util.ArrayList;
import java.util.List;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.data.InventorySnapshot;
import org.SELBEBEX.openInv.database.SnapshotDatabaseHelper;
import org.SELBEBEX.openInv.gui.EnderChestGUI;
import org.SELBEBEX.openInv.gui.InventoryGUI;
import org.SELBEBEX.openInv.managers.EnderChestManager;
import org.SELBEBEX.openInv.managers.InventoryManager;
import org.SELBEBEX.openInv.utils.MessageUtils;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Handlers for these events run on the main server thread. Work that leaves it, such as database
 * futures and async tasks, must come back through runTask before it touches the player.
 */
public class PlayerListener implements Listener {
    private final OpenInv plugin;
    /**
     * Read once in the constructor, so the plugin must create its managers before it builds this
     * listener.
     */
    private final InventoryManager inventoryManager;
    private final EnderChestManager enderChestManager;

    public PlayerListener(OpenInv plugin) {
        this.plugin = plugin;
        this.inventoryManager = plugin.getInventoryManager();
        this.enderChestManager = plugin.getEnderChestManager();
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player rejoined = event.getPlayer();
        // The player is frozen before the lookup starts so they cannot move items while pending
        // contents load. The finally block in the main-thread task below is the only place this
        // join freeze is lifted.
        inventoryManager.freezePlayer(rejoined, true);

        // Async fetch from DB
        plugin.getDatabaseManager().getPlayerSnapshots(rejoined.getUniqueId()).thenAccept(snapshots -> {
            InventorySnapshot pendingInv = null;
            InventorySnapshot pendingEc = null;
            // Holds the id of every matched pending row, including rows that are matched but not
            // applied, so all of them are deleted together.
            List<Integer> idsToDelete = new ArrayList<>();

            // A null result counts as no rows. Nothing is applied, but the main-thread task still
            // runs and unfreezes the player.
            if (snapshots != null) {
                // World filter example: for a player in world_nether, rows tagged world_nether,
                // rows tagged world (any case) and rows with no world are used. A row tagged
                // world_the_end is skipped.
                String currentWorld = rejoined.getWorld().getName();
                for (InventorySnapshot snap : snapshots) {
                    String snapWorld = snap.getWorldName();
                    // Snapshots without a world, or for "world", are treated as global
                    if (snapWorld != null && !snapWorld.equalsIgnoreCase(currentWorld)
                            && !snapWorld.equalsIgnoreCase("world")) {
                        continue; // Belongs to another world
                    }

                    // If several rows match, only the first in the list's order is applied.
                    // Example: PENDING rows 7 and 9, in that order, means row 7's contents are
                    // applied and ids 7 and 9 are both deleted.
                    if ("PENDING".equals(snap.getSnapshotType())) {
                        if (pendingInv == null)
                            pendingInv = snap; // Apply the first one found, but delete all
                        idsToDelete.add(snap.getId());
                    }
                    // This is a separate if rather than an else-if. A row has a single type, so it
                    // still enters at most one branch and its id is added only once.
                    if ("PENDING_EC".equals(snap.getSnapshotType())) {
                        if (pendingEc == null)
                            pendingEc = snap;
                        idsToDelete.add(snap.getId());
                    }
                }
            }

            // Copied into effectively final locals so the main-thread lambda can capture them.
            final InventorySnapshot finalInv = pendingInv;
            final InventorySnapshot finalEc = pendingEc;

            // Switch to main thread to apply items and delete
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // All inventory changes happen here on the main thread, because the future's
                // callback may run on another thread.
                try {
                    // A player who left meanwhile keeps the pending rows for the next join.
                    if (!rejoined.isOnline())
                        return;
                    // Check configurable notification settings
                    boolean notifyInventory = plugin.getConfig().getBoolean("notify.offline-update.inventory", true);
                    boolean notifyEnderChest = plugin.getConfig().getBoolean("notify.offline-update.enderchest", true);
                    
                    // Legacy compatibility: support notify.offline-update: true/false
                    if (plugin.getConfig().contains("notify.offline-update") && 
                        !plugin.getConfig().isConfigurationSection("notify.offline-update")) {
                        // Legacy form: when notify.offline-update holds a plain value instead of a
                        // section, that one boolean overrides both per-type settings.
                        boolean legacy = plugin.getConfig().getBoolean("notify.offline-update", true);
                        notifyInventory = legacy;
                        notifyEnderChest = legacy;
                    }
                    // Apply items
                    if (finalInv != null) {
                        // Storage, armor and offhand are replaced as whole sets. Whatever the
                        // player held before is overwritten, not merged.
                        rejoined.getInventory().setStorageContents(finalInv.getInventory());
                        rejoined.getInventory().setArmorContents(finalInv.getArmor());
                        rejoined.getInventory().setItemInOffHand(finalInv.getOffhand());
                        if (notifyInventory) {
                            MessageUtils.sendConfigMessage(rejoined, "event.offline-inventory-update",
                                    "&eYour inventory was updated by an admin while you were offline.");
                        }
                    }
                    if (finalEc != null) {
                        // Only the snapshot's main item array goes into the ender chest. The armor
                        // and offhand fields of a PENDING_EC row are not used.
                        rejoined.getEnderChest().setContents(finalEc.getInventory());
                        if (notifyEnderChest) {
                            MessageUtils.sendConfigMessage(rejoined, "event.offline-enderchest-update",
                                    "&eYour ender chest was updated by an admin while you were offline.");
                        }
                    }

                    // Delete applied pending snapshots from DB
                    if (!idsToDelete.isEmpty()) {
                        // Rows are deleted only after applying finished without an exception. If
                        // applying throws, this loop is skipped and the rows remain for the next
                        // join.
                        for (int id : idsToDelete) {
                            plugin.getDatabaseManager().deleteSnapshot(id);
                        }
                    }

                } catch (Exception e) {
                    // The failure is logged rather than rethrown, so the finally block still
                    // unfreezes the player.
                    plugin.getLogger().warning("Failed to apply pending inventory for " + rejoined.getName());
                    e.printStackTrace();
                } finally {
                    // Runs on every exit from the try, including the early return for a player who
                    // went offline, so the join freeze never outlives this task.
                    inventoryManager.unfreezePlayer(rejoined, true);
                }

                // Clean up from memory if they were being watched
                inventoryManager.removeWatching(rejoined);

                // Auto-reopen GUIs for admins who were viewing this player
                for (Player admin : Bukkit.getOnlinePlayers()) {
                    // Not reached when the player went offline before this task, because that
                    // return leaves the lambda. An admin watching this player gets a fresh GUI
                    // bound to the rejoined Player. The match is by UUID rather than by object
                    // identity.
                    Player watchedInv = inventoryManager.getWatchedPlayer(admin);
                    if (watchedInv != null && watchedInv.getUniqueId().equals(rejoined.getUniqueId())) {
                        new InventoryGUI(plugin).openInventory(admin, rejoined);
                    }

                    Player watchedEnder = enderChestManager.getWatchedPlayer(admin);
                    if (watchedEnder != null && watchedEnder.getUniqueId().equals(rejoined.getUniqueId())) {
                        new EnderChestGUI(plugin).openEnderChest(admin, rejoined);
                    }
                }
                // The welcome panel goes only to operators, and only while
                // messages.admin_welcome_enabled is not set to false.
                if (rejoined.isOp()
                        && plugin.getConfig().getBoolean("messages.admin_welcome_enabled", true)) {
                    sendWelcomeMessage(rejoined, plugin.isUpdateAvailable());
                }
            })
            ;
        });
    }

    /**
     * MONITOR priority runs after other handlers. The world name is captured now, so the delayed
     * checks compare against the world this event entered.
     */
    @EventHandler(priority = org.bukkit.event.EventPriority.MONITOR)
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        String currentWorld = player.getWorld().getName();

        // Small delay before looking up pending snapshots for the new world
        plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            // The lookup starts after a 5-tick delay (0.25 s at 20 ticks per second) and runs off
            // the main thread. Nothing touches the inventory until the runTask below.
            plugin.getDatabaseManager().getPlayerSnapshots(player.getUniqueId()).thenAccept(snapshots -> {
                InventorySnapshot pendingInv = null;
                InventorySnapshot pendingEc = null;
                List<Integer> idsToDelete = new ArrayList<>();

                if (snapshots != null) {
                    for (InventorySnapshot snap : snapshots) {
                        // Unlike the join filter, only rows tagged with exactly this world
                        // (ignoring case) qualify. Rows with no world, and rows tagged world while
                        // the player is elsewhere, are left for a later join.
                        String snapWorld = snap.getWorldName();
                        // Strict match: snapshot MUST belong to this world
                        // Snapshots without a world are skipped here
                        if (snapWorld != null && snapWorld.equalsIgnoreCase(currentWorld)) {
                            if ("PENDING".equals(snap.getSnapshotType())) {
                                if (pendingInv == null)
                                    pendingInv = snap;
                                idsToDelete.add(snap.getId());
                            }
                            if ("PENDING_EC".equals(snap.getSnapshotType())) {
                                if (pendingEc == null)
                                    pendingEc = snap;
                                idsToDelete.add(snap.getId());
                            }
                        }
                    }
                }

                // When nothing matched, no main-thread task is scheduled. This path involves no
                // freeze, so there is nothing to undo.
                if (pendingInv == null && pendingEc == null)
                    return;

                final InventorySnapshot finalInv = pendingInv;
                final InventorySnapshot finalEc = pendingEc;

                // If the player left or changed world again before this runs, the task returns
                // without applying or deleting, so the rows stay in the database.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // Verify player didn't leave/change world again
                    if (!player.isOnline() || !player.getWorld().getName().equals(currentWorld))
                        return;

                    // Same whole-set replacement as on join: storage, armor and offhand are
                    // overwritten.
                    if (finalInv != null) {
                        player.getInventory().setStorageContents(finalInv.getInventory());
                        player.getInventory().setArmorContents(finalInv.getArmor());
                        player.getInventory().setItemInOffHand(finalInv.getOffhand());
                        MessageUtils.sendConfigMessage(player, "event.offline-inventory-update",
                                "&eYour inventory was updated by an admin while you were offline.");
                    }
                    if (finalEc != null) {
                        player.getEnderChest().setContents(finalEc.getInventory());
                        MessageUtils.sendConfigMessage(player, "event.offline-enderchest-update",
                                "&eYour ender chest was updated by an admin while you were offline.");
                    }

                    // Cleanup DB
                    for (int id : idsToDelete) {
                        // Deletes every matched id, including duplicates that were not applied.
                        plugin.getDatabaseManager().deleteSnapshot(id);
                    }
                });
            });
        }, 5L); // 0.25s delay
    }

    /**
     * A second join handler at MONITOR priority, separate from onPlayerJoin. When enabled, it
     * records what the player joined with, as JOIN_AUTO and JOIN_EC rows.
     */
    @EventHandler(priority = org.bukkit.event.EventPriority.MONITOR)
    public void onPlayerJoinSnapshot(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Run with a small delay to ensure inventory/ender chest are fully loaded
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The player is looked up again by UUID after the 10-tick (0.5 s) delay. If they left
            // in the meantime, the task returns without saving.
            Player rejoined = Bukkit.getPlayer(player.getUniqueId());
            if (rejoined == null || !rejoined.isOnline())
                return;

            // Save inventory snapshot
            if (plugin.getConfigUtils().getConfig().getBoolean("auto-save-inventory.save-on-join", true)) {
                // Taken from the live inventory and tagged with the player's current world name.
                org.SELBEBEX.openInv.data.InventorySnapshot joinSnapshot = new org.SELBEBEX.openInv.data.InventorySnapshot(
                        rejoined.getUniqueId(),
                        rejoined.getName(),
                        rejoined.getInventory().getStorageContents(),
                        rejoined.getInventory().getArmorContents(),
                        rejoined.getInventory().getItemInOffHand(),
                        "JOIN_AUTO",
                        rejoined.getWorld().getName());
                plugin.getDatabaseManager().saveInventorySnapshot(joinSnapshot);

                // Cleanup old JOIN_AUTO snapshots — uses separate join-max-snapshots limit
                var joinDbHelper = new SnapshotDatabaseHelper(plugin.getDatabaseManager().getConnection(), plugin);
                // Each automatic type has its own retention limit, defaulting to 5 when the key is
                // missing. Pruning is requested per type, so the JOIN_AUTO limit is separate from
                // the QUIT_AUTO one.
                int joinLimit = plugin.getConfigUtils().getConfig().getInt("auto-save-inventory.join-max-snapshots", 5);
                joinDbHelper.deleteOldSnapshotsByType(rejoined.getUniqueId(), "JOIN_AUTO", joinLimit);
            }

            // Save ender chest snapshot
            if (plugin.getConfigUtils().getConfig().getBoolean("auto-save-enderchest.save-on-join", true)) {
                ItemStack[] ecContents = rejoined.getEnderChest().getContents();
                // The ender chest is normalised to 27 slots. Longer contents are cut at index 26
                // and shorter ones leave trailing nulls. Example: a 54-entry array keeps only
                // indices 0 to 26, while a 27-entry one copies one to one.
                ItemStack[] ecStandard = new ItemStack[27];
                for (int i = 0; i < Math.min(ecContents.length, ecStandard.length); i++) {
                    ecStandard[i] = ecContents[i];
                }

                // Ender chest rows reuse the inventory snapshot shape, with four empty armor slots
                // and no offhand item. The JOIN_EC type keeps them apart from JOIN_AUTO rows.
                org.SELBEBEX.openInv.data.InventorySnapshot joinEcSnapshot = new org.SELBEBEX.openInv.data.InventorySnapshot(
                        rejoined.getUniqueId(),
                        rejoined.getName(),
                        ecStandard,
                        new ItemStack[4],
                        null,
                        "JOIN_EC",
                        rejoined.getWorld().getName());
                plugin.getDatabaseManager().saveInventorySnapshot(joinEcSnapshot);

                // Cleanup old JOIN_EC snapshots — uses separate join-max-snapshots limit
                var joinEcDbHelper = new SnapshotDatabaseHelper(plugin.getDatabaseManager().getConnection(), plugin);
                // Separate key from the inventory limit, also defaulting to 5.
                int joinEcLimit = plugin.getConfigUtils().getConfig().getInt("auto-save-enderchest.join-max-snapshots",
                        5);
                joinEcDbHelper.deleteOldSnapshotsByType(rejoined.getUniqueId(), "JOIN_EC", joinEcLimit);
            }
        }, 10L); // 0.5 second delay after join
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();

        // Save inventory snapshot
        if (plugin.getConfigUtils().getConfig().getBoolean("auto-save-inventory.save-on-quit", true)) {
            // Quit snapshots are saved right inside the event, while the player's contents can
            // still be read. The join snapshot, by contrast, waits 10 ticks.
            org.SELBEBEX.openInv.data.InventorySnapshot quitSnapshot = new org.SELBEBEX.openInv.data.InventorySnapshot(
                    player.getUniqueId(),
                    player.getName(),
                    player.getInventory().getStorageContents(),
                    player.getInventory().getArmorContents(),
                    player.getInventory().getItemInOffHand(),
                    "QUIT_AUTO",
                    player.getWorld().getName());
            plugin.getDatabaseManager().saveInventorySnapshot(quitSnapshot);

            // Cleanup old QUIT_AUTO snapshots — uses separate quit-max-snapshots limit
            var quitDbHelper = new SnapshotDatabaseHelper(plugin.getDatabaseManager().getConnection(), plugin);
            int quitLimit = plugin.getConfigUtils().getConfig().getInt("auto-save-inventory.quit-max-snapshots", 5);
            quitDbHelper.deleteOldSnapshotsByType(player.getUniqueId(), "QUIT_AUTO", quitLimit);
        }

        // Save ender chest snapshot
        if (plugin.getConfigUtils().getConfig().getBoolean("auto-save-enderchest.save-on-quit", true)) {
            ItemStack[] ecContents = player.getEnderChest().getContents();
            // Same 27-slot normalisation as the join ender chest snapshot.
            ItemStack[] ecStandard = new ItemStack[27];
            for (int i = 0; i < Math.min(ecContents.length, ecStandard.length); i++) {
                ecStandard[i] = ecContents[i];
            }

            org.SELBEBEX.openInv.data.InventorySnapshot quitEcSnapshot = new org.SELBEBEX.openInv.data.InventorySnapshot(
                    player.getUniqueId(),
                    player.getName(),
                    ecStandard,
                    new ItemStack[4],
                    null,
                    "QUIT_EC",
                    player.getWorld().getName());
            plugin.getDatabaseManager().saveInventorySnapshot(quitEcSnapshot);

            // Cleanup old QUIT_EC snapshots — uses separate quit-max-snapshots limit
            var quitEcDbHelper = new SnapshotDatabaseHelper(plugin.getDatabaseManager().getConnection(), plugin);
            int quitEcLimit = plugin.getConfigUtils().getConfig().getInt("auto-save-enderchest.quit-max-snapshots", 5);
            quitEcDbHelper.deleteOldSnapshotsByType(player.getUniqueId(), "QUIT_EC", quitEcLimit);
        }

        // Runs after both snapshots are written. It clears the leaving player's manager state and
        // cancels any clear confirmation tied to them.
        inventoryManager.cleanup(player);
        plugin.getClearConfirmationManager().cancel(player);
    }

    @EventHandler
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        // A frozen player, for example during the pending lookup on join, cannot drop items. The
        // drop is cancelled and a warning is sent.
        if (inventoryManager.isFrozen(player)) {
            event.setCancelled(true);
            inventoryManager.sendFrozenWarning(player);
        }
    }

    @EventHandler
    public void onEntityPickupItem(EntityPickupItemEvent event) {
        // This event also fires for non-player entities, which are ignored.
        if (!(event.getEntity() instanceof Player))
            return;
        Player player = (Player) event.getEntity();
        if (inventoryManager.isFrozen(player)) {
            event.setCancelled(true);
            inventoryManager.sendFrozenWarning(player);
        }
    }

    @EventHandler
    public void onBlockBreak(org.bukkit.event.block.BlockBreakEvent event) {
        Player player = event.getPlayer();
        // The same freeze rule is applied to block breaking.
        if (inventoryManager.isFrozen(player)) {
            event.setCancelled(true);
            inventoryManager.sendFrozenWarning(player);
        }
    }

    @EventHandler
    public void onBlockPlace(org.bukkit.event.block.BlockPlaceEvent event) {
        Player player = event.getPlayer();
        // The same freeze rule is applied to block placing.
        if (inventoryManager.isFrozen(player)) {
            event.setCancelled(true);
            inventoryManager.sendFrozenWarning(player);
        }
    }

    /**
     * Sends a welcome message to an admin joining the server.
     * Uses Spigot TextComponent API.
     *
     * @param admin             the admin receiving the message
     * @param updateAvailable   whether an update is available
     */
    private void sendWelcomeMessage(Player admin, boolean updateAvailable) {
        // Color constants
        String C_BORDER = "#FCE491";
        // Hex colour strings in #RRGGBB form, turned into chat colours through ChatColor.of.
        String C_TITLE = "#FCC549";
        String C_TEXT = "#D9D9D9";
        String C_ACCENT = "#55FF55";
        String C_RED = "#FF5555";

        // === Top border ===
        net.md_5.bungee.api.chat.TextComponent topBorder = new net.md_5.bungee.api.chat.TextComponent(
                "                                                            ");
        // A struck-through run of spaces renders as a horizontal rule in the border colour. The
        // same component is sent again as the bottom border.
        topBorder.setColor(net.md_5.bungee.api.ChatColor.of(C_BORDER));
        topBorder.setStrikethrough(true);
        admin.spigot().sendMessage(topBorder);

        // === Title ===
        net.md_5.bungee.api.chat.TextComponent titleLine = new net.md_5.bungee.api.chat.TextComponent("  OpenInv Admin");
        titleLine.setColor(net.md_5.bungee.api.ChatColor.of(C_TITLE));
        titleLine.setBold(true);
        admin.spigot().sendMessage(titleLine);
        // A single space is sent as a blank spacer line between sections.
        admin.sendMessage(" ");

        // === Status section ===
        admin.sendMessage(net.md_5.bungee.api.ChatColor.of(C_TITLE) + "  • "
                + net.md_5.bungee.api.ChatColor.of(C_TEXT) + "Welcome back, " + admin.getName() + "!");

        // Colours are joined into plain strings here, so sendMessage carries the hex colours
        // without building components.
        admin.sendMessage(net.md_5.bungee.api.ChatColor.of(C_TITLE) + "  • "
                + net.md_5.bungee.api.ChatColor.of(C_ACCENT) + "System is running properly.");

        // === Update section (conditional) ===
        if (updateAvailable) {
            // Sent only when updateAvailable is true. The version text is read from
            // plugin.getLatestVersion().
            admin.sendMessage(net.md_5.bungee.api.ChatColor.of(C_TITLE) + "  • "
                    + net.md_5.bungee.api.ChatColor.of(C_TEXT) + "OpenInv update available: "
                    + net.md_5.bungee.api.ChatColor.of(C_ACCENT) + plugin.getLatestVersion());
            admin.sendMessage(net.md_5.bungee.api.ChatColor.of(C_TITLE) + "  • "
                    + net.md_5.bungee.api.ChatColor.of(C_TEXT) + "Download: "
                    + net.md_5.bungee.api.ChatColor.of(C_TITLE) + "https://modrinth.com/plugin/open-inventory");
            admin.sendMessage(" ");
        }

        // === Footer ===
        admin.sendMessage(net.md_5.bungee.api.ChatColor.of(C_TITLE) + "  • "
                + net.md_5.bungee.api.ChatColor.of(C_TEXT) + "Type "
                + net.md_5.bungee.api.ChatColor.of(C_TITLE) + "/openinv"
                + net.md_5.bungee.api.ChatColor.of(C_TEXT) + " to view commands.");
        admin.sendMessage(" ");

        // === Bottom border ===
        admin.spigot().sendMessage(topBorder);
    }
}
