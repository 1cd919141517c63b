/*
 * Builds and recognises the GUI items for a two-step clear action, marking each one with a string
 * tag in the item's persistent data container under a key scoped to the plugin. The tag is a Kind
 * name, a colon and a state: "idle" for the torch button, or "waiting" or "ready" for the confirm
 * pane. The predicates and getKind all read the tag back through readState, so items are judged by
 * their tag and not by their material or display name. Callers decide when to swap one item for
 * the next.
 */
package org.SELBEBEX.openInv.utils;

import org.SELBEBEX.openInv.OpenInv;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class GuiClearButtons {

    /**
     * Kind names are stored verbatim in tags, so renaming a constant stops getKind and
     * isIdleClearButton from matching items tagged under the old name.
     */
    public enum Kind {
        INVENTORY,
        ENDER_CHEST
    }

    private static final String KEY = "gui_clear";

    private GuiClearButtons() {}

    /**
     * A new key is built on each call, but NamespacedKey equality depends on the namespace and key
     * string, so writes and reads still match.
     */
    private static NamespacedKey key(OpenInv plugin) {
        return new NamespacedKey(plugin, KEY);
    }

    public static ItemStack createClearButton(OpenInv plugin, Kind kind) {
        String name = kind == Kind.INVENTORY ? "§cClear Inventory" : "§c§lClear Ender Chest";

        ItemStack item = new ItemStack(Material.REDSTONE_TORCH);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
            // For example, Kind.INVENTORY gives the tag "INVENTORY:idle", and isIdleClearButton
            // compares against that whole string.
            meta.getPersistentDataContainer().set(key(plugin), PersistentDataType.STRING, kind.name() + ":idle");
            item.setItemMeta(meta);
        }
        return item;
    }

    public static ItemStack createConfirmPane(OpenInv plugin, Kind kind, boolean ready) {
        ItemStack item = new ItemStack(Material.YELLOW_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (ready) {
                meta.setDisplayName("§eClick again to clear");
                meta.setLore(java.util.Arrays.asList("§7This will remove all items."));
            } else {
                meta.setDisplayName("§6Please wait...");
                meta.setLore(java.util.Arrays.asList("§7Click again shortly to clear."));
            }
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
            // For example, ENDER_CHEST with ready true gives "ENDER_CHEST:ready", and with ready
            // false gives "ENDER_CHEST:waiting".
            meta.getPersistentDataContainer().set(key(plugin), PersistentDataType.STRING,
                    kind.name() + ":" + (ready ? "ready" : "waiting"));
            item.setItemMeta(meta);
        }
        return item;
    }

    public static boolean isConfirmPane(OpenInv plugin, ItemStack item) {
        String state = readState(plugin, item);
        // Idle buttons end in ":idle", so they are not counted as confirm panes.
        return state != null && (state.endsWith(":waiting") || state.endsWith(":ready"));
    }

    public static boolean isConfirmReady(OpenInv plugin, ItemStack item) {
        String state = readState(plugin, item);
        return state != null && state.endsWith(":ready");
    }

    public static Kind getKind(OpenInv plugin, ItemStack item) {
        String state = readState(plugin, item);
        if (state == null) return null;
        int idx = state.indexOf(':');
        // Rejects a tag with no colon (idx -1) and a tag with an empty prefix such as ":ready"
        // (idx 0).
        if (idx <= 0) return null;
        try {
            return Kind.valueOf(state.substring(0, idx));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean isIdleClearButton(OpenInv plugin, ItemStack item, Kind kind) {
        String state = readState(plugin, item);
        return state != null && state.equals(kind.name() + ":idle");
    }

    /**
     * Returns null for a null item, an item without meta or an untagged item, and every public
     * check treats null as "not one of these buttons".
     */
    private static String readState(OpenInv plugin, ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta()
                .getPersistentDataContainer()
                .get(key(plugin), PersistentDataType.STRING);
    }
}
