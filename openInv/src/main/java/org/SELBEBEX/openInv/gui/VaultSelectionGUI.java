package org.SELBEBEX.openInv.gui;

import java.util.Arrays;
import java.util.UUID;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.utils.MessageUtils;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * 54-slot list of a player's vaults; clicks are handled in InventoryListener, which finds this
 * holder on the view. Slots 0-44 hold one CHEST per vault, named "Private Vault #N" (the listener
 * reads N back from the name). Control row: 45 back to history (history mode only), 48 previous
 * page, 49 close, 50 next page; the other row slots are filler.
 */
public class VaultSelectionGUI implements InventoryHolder {
    private static final int VAULTS_PER_PAGE = 45;

    private final OpenInv plugin;
    private Inventory inventory;
    private UUID targetUUID;
    private String targetName;
    private int page;
    private boolean historyMode;

    public VaultSelectionGUI(OpenInv plugin) {
        this.plugin = plugin;
    }

    /**
     * In history mode a click on a vault opens its snapshots; otherwise left click opens the vault
     * and right click its snapshots. Without a vault plug-in the admin is told and nothing opens.
     */
    public void openGUI(Player admin, UUID targetUUID, String targetName, int page, boolean historyMode) {
        if (!plugin.getVaultManager().isVaultSystemAvailable()) {
            MessageUtils.sendConfigMessage(admin, "command.vault.not-available",
                    "&cNo vault plugin (PriVault or SmartBackpackX) is available.");
            return;
        }
        this.targetUUID = targetUUID;
        this.targetName = targetName;
        this.page = page;
        this.historyMode = historyMode;

        int vaultCount = plugin.getVaultManager().getProvider().getVaultCount(targetUUID);
        inventory = Bukkit.createInventory(this, 54, "§0" + targetName + "'s Vaults");

        for (int i = 0; i < VAULTS_PER_PAGE; i++) {
            int vaultNumber = page * VAULTS_PER_PAGE + i + 1;
            if (vaultNumber > vaultCount) break;
            inventory.setItem(i, createItem(Material.CHEST, "§ePrivate Vault #" + vaultNumber, historyMode
                    ? new String[]{"§7Click to view its snapshots"}
                    : new String[]{"§7Left-click to open", "§7Right-click to view its snapshots"}));
        }

        for (int slot = 45; slot < 54; slot++) {
            inventory.setItem(slot, createItem(Material.GRAY_STAINED_GLASS_PANE, "§r"));
        }
        if (historyMode) {
            inventory.setItem(45, createItem(Material.ARROW, "§eBack to History"));
        }
        if (page > 0) {
            inventory.setItem(48, createItem(Material.ARROW, "§ePrevious Page"));
        }
        inventory.setItem(49, createItem(Material.BARRIER, "§cClose Menu"));
        // Same rule as the listener's next-page click: more vaults exist past this page.
        if (vaultCount > (page + 1) * VAULTS_PER_PAGE) {
            inventory.setItem(50, createItem(Material.ARROW, "§eNext Page"));
        }

        admin.openInventory(inventory);
    }

    private ItemStack createItem(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore.length > 0) {
                meta.setLore(Arrays.asList(lore));
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public UUID getTargetUUID() {
        return targetUUID;
    }

    public String getTargetName() {
        return targetName;
    }

    public int getPage() {
        return page;
    }

    public boolean isHistoryMode() {
        return historyMode;
    }
}
