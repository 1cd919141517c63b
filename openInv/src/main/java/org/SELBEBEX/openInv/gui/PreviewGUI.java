/*
 * Shows an admin the layout of one stored inventory snapshot and turns two of its buttons into
 * actions. open builds a titled inventory owned by a PreviewHolder and fills it through buildGUI.
 * Later, the static handleClick reads the clicked view back, taking the snapshot id, target name
 * and UUID from fixed lore lines of the restore button in slot 13. Slot 8 reopens the target's
 * snapshot history. Slot 13 fetches the snapshot from the database and writes it back to a
 * player's inventory, ender chest or vault on the server thread.
 */
package org.SELBEBEX.openInv.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.data.InventorySnapshot;
import org.SELBEBEX.openInv.database.SnapshotDatabaseHelper;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class PreviewGUI {

    private final Player admin;
    private final Player target;
    private final InventorySnapshot snapshot;
    private Inventory inventory;

    /**
     * Marks inventories as previews and keeps a reference to the one it owns; the reference is set
     * right after creation, because the holder must exist before createInventory is called.
     */
    public static class PreviewHolder implements InventoryHolder {
        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        public void setInventory(Inventory inv) {
            this.inventory = inv;
        }
    }

    public PreviewGUI(OpenInv plugin, Player admin, Player target, InventorySnapshot snapshot) {
        this.admin = admin;
        this.target = target;
        this.snapshot = snapshot;
    }

    public void open() {
        String title = "§0Preview: " + snapshot.getSnapshotType() + " (" + snapshot.getFormattedTimestamp() + ")";

        // Drops the timestamp when the full title is over 32 characters. For example, an
        // 11-character prefix with a 10-character type and a 16-character timestamp gives 11 + 10
        // + 2 + 16 + 1 = 40, so only the prefix and type are shown.
        if (title.length() > 32) {
            title = "§0Preview: " + snapshot.getSnapshotType();
        }

        PreviewHolder holder = new PreviewHolder();

        // Ender chest snapshots, typed with an _EC suffix, get 45 slots (two control rows plus 27
        // content slots); all other types, vaults included, get 54.
        int size = snapshot.getSnapshotType().endsWith("_EC") ? 45 : 54;
        inventory = Bukkit.createInventory(holder, size, title);

        holder.setInventory(inventory);

        buildGUI();
        admin.openInventory(inventory);
    }

    private void buildGUI() {
        ItemStack[] contents = snapshot.getInventory();
        ItemStack[] armor = snapshot.getArmor();
        ItemStack offhand = snapshot.getOffhand();

        // Vault snapshots take the ender chest layout: two control rows, then the contents.
        boolean isEnderChest = snapshot.getSnapshotType().endsWith("_EC")
                || snapshot.getSnapshotType().startsWith("VAULT_");

        // Player inventory snapshots use the top row for armor and offhand; the other layout
        // leaves that row as filler.
        if (!isEnderChest) {
            for (int i = 0; i < 4; i++) {
                // Slot 0 shows the helmet at armor index 3, down to slot 3 showing the boots at
                // index 0; a missing or AIR piece, or a short armor array, gets an iron
                // placeholder of that piece.
                int armorIdx = 3 - i;
                if (armorIdx < armor.length && armor[armorIdx] != null && armor[armorIdx].getType() != Material.AIR) {
                    inventory.setItem(i, armor[armorIdx]);
                } else {
                    inventory.setItem(i, createPlaceholder(getArmorMaterial(armorIdx), "§7Empty Armor Slot"));
                }
            }

            if (offhand != null && offhand.getType() != Material.AIR) {
                inventory.setItem(4, offhand);
            } else {
                inventory.setItem(4, createPlaceholder(Material.SHIELD, "§7Empty Offhand Slot"));
            }

            for (int i = 5; i < 8; i++) {
                inventory.setItem(i, createFiller());
            }
        } else {
            for (int i = 0; i < 8; i++) {
                inventory.setItem(i, createFiller());
            }
        }

        // Slots 8 and 13 are fixed, because handleClick tests for exactly these two slot numbers.
        inventory.setItem(8, createBackButton());

        for (int i = 9; i < 18; i++) {
            if (i == 13) {
                inventory.setItem(i, createRestoreButton());
            } else {
                inventory.setItem(i, createFiller());
            }
        }

        if (isEnderChest) {
            // Contents fill from slot 18 in order: 27 slots for a 45-slot ender chest view and 36
            // for a 54-slot vault view; any extra snapshot entries are not shown.
            for (int i = 0; i < inventory.getSize() - 18; i++) {
                if (i < contents.length)
                    inventory.setItem(18 + i, contents[i]);
            }
        } else {
            // Storage indexes 9 to 35 go to slots 18 to 44 (index 9 to slot 18, index 35 to slot
            // 44), and the hotbar, indexes 0 to 8, goes to the bottom row at slots 45 to 53.
            for (int i = 9; i < 36; i++) {
                if (i < contents.length)
                    inventory.setItem(18 + (i - 9), contents[i]);
            }
            for (int i = 0; i < 9; i++) {
                if (i < contents.length)
                    inventory.setItem(45 + i, contents[i]);
            }
        }
    }

    /**
     * Maps an armor index, boots first, to the iron piece shown as its empty placeholder.
     */
    private Material getArmorMaterial(int index) {
        switch (index) {
            case 0: return Material.IRON_BOOTS;
            case 1: return Material.IRON_LEGGINGS;
            case 2: return Material.IRON_CHESTPLATE;
            case 3: return Material.IRON_HELMET;
            default: return Material.ARMOR_STAND;
        }
    }

    private ItemStack createPlaceholder(Material mat, String name) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack createFiller() {
        ItemStack item = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§r");
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack createBackButton() {
        ItemStack item = new ItemStack(Material.ARROW);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§e§l◀ Back to History");
            List<String> lore = new ArrayList<>();
            lore.add("§7Return to the list of backups");
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack createRestoreButton() {
        ItemStack item = new ItemStack(Material.GREEN_WOOL);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§a§lConfirm Restore");
            List<String> lore = new ArrayList<>();
            lore.add("§7Click to restore this snapshot");
            lore.add("§7to §f" + snapshot.getPlayerName() + "§7's inventory.");
            lore.add("");
            lore.add("§c⚠ This will overwrite their current items!");

            // handleClick reads these three lines back by position (lore entries 4, 5 and 6), so
            // they must stay the fifth to seventh lines and keep these exact prefixes.
            lore.add("§8ID: " + snapshot.getId());
            lore.add("§8Target: " + snapshot.getPlayerName());
            lore.add("§8UUID: " + snapshot.getPlayerUuid().toString());
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * The title is used only to tell the history view whether to list ender chest snapshots,
     * judged by whether it contains _EC.
     */
    public static void handleClick(Player admin, int slot, String title) {
        if (slot == 8) {
            ItemStack restoreBtn = admin.getOpenInventory().getTopInventory().getItem(13);
            if (restoreBtn != null && restoreBtn.hasItemMeta() && restoreBtn.getItemMeta().hasLore()) {
                List<String> lore = restoreBtn.getItemMeta().getLore();
                // Lore entry 5 holds the target name; entry 6, if present and parsable, gives the
                // UUID, and otherwise the UUID is looked up from the name.
                String targetName = lore.get(5).replace("§8Target: ", "");
                String uuidStr = lore.size() > 6 ? lore.get(6).replace("§8UUID: ", "") : null;
                UUID targetUuid = null;
                if (uuidStr != null) {
                    try { targetUuid = UUID.fromString(uuidStr); } catch (Exception ignored) {}
                }
                if (targetUuid == null) {
                    targetUuid = Bukkit.getOfflinePlayer(targetName).getUniqueId();
                }

                new SnapshotGUI(org.SELBEBEX.openInv.OpenInv.getInstance(), targetUuid, targetName, title.contains("_EC"))
                        .open(admin);
            } else {
                // With no readable restore button, the preview simply closes.
                admin.closeInventory();
            }
            return;
        }

        if (slot == 13) {
            ItemStack restoreBtn = admin.getOpenInventory().getTopInventory().getItem(13);
            if (restoreBtn != null && restoreBtn.hasItemMeta() && restoreBtn.getItemMeta().hasLore()) {
                List<String> lore = restoreBtn.getItemMeta().getLore();
                String snapshotIdStr = lore.get(4).replace("§8ID: ", "");
                String targetName = lore.get(5).replace("§8Target: ", "");
                String uuidStr = lore.size() > 6 ? lore.get(6).replace("§8UUID: ", "") : null;
                // Lore entry 4 carries the snapshot id stored when the button was built.
                int snapshotId = Integer.parseInt(snapshotIdStr);
                
                UUID targetUuid = null;
                if (uuidStr != null) {
                    try { targetUuid = UUID.fromString(uuidStr); } catch (Exception ignored) {}
                }
                // The stored UUID names the target; the name, which also matches longer online
                // names, is used only when there is no UUID.
                Player onlineTarget = targetUuid != null ? Bukkit.getPlayer(targetUuid) : Bukkit.getPlayer(targetName);

                org.SELBEBEX.openInv.OpenInv plugin = org.SELBEBEX.openInv.OpenInv.getInstance();
                SnapshotDatabaseHelper dbHelper = new SnapshotDatabaseHelper(plugin.getDatabaseManager().getConnection(), plugin);

                admin.sendMessage("§eRestoring from preview...");

                // The UUID and the player looked up above are captured for the callback, which
                // runs after the database fetch.
                final UUID finalUuid = targetUuid;

                // The fetch completes asynchronously, and the snapshot is loaded fresh by id
                // rather than taken from the view; a null result only sends the admin a message.
                dbHelper.getSnapshotById(snapshotId).thenAccept(snapshot -> {
                    if (snapshot == null) {
                        admin.sendMessage("§cSnapshot not found!");
                        return;
                    }

                    // Inventory changes are moved onto the main server thread, as Bukkit requires,
                    // since the callback may run on another thread.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        try {
                            // The UUID from the lore wins; the snapshot's own UUID is used when
                            // the lore gave none.
                            UUID uuidToUse = finalUuid != null ? finalUuid : snapshot.getPlayerUuid();
                            if (snapshot.getSnapshotType().endsWith("_EC")) {
                                if (onlineTarget != null && onlineTarget.isOnline()) {
                                    onlineTarget.getEnderChest().setContents(snapshot.getInventory());
                                    admin.sendMessage("§a✓ Successfully restored ender chest snapshot #" + snapshotId + " to " + targetName);
                                    onlineTarget.sendMessage("§aYour ender chest was restored from a backup by §e" + admin.getName());
                                } else {
                                    admin.sendMessage("§cRestoring live Ender Chest requires " + targetName + " to be online!");
                                }
                            } else if (snapshot.getSnapshotType().startsWith("VAULT_")) {
                                // The vault number is the rest of the type, so VAULT_3 restores
                                // vault 3.
                                int vaultNumber = Integer.parseInt(snapshot.getSnapshotType().replace("VAULT_", ""));
                                if (plugin.getVaultManager().isVaultSystemAvailable()) {
                                    org.bukkit.inventory.Inventory vaultInv = plugin.getVaultManager().getProvider().getVault(uuidToUse, vaultNumber);
                                    if (vaultInv != null) {
                                        // Only the first min(snapshot length, vault size) slots
                                        // are overwritten, so a 27-stack snapshot restored into a
                                        // 54-slot vault leaves slots 27 to 53 as they were.
                                        for (int i = 0; i < Math.min(snapshot.getInventory().length, vaultInv.getSize()); i++) {
                                            vaultInv.setItem(i, snapshot.getInventory()[i]);
                                        }
                                        plugin.getVaultManager().getProvider().saveVault(uuidToUse, vaultNumber, vaultInv);
                                        admin.sendMessage("§a✓ Successfully restored vault snapshot #" + snapshotId + " to " + targetName);
                                    }
                                }
                            } else {
                                if (onlineTarget != null && onlineTarget.isOnline()) {
                                    onlineTarget.getInventory().setStorageContents(snapshot.getInventory());
                                    onlineTarget.getInventory().setArmorContents(snapshot.getArmor());
                                    onlineTarget.getInventory().setItemInOffHand(snapshot.getOffhand());
                                    onlineTarget.updateInventory();
                                    admin.sendMessage("§a✓ Successfully restored inventory snapshot #" + snapshotId + " to " + targetName);
                                    onlineTarget.sendMessage("§aYour inventory was restored from a backup by §e" + admin.getName());
                                } else {
                                    admin.sendMessage("§cRestoring live inventory requires " + targetName + " to be online!");
                                }
                            }
                            // The preview closes after any branch that did not throw, whether or
                            // not anything was restored.
                            admin.closeInventory();
                        } catch (Exception e) {
                            admin.sendMessage("§cError restoring snapshot: " + e.getMessage());
                        }
                    });
                });
            }
        }
    }
}
