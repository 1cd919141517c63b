/*
 * Shows a player's stored inventory or ender chest snapshots in a paged 54-slot chest menu, one
 * row per snapshot type, and turns clicks on it into paging, view switches or a snapshot preview.
 * open() creates the inventory and starts a 40-tick timer that keeps calling refresh() while
 * anyone is viewing it. refresh() queries the database asynchronously through futures and then
 * rebuilds every slot on the main thread. The static handleClick recovers the GUI instance through
 * the SnapshotHolder of the clicker's top inventory and reads its page, mode and target. A clicked
 * green pane is mapped back to a snapshot type and list index, which previewSnapshot looks up
 * again before opening a PreviewGUI. The page, customSnapshotType and inventory fields are shared
 * by all of these paths.
 */
package org.SELBEBEX.openInv.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.data.InventorySnapshot;
import org.SELBEBEX.openInv.database.SnapshotDatabaseHelper;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Paged layout with 6 rows:
 * Row 0 (0-8: Auto-Save), Row 1 (9-17: Join), Row 2 (18-26: Quit), Row 3 (27-35: Death), Row 4 (36-44: Filler),
 * Row 5 (45-53: Controls)
 */
public class SnapshotGUI {

    private final OpenInv plugin;
    private final Player target;
    /**
     * Queries, titles and switch buttons read only the UUID and name, so both constructor families
     * lead to the same behaviour once built.
     */
    private final UUID targetUuid;
    private final String targetName;
    private final boolean isEnderChest;
    private SnapshotDatabaseHelper dbHelper;

    /**
     * Stays null until open() runs, so open() must come before any refresh(); buildGUI writes
     * straight into this inventory.
     */
    private Inventory inventory;

    /**
     * Zero-based page shared by all four rows, each showing 8 snapshots per page; handleClick
     * changes it directly and then re-renders.
     */
    private int page = 0;

    /**
     * When non-null the menu is in single-type mode: only row 0 is filled, with snapshots of this
     * type, and the switch buttons change.
     */
    private String customSnapshotType = null;

    /**
     * Takes effect on the next open() or refresh(), since both read the field each time.
     */
    public void setCustomSnapshotType(String type) {
        this.customSnapshotType = type;
    }

    public SnapshotGUI(OpenInv plugin, Player target) {
        this(plugin, target, false);
    }

    public SnapshotGUI(OpenInv plugin, Player target, boolean isEnderChest) {
        this.plugin = plugin;
        this.target = target;
        this.targetUuid = target.getUniqueId();
        this.targetName = target.getName();
        this.isEnderChest = isEnderChest;
        // Each instance builds its own helper over the plugin's database connection, fetched once
        // here at construction.
        this.dbHelper = new SnapshotDatabaseHelper(plugin.getDatabaseManager().getConnection(), plugin);
    }

    public SnapshotGUI(OpenInv plugin, UUID targetUuid, String targetName) {
        this(plugin, targetUuid, targetName, false);
    }

    public SnapshotGUI(OpenInv plugin, UUID targetUuid, String targetName, boolean isEnderChest) {
        this.plugin = plugin;
        this.target = null;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.isEnderChest = isEnderChest;
        this.dbHelper = new SnapshotDatabaseHelper(plugin.getDatabaseManager().getConnection(), plugin);
    }

    /**
     * Links a Bukkit inventory back to the SnapshotGUI that owns it, which is how the static click
     * handler finds its state. The inventory is set after creation because createInventory needs
     * the holder first.
     */
    public static class SnapshotHolder implements InventoryHolder {
        private Inventory inventory;
        private final SnapshotGUI gui;

        public SnapshotHolder(SnapshotGUI gui) {
            this.gui = gui;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        public void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        public SnapshotGUI getGui() {
            return gui;
        }
    }

