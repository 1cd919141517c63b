/*
 * Builds a configurable editing view of a target player's inventory for an admin, laid out
 * entirely from the gui-settings.inventory config section. Filler panes are placed first, then
 * copies of the storage, armor and offhand stacks, then the buttons, so a later item overwrites an
 * earlier one that shares its slot. Any slot outside 0 to size-1 is skipped rather than rejected.
 * Once the view opens, the admin is registered as watching the target with the inventory manager.
 */
package org.SELBEBEX.openInv.gui;

import java.util.List;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.utils.GuiClearButtons;
import org.SELBEBEX.openInv.utils.GuiPlaceholders;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class InventoryGUI {
    private final OpenInv plugin;

    public InventoryGUI(OpenInv plugin) {
        this.plugin = plugin;
    }

    public void openInventory(Player admin, Player target) {

        try {
            // Without this section or its slots subsection the admin gets an error message and
            // nothing opens.
            ConfigurationSection guiSettings = plugin.getConfig().getConfigurationSection("gui-settings.inventory");
            if (guiSettings == null) {
                admin.sendMessage("§cConfiguration error: gui-settings.inventory not found!");
                return;
            }

            String title = guiSettings.getString("title", "§eEditing: §b%player%")
                    .replace("%player%", target.getName());
            // createInventory needs a multiple of 9; any other size throws, and the catch below
            // reports it to the admin.
            int size = guiSettings.getInt("size", 54);
            Inventory gui = Bukkit.createInventory(null, size, title);

            ConfigurationSection slotConfig = guiSettings.getConfigurationSection("slots");
            if (slotConfig == null) {
                admin.sendMessage("§cConfiguration error: gui-settings.inventory.slots not found!");
                return;
            }

            ItemStack fillerItem = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta meta = fillerItem.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(" ");
                fillerItem.setItemMeta(meta);
            }

            List<Integer> fillerSlots = slotConfig.getIntegerList("filler");
            fillerSlots.forEach(fillerSlot -> {
                if (fillerSlot >= 0 && fillerSlot < size) {
                    gui.setItem(fillerSlot, fillerItem);
                }
            });

            ItemStack[] storage = target.getInventory().getStorageContents();
            List<Integer> mainSlots = slotConfig.getIntegerList("main");
            // Entry i of the main list receives storage index i, and at most 36 entries are read.
            // In Bukkit's storage order indexes 0 to 8 are the hotbar, so a list starting [45, 46]
            // puts the first two hotbar stacks in slots 45 and 46, and a 9-entry list shows only
            // the hotbar.
            for (int i = 0; i < Math.min(mainSlots.size(), 36); i++) {
                int slot = mainSlots.get(i);
                if (slot >= 0 && slot < size) {
                    gui.setItem(slot, storage[i] != null ? storage[i].clone() : null);
                }
            }

            ItemStack[] armor = target.getInventory().getArmorContents();
            // The list is read helmet first, but getArmorContents runs boots first, hence the
            // reversed indexes 3 to 0; a list of fewer than four entries shows no armor at all.
            List<Integer> armorSlots = slotConfig.getIntegerList("armor");
            if (armorSlots.size() >= 4) {
                if (armorSlots.get(0) >= 0 && armorSlots.get(0) < size) {
                    gui.setItem(armorSlots.get(0), armor[3] != null ? armor[3].clone() : createPlaceholder("§7Empty Helmet Slot"));
                }
                if (armorSlots.get(1) >= 0 && armorSlots.get(1) < size) {
                    gui.setItem(armorSlots.get(1), armor[2] != null ? armor[2].clone() : createPlaceholder("§7Empty Chestplate Slot"));
                }
                if (armorSlots.get(2) >= 0 && armorSlots.get(2) < size) {
                    gui.setItem(armorSlots.get(2), armor[1] != null ? armor[1].clone() : createPlaceholder("§7Empty Leggings Slot"));
                }
                if (armorSlots.get(3) >= 0 && armorSlots.get(3) < size) {
                    gui.setItem(armorSlots.get(3), armor[0] != null ? armor[0].clone() : createPlaceholder("§7Empty Boots Slot"));
                }
            }

            int offhandSlot = slotConfig.getInt("offhand", 49);
            if (offhandSlot >= 0 && offhandSlot < size) {
                ItemStack offhand = target.getInventory().getItemInOffHand();
                // An empty offhand can come back as AIR rather than null, so both cases show the
                // placeholder.
                gui.setItem(offhandSlot, offhand != null && offhand.getType() != Material.AIR ? offhand.clone() : createPlaceholder("§7Empty Offhand Slot"));
            }

            ConfigurationSection buttonConfig = guiSettings.getConfigurationSection("buttons");
            // Without a buttons section none of the three buttons is placed; inside it, each
            // default sits in the last row of a 54-slot view.
            if (buttonConfig != null) {
                int ecSlot = buttonConfig.getInt("enderchest", 51);
                int clearSlot = buttonConfig.getInt("clear", 52);
                int closeSlot = buttonConfig.getInt("close", 53);
                if (ecSlot >= 0 && ecSlot < size) {
                    gui.setItem(ecSlot, createIcon(Material.ENDER_CHEST, "§dOpen Ender Chest"));
                }
                if (clearSlot >= 0 && clearSlot < size) {
                    gui.setItem(clearSlot, GuiClearButtons.createClearButton(plugin, GuiClearButtons.Kind.INVENTORY));
                }
                if (closeSlot >= 0 && closeSlot < size) {
                    gui.setItem(closeSlot, createIcon(Material.BARRIER, "§4Close Inventory"));
                }
            }

            admin.openInventory(gui);
            // Registered only after the view is open, and not at all if any earlier step threw.
            plugin.getInventoryManager().setWatching(admin, target);
        } catch (Exception e) {
            admin.sendMessage("§cError opening inventory: " + e.getMessage());
            plugin.getLogger().warning("Exception in InventoryGUI: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private ItemStack createIcon(Material material, String name) {

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Empty equipment slots get their item from GuiPlaceholders instead of a plain icon.
     */
    private ItemStack createPlaceholder(String name) {
        return GuiPlaceholders.createEquipmentPlaceholder(plugin, name);
    }
}
