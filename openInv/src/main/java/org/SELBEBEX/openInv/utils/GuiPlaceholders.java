/*
 * Creates gray glass panes that stand in for empty equipment slots and recognises them later. A
 * pane is marked with a byte under a key scoped to the plugin. The check first requires the
 * material and item meta. It then looks for that marker through the plugin singleton, and if there
 * is no marker it falls back to a display-name prefix.
 */
package org.SELBEBEX.openInv.utils;

import org.SELBEBEX.openInv.OpenInv;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class GuiPlaceholders {

    private static final String EQUIPMENT_PLACEHOLDER_KEY = "equipment_placeholder";

    private GuiPlaceholders() {
    }

    public static NamespacedKey equipmentPlaceholderKey(OpenInv plugin) {
        return new NamespacedKey(plugin, EQUIPMENT_PLACEHOLDER_KEY);
    }

    public static ItemStack createEquipmentPlaceholder(OpenInv plugin, String name) {
        ItemStack item = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.addItemFlags(
                    ItemFlag.HIDE_ATTRIBUTES,
                    ItemFlag.HIDE_ENCHANTS,
                    ItemFlag.HIDE_UNBREAKABLE
            );
            // Only the presence of the byte matters, because isEquipmentPlaceholder never reads
            // its value.
            meta.getPersistentDataContainer().set(
                    equipmentPlaceholderKey(plugin),
                    PersistentDataType.BYTE,
                    (byte) 1
            );
            item.setItemMeta(meta);
        }
        return item;
    }

    public static boolean isEquipmentPlaceholder(ItemStack item) {
        if (item == null || item.getType() != Material.GRAY_STAINED_GLASS_PANE || !item.hasItemMeta()) {
            return false;
        }
        // This method takes no plugin argument, so the key comes from the singleton; if the
        // singleton is null, the marker lookup is skipped and only the name test decides.
        OpenInv plugin = OpenInv.getInstance();
        if (plugin != null) {
            Byte marker = item.getItemMeta().getPersistentDataContainer().get(
                    equipmentPlaceholderKey(plugin),
                    PersistentDataType.BYTE
            );
            if (marker != null) {
                return true;
            }
        }
        // An untagged gray pane named, for example, "§7Empty Boots" still counts, so names passed
        // to createEquipmentPlaceholder with this prefix pass both tests.
        return item.getItemMeta().hasDisplayName()
                && item.getItemMeta().getDisplayName().startsWith("§7Empty ");
    }
}