    /**
     * Open the snapshot GUI with real-time auto-updates every 2 seconds
     */
    public void open(Player viewer) {
        SnapshotHolder holder = new SnapshotHolder(this);
        String title;
        if (customSnapshotType != null) {
            // In single-type mode the raw type string becomes part of the title.
            title = "§0" + targetName + "'s " + customSnapshotType;
        } else {
            title = isEnderChest ? "§0" + targetName + "'s EC Backups" : "§0" + targetName + "'s Inventory Backups";
        }

        // Titles are cut to 32 characters; a 16-character name gives 2 + 16 + 20 = 38 characters
        // for the inventory title, trimmed to 32.
        if (title.length() > 32) {
            title = title.substring(0, 32);
        }
        this.inventory = Bukkit.createInventory(holder, 54, title);
        holder.setInventory(this.inventory);

        // The menu is shown empty at first; its slots fill in when the refresh() callback runs on
        // a later tick.
        viewer.openInventory(this.inventory);

        // Load initial data
        refresh();

        // Start auto-update every 2 seconds (40 ticks)
        new BukkitRunnable() {
            @Override
            public void run() {
                // The timer stops itself once nobody views the inventory, for example after it is
                // closed or replaced by another menu.
                if (inventory != null && !inventory.getViewers().isEmpty()) {
                    refresh();
                } else {
                    this.cancel();
                }
            }
        }.runTaskTimer(plugin, 40L, 40L); // Update every 2 seconds
    }

    /**
     * Update GUI contents from database
     */
    public CompletableFuture<Void> refresh() {
        // Single-type mode issues just one query and passes its results as the auto-save list,
        // with empty lists for the other rows.
        if (customSnapshotType != null) {
            return dbHelper.getPlayerSnapshotsByType(targetUuid, customSnapshotType).thenAccept(snapshots -> {
                // Database callbacks may complete off the main thread, so the inventory edit is
                // scheduled back onto the server thread.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    buildGUI(inventory, snapshots, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
                });
            });
        }

        // These type strings must match the ones handleClick uses to map a clicked row back to a
        // snapshot type.
        String autoType = isEnderChest ? "AUTO_EC" : "AUTO";
        String joinType = isEnderChest ? "JOIN_EC" : "JOIN_AUTO";
        String quitType = isEnderChest ? "QUIT_EC" : "QUIT_AUTO";
        // Ender chest views have no death type, so an already completed empty list keeps the
        // four-future shape below unchanged.
        String deathType = isEnderChest ? null : "DEATH";

        CompletableFuture<List<InventorySnapshot>> autoFuture = dbHelper.getPlayerSnapshotsByType(targetUuid, autoType);
        CompletableFuture<List<InventorySnapshot>> joinFuture = dbHelper.getPlayerSnapshotsByType(targetUuid, joinType);
        CompletableFuture<List<InventorySnapshot>> quitFuture = dbHelper.getPlayerSnapshotsByType(targetUuid, quitType);
        CompletableFuture<List<InventorySnapshot>> deathFuture = deathType != null ? 
                dbHelper.getPlayerSnapshotsByType(targetUuid, deathType) : 
                CompletableFuture.completedFuture(new ArrayList<InventorySnapshot>());

