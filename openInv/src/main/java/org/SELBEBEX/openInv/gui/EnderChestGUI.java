/*
 * Builds a 36-slot view of a target player's ender chest for an admin. The top three rows hold
 * copies of the chest's 27 stacks, and the bottom row holds filler panes plus configurable
 * buttons. After the view opens, the ender chest manager registers the admin as watching the
 * target and stores the target's current chest as history.
 */
package org.SELBEBEX.openInv.gui;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.managers.EnderChestManager;
import org.SELBEBEX.openInv.utils.ConfigUtils;
import org.SELBEBEX.openInv.utils.GuiClearButtons;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class EnderChestGUI {
    private final OpenInv plugin;
    private final ConfigUtils config;
    private final EnderChestManager enderChestManager;
    /**
     * Built once in the constructor and placed in every bottom-row slot of each view this instance
     * opens.
     */
    private final ItemStack fillerItem;

    public EnderChestGUI(OpenInv plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigUtils();
        this.enderChestManager = plugin.getEnderChestManager();
        this.fillerItem = createFillerItem();
    }

    public void openEnderChest(Player admin, Player target) {

        try {
            String title = config.getString("gui-settings.enderchest.title", "§5Ender Chest: §b%player%")
                    .replace("%player%", target.getName());
            Inventory gui = Bukkit.createInventory(null, 36, title);

            // The bottom row is filled first, so the buttons set below overwrite the panes in
            // their slots.
            for (int i = 27; i < 36; i++) {
                gui.setItem(i, fillerItem);
            }

            // A slot of -1 leaves that button out; the defaults 30, 31 and 32 sit in the middle of
            // the bottom row.
            int invSlot = config.getInt("gui-settings.enderchest.buttons.inventory", 30);
            int closeSlot = config.getInt("gui-settings.enderchest.buttons.close", 31);
            int clearSlot = config.getInt("gui-settings.enderchest.buttons.clear", 32);

            if (invSlot != -1) {
                ItemStack invButton = createButton(Material.CHEST, "§a§lOpen Inventory");
                gui.setItem(invSlot, invButton);
            }
            if (closeSlot != -1) {
                ItemStack closeButton = createButton(Material.BARRIER, "§c§lClose");
                gui.setItem(closeSlot, closeButton);
            }
            if (clearSlot != -1) {
                gui.setItem(clearSlot, GuiClearButtons.createClearButton(plugin, GuiClearButtons.Kind.ENDER_CHEST));
            }

            ItemStack[] enderContents = target.getEnderChest().getContents();
            // Slots 0 to 26 get clones, so the view holds copies rather than the target's own
            // stacks; a chest with fewer than 27 slots would throw here and end in the catch
            // below.
            for (int i = 0; i < 27; i++) {
                gui.setItem(i, enderContents[i] != null ? enderContents[i].clone() : null);
            }

            admin.openInventory(gui);
            enderChestManager.setWatching(admin, target);

            enderChestManager.storeEnderChestHistory(target);

        } catch (Exception e) {
            admin.sendMessage("§cError opening ender chest: " + e.getMessage());
            plugin.getLogger().warning("Error opening ender chest GUI: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private ItemStack createFillerItem() {
        ItemStack item = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(" ");
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createButton(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }
}