        // allOf waits for all four queries, so the join calls return at once. If any query fails,
        // this callback is skipped, the returned future completes exceptionally and the menu keeps
        // its old contents.
        return CompletableFuture.allOf(autoFuture, joinFuture, quitFuture, deathFuture).thenAccept(v -> {
            List<InventorySnapshot> autoSnapshots = autoFuture.join();
            List<InventorySnapshot> joinSnapshots = joinFuture.join();
            List<InventorySnapshot> quitSnapshots = quitFuture.join();
            List<InventorySnapshot> deathSnapshots = deathFuture.join();

            Bukkit.getScheduler().runTask(plugin, () -> {
                buildGUI(inventory, autoSnapshots, joinSnapshots, quitSnapshots, deathSnapshots);
            });
        });
    }

    /**
     * Builds the visual layout of the GUI
     */
    private void buildGUI(Inventory gui, List<InventorySnapshot> autoSnapshots, List<InventorySnapshot> joinSnapshots,
                          List<InventorySnapshot> quitSnapshots, List<InventorySnapshot> deathSnapshots) {
        // Every one of the 54 slots is written again below, so clearing first leaves nothing stale
        // from the previous page or mode.
        gui.clear();

        // Configured limits are only shown in the label lore; the lists are displayed at whatever
        // size the database returns.
        int maxAuto = plugin.getConfigUtils().getConfig().getInt(
                isEnderChest ? "auto-save-enderchest.max-snapshots" : "auto-save-inventory.max-snapshots", 10);
        int maxDeath = plugin.getConfigUtils().getConfig().getInt("death-snapshots.max-snapshots", 10);

        int itemsPerPage = 8;
        // Page 2 gives startIndex 16, so each row shows list entries 16 to 23, labelled #17 to
        // #24.
        int startIndex = page * itemsPerPage;

        // ROW 0: AUTO-SAVE (label in slot 0, snapshots in slots 1-8)
        String autoLabel = customSnapshotType != null ? "§a§lVault Backups" : isEnderChest ? "§a§lAuto-Save EC Backups" : "§a§lAuto-Save Backups";
        gui.setItem(0, createLabelItem(Material.PAPER, autoLabel,
                "§7Snapshots: §f" + autoSnapshots.size() + (customSnapshotType == null ? "/" + maxAuto : "")));

        int autoSlot = 1;
        for (int i = startIndex; i < Math.min(startIndex + itemsPerPage, autoSnapshots.size()); i++) {
            // The label number is the 1-based index in the whole list, not in the page;
            // handleClick parses it back to find the same entry.
            gui.setItem(autoSlot++, createSnapshotItem(autoSnapshots.get(i), i + 1));
        }
        // Slots left over when a list runs out on this page are padded with gray panes.
        while (autoSlot <= 8) {
            gui.setItem(autoSlot++, createFillerPane());
        }

        // ROW 1: JOIN (Hide if custom snapshot type/vault mode)
        if (customSnapshotType == null) {
            String joinLabel = isEnderChest ? "§b§lJoin EC Backups" : "§b§lJoin Backups";
            gui.setItem(9, createLabelItem(Material.PAPER, joinLabel, "§7Snapshots: §f" + joinSnapshots.size()));
            
            int joinSlot = 10;
            for (int i = startIndex; i < Math.min(startIndex + itemsPerPage, joinSnapshots.size()); i++) {
                gui.setItem(joinSlot++, createSnapshotItem(joinSnapshots.get(i), i + 1));
            }
            while (joinSlot <= 17) {
                gui.setItem(joinSlot++, createFillerPane());
            }
        } else {
            // Fill row 1 with filler panes
            for (int i = 9; i <= 17; i++) {
                gui.setItem(i, createFillerPane());
            }
        }

        // ROW 2: QUIT (Hide if custom snapshot type/vault mode)
        if (customSnapshotType == null) {
            String quitLabel = isEnderChest ? "§e§lQuit EC Backups" : "§e§lQuit Backups";
            gui.setItem(18, createLabelItem(Material.PAPER, quitLabel, "§7Snapshots: §f" + quitSnapshots.size()));
            
            int quitSlot = 19;
            for (int i = startIndex; i < Math.min(startIndex + itemsPerPage, quitSnapshots.size()); i++) {
                gui.setItem(quitSlot++, createSnapshotItem(quitSnapshots.get(i), i + 1));
            }
            while (quitSlot <= 26) {
                gui.setItem(quitSlot++, createFillerPane());
            }
        } else {
            // Fill row 2 with filler panes
            for (int i = 18; i <= 26; i++) {
                gui.setItem(i, createFillerPane());
            }
        }

        // ROW 3: DEATH (Hide if custom snapshot type/vault mode or if showing EC)
        if (customSnapshotType == null && !isEnderChest) {
            String deathLabel = "§c§lDeath Backups";
            gui.setItem(27, createLabelItem(Material.PAPER, deathLabel,
                    "§7Snapshots: §f" + deathSnapshots.size() + "/" + maxDeath));

            int deathSlot = 28;
            for (int i = startIndex; i < Math.min(startIndex + itemsPerPage, deathSnapshots.size()); i++) {
                gui.setItem(deathSlot++, createSnapshotItem(deathSnapshots.get(i), i + 1));
            }
            while (deathSlot <= 35) {
                gui.setItem(deathSlot++, createFillerPane());
            }
        } else {
            // Fill row 3 with filler panes
            for (int i = 27; i <= 35; i++) {
                gui.setItem(i, createFillerPane());
            }
        }

        // ROW 4: SEPARATION (Entire row filled with gray filler)
        for (int i = 36; i <= 44; i++) {
            gui.setItem(i, createFillerPane());
        }

        // CONTROL ROW (Slots 45-53)
        boolean hasNext = autoSnapshots.size() > startIndex + itemsPerPage || 
                          joinSnapshots.size() > startIndex + itemsPerPage || 
                          quitSnapshots.size() > startIndex + itemsPerPage || 
                          deathSnapshots.size() > startIndex + itemsPerPage;

        // Slots 48 and 50 hold filler when there is no previous or next page, which is why
        // handleClick checks for an arrow before paging.
        for (int i = 45; i < 54; i++) {
            // Slots 45 and 46 are overwritten below by the history buttons
            if (i == 48 && page > 0) {
                gui.setItem(i, createPageButton("Previous"));
            } else if (i == 49) {
                gui.setItem(i, createCloseButton());
            } else if (i == 50 && hasNext) {
                gui.setItem(i, createPageButton("Next"));
            } else {
                gui.setItem(i, createFillerPane());
            }
        }

        // Slot 45 & 46: Interactive history switch buttons
        if (customSnapshotType != null) {
            // Vault browser mode: Toggle between Inventory and EC history
            gui.setItem(45, createSwitchButton("Inventory History", Material.CHEST));
            gui.setItem(46, createSwitchButton("Ender Chest History", Material.ENDER_CHEST));
        } else if (isEnderChest) {
            // Each mode offers the two other views; the display names contain the phrases that
            // handleClick matches with contains().
            gui.setItem(45, createSwitchButton("Inventory History", Material.CHEST));
            gui.setItem(46, createSwitchButton("Vault History", Material.SHULKER_BOX));
        } else {
            gui.setItem(45, createSwitchButton("Ender Chest History", Material.ENDER_CHEST));
            gui.setItem(46, createSwitchButton("Vault History", Material.SHULKER_BOX));
        }
    }

    private ItemStack createSwitchButton(String name, Material mat) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        // The lore derives the view name by dropping "History", so "Ender Chest History" reads as
        // "ender chest".
        if (meta != null) {
            meta.setDisplayName("§a" + name);
            meta.setLore(Arrays.asList(
                    "§7This will allow you to switch",
                    "§7your view to the " + name.replace("History", "").trim().toLowerCase(),
                    "§7history for this player.",
                    "",
                    "§eClick to switch!"
            ));
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack createLabelItem(Material mat, String name, String lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        // Strips the listed colour and bold codes from the label and shows it in green.
        meta.setDisplayName("§a" + name.replace("§l", "").replace("§a", "").replace("§b", "").replace("§c", "").replace("§e", ""));
        List<String> loreList = new ArrayList<>();
        loreList.add("§7These are snapshots that were");
        // The event word is built by removing all formatting codes, " Backups" and " EC", then
        // upper-casing: "§a§lAuto-Save EC Backups" becomes "AUTO-SAVE" and "§a§lVault Backups"
        // becomes "VAULT".
        loreList.add("§7taken during a §a" + name.replaceAll("§.", "").replace(" Backups", "").replace(" EC", "").toUpperCase() + " §7event.");
        if (lore != null && !lore.isEmpty()) {
            loreList.add("");
            loreList.add(lore.replace("Total Available: ", "§7Total Available: §a"));
        }
        loreList.add("");
        loreList.add("§cOldest snapshots are automatically");
        loreList.add("§cdeleted when the limit is reached.");
        meta.setLore(loreList);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createSnapshotItem(InventorySnapshot snapshot, int position) {
        ItemStack item = new ItemStack(Material.GREEN_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        // "_EC" is removed before "_AUTO", so "JOIN_AUTO" shows as JOIN, "QUIT_EC" as QUIT and
        // "AUTO_EC" as AUTO.
        String typeStr = snapshot.getSnapshotType().replace("_EC", "").replace("_AUTO", "");
        // handleClick splits this name on '#' to recover the position, so the format must keep
        // exactly one '#' followed by the number.
        meta.setDisplayName("§aSnapshot #" + position);
        List<String> lore = new ArrayList<>();
        lore.add("§7This is a backup of the player's");
        lore.add("§7inventory taken during a §a" + typeStr + " §7event.");
        lore.add("");
        lore.add("§7Saved on: §a" + snapshot.getFormattedTimestamp());
        lore.add("§7Snapshot ID: §a#" + snapshot.getId());
        lore.add("");
        lore.add("§eLeft-Click to restore!");
        lore.add("§eRight-Click to preview!");
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The reset code as the name hides the item's default name; gray panes also tell handleClick
     * that a switch slot holds no button.
     */
    private ItemStack createFillerPane() {
        ItemStack item = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§r");
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createCloseButton() {
        ItemStack item = new ItemStack(Material.BARRIER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§cClose Menu");

        List<String> lore = new ArrayList<>();
        lore.add("§7This will allow you to close");
        lore.add("§7the history menu.");
        lore.add("");
        lore.add("§eClick to close!");

        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createPageButton(String type) {
        ItemStack item = new ItemStack(Material.ARROW);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§e" + type + " Page");
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Opens this GUI for a single custom snapshot type at the given page
     */
    public void openSnapshotBrowser(Player admin, String snapshotType, int page) {
        // Both fields are set before open() because its first refresh() reads them to choose the
        // query and the starting page.
        setCustomSnapshotType(snapshotType);
        this.page = page;
        open(admin);
    }

    public static void handleClick(Player clicker, int slot, String guiTitle, ClickType clickType) {
        // The close slot is handled before the holder lookup, so it closes the clicker's view
        // whatever holder the inventory has.
        if (slot == 49) {
            clicker.closeInventory();
            return;
        }

        // Find holder if possible
        SnapshotHolder holder = null;
        // Clicks are handled only when the top inventory was created by a SnapshotGUI; otherwise
        // the method returns here.
        if (clicker.getOpenInventory().getTopInventory().getHolder() instanceof SnapshotHolder) {
            holder = (SnapshotHolder) clicker.getOpenInventory().getTopInventory().getHolder();
        }

        if (holder == null) return;

        String targetName = holder.getGui().targetName;
        UUID targetUuid = holder.getGui().targetUuid;

        // Handle next/prev page buttons
        if (slot == 50 && clicker.getOpenInventory().getTopInventory().getItem(50) != null && 
            clicker.getOpenInventory().getTopInventory().getItem(50).getType() == Material.ARROW) {
            if (holder != null) {
                // Paging changes the shared field and re-renders the same inventory, and the
                // running auto-update timer keeps using the new page.
                holder.getGui().page++;
                holder.getGui().refresh();
            }
            return;
        }
        if (slot == 48 && clicker.getOpenInventory().getTopInventory().getItem(48) != null && 
            clicker.getOpenInventory().getTopInventory().getItem(48).getType() == Material.ARROW) {
            // The extra page check keeps the page from going below zero.
            if (holder != null && holder.getGui().page > 0) {
                holder.getGui().page--;
                holder.getGui().refresh();
            }
            return;
        }

        // Handle History Switch Buttons (Slots 45 & 46)
        if (slot == 45 || slot == 46) {
            ItemStack clicked = clicker.getOpenInventory().getTopInventory().getItem(slot);
            // Gray filler in these slots falls through, and the slot range check below then
            // ignores the click.
            if (clicked != null && clicked.getType() != Material.GRAY_STAINED_GLASS_PANE) {
                String displayName = clicked.getItemMeta().getDisplayName();
                if (displayName.contains("Ender Chest History")) {
                    // The current view is closed first so its timer finds no viewers and stops;
                    // the new GUI starts at page 0 in the chosen mode.
                    clicker.closeInventory();
                    new SnapshotGUI(OpenInv.getInstance(), targetUuid, targetName, true).open(clicker);
                } else if (displayName.contains("Inventory History")) {
                    clicker.closeInventory();
                    new SnapshotGUI(OpenInv.getInstance(), targetUuid, targetName, false).open(clicker);
                } else if (displayName.contains("Vault History")) {
                    clicker.closeInventory();
                    VaultSelectionGUI vaultGui = new VaultSelectionGUI(OpenInv.getInstance());
                    vaultGui.openGUI(clicker, targetUuid, targetName, 0, true);
                }
                return;
            }
        }

        // Check if they clicked on a green pane (snapshot slots 1-35)
        if (slot < 1 || slot > 35) return;

        // Only rows 0 to 3 can hold snapshot panes; labels are paper and filler is gray, so the
        // green-pane test rejects them.
        ItemStack clickedItem = clicker.getOpenInventory().getTopInventory().getItem(slot);
        if (clickedItem == null || clickedItem.getType() != Material.GREEN_STAINED_GLASS_PANE) {
            return;
        }

        // Extract snapshot number
        String name = clickedItem.getItemMeta().getDisplayName();
        // "§aSnapshot #17" splits into a tail of "17", giving index 16 into the full list for that
        // type, whatever page is shown.
        int position = Integer.parseInt(name.split("#")[1]);
        int snapshotIndex = position - 1;

        String type;
        // Mirrors refresh(): in single-type mode every pane belongs to that type, otherwise the
        // row of the slot decides.
        if (holder.getGui().customSnapshotType != null) {
            type = holder.getGui().customSnapshotType;
        } else {
            boolean isEnderChest = holder.getGui().isEnderChest;
            if (slot >= 1 && slot <= 8) {
                type = isEnderChest ? "AUTO_EC" : "AUTO";
            } else if (slot >= 10 && slot <= 17) {
                type = isEnderChest ? "JOIN_EC" : "JOIN_AUTO";
            } else if (slot >= 19 && slot <= 26) {
                type = isEnderChest ? "QUIT_EC" : "QUIT_AUTO";
            } else {
                // Covers slots 28 to 35, the death row, which only holds green panes outside ender
                // chest mode.
                type = "DEATH";
            }
        }

        // The preview queries the list again and relies on it being in the same order as when the
        // menu was drawn.
        previewSnapshot(clicker, targetUuid, targetName, type, snapshotIndex);
    }

    private static void previewSnapshot(Player admin, UUID targetUuid, String targetName, String type, int index) {
        OpenInv plugin = OpenInv.getInstance();
        SnapshotDatabaseHelper helper = new SnapshotDatabaseHelper(plugin.getDatabaseManager().getConnection(), plugin);

        helper.getPlayerSnapshotsByType(targetUuid, type).thenAccept(snapshots -> {
            // An index past the end, for example when the list has shrunk since the menu was
            // drawn, yields a message instead of a preview.
            if (snapshots == null || snapshots.isEmpty() || index >= snapshots.size()) {
                admin.sendMessage("§cSnapshot not found!");
                return;
            }

            InventorySnapshot snapshot = snapshots.get(index);

            Bukkit.getScheduler().runTask(plugin, () -> {
                // Bukkit.getPlayer returns null for a player who is not online, and that value is
                // passed to PreviewGUI as it is.
                Player target = Bukkit.getPlayer(targetUuid);
                new PreviewGUI(plugin, admin, target, snapshot).open();
            });
        });
    }

    private static void restoreSnapshot(Player admin, Player target, String type, int index) {
        OpenInv plugin = OpenInv.getInstance();

        if (plugin == null || plugin.getDatabaseManager() == null) {
            admin.sendMessage("§cPlugin/Database unavailable!");
            return;
        }

        SnapshotDatabaseHelper helper = new SnapshotDatabaseHelper(plugin.getDatabaseManager().getConnection(), plugin);

        helper.getPlayerSnapshotsByType(target.getUniqueId(), type).thenAccept(snapshots -> {
            if (snapshots == null || snapshots.isEmpty() || index >= snapshots.size()) {
                admin.sendMessage("§cSnapshot not found!");
                return;
            }

            InventorySnapshot snapshot = snapshots.get(index);

            // Run on main thread
            Bukkit.getScheduler().runTask(plugin, () -> {
                try {
                    if (!target.isOnline()) {
                        admin.sendMessage("§c" + target.getName() + " went offline!");
                        return;
                    }

                    if (type.endsWith("_EC")) {
                        // Restore ender chest
                        target.getEnderChest().setContents(snapshot.getInventory());
                    } else {
                        // Restore inventory
                        target.getInventory().setStorageContents(snapshot.getInventory());
                        target.getInventory().setArmorContents(snapshot.getArmor());
                        target.getInventory().setItemInOffHand(snapshot.getOffhand());
                        target.updateInventory();
                    }

                    String typeName = type.equals("AUTO") ? "auto-save" :
                            type.equals("DEATH") ? "death" :
                                    type.equals("AUTO_EC") ? "auto-save EC" : "quit EC";

                    admin.sendMessage("§a✓ Restored " + target.getName() + "'s " +
                            (type.endsWith("_EC") ? "ender chest" : "inventory") + " §7(Type: " + typeName + ", From: " + snapshot.getFormattedTimestamp() + ")");

                    if (!admin.equals(target)) {
                        target.sendMessage("§aYour " + (type.endsWith("_EC") ? "ender chest" : "inventory") +
                                " was restored by §e" + admin.getName() + " §7(" + typeName + ")");
                    }

                    admin.closeInventory();

                    plugin.getLogger().info(admin.getName() + " restored " + target.getName() + "'s " +
                            (type.endsWith("_EC") ? "ender chest" : "inventory") + " from " + type + " snapshot #" + (index + 1));

                } catch (Exception e) {
                    admin.sendMessage("§cError restoring inventory: " + e.getMessage());
                    plugin.getLogger().severe("Failed to restore inventory: " + e.getMessage());
                    e.printStackTrace();
                }
            });

        }).exceptionally(throwable -> {
            admin.sendMessage("§cDatabase error: " + throwable.getMessage());
            return null;
        });
    }
}
