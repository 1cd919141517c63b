/*
 * Builds bundle items on servers that may or may not have bundles. A static block probes once, at
 * class load, for the BUNDLE material and for the BundleMeta setItems and addItem methods.
 * createBundle relies on that result: it returns null when bundles are unsupported. Otherwise it
 * fills the meta with setItems if it can and falls back to addItem.
 */
package org.SELBEBEX.openInv.utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Bundle utilities.
 * Uses reflection so it works whether or not the server API has bundles.
 */
public class BundleUtils {

    /**
     * The static block works on locals and assigns these finals once at its end; an exception
     * midway sets supported to false even if the meta class was already found.
     */
    private static final boolean supportsBundles;
    private static final Method addItemMethod;
    private static final Method setItemsMethod;
    private static final Class<?> bundleMetaClass;

    static {
        boolean supported = false;
        Method add = null;
        Method set = null;
        Class<?> metaClass = null;

        try {
            // Check if Material.BUNDLE exists
            if (Material.getMaterial("BUNDLE") != null) {
                metaClass = Class.forName("org.bukkit.inventory.meta.BundleMeta");

                // Try setItems API
                try {
                    set = metaClass.getMethod("setItems", List.class);
                } catch (NoSuchMethodException ignored) {}

                try {
                    add = metaClass.getMethod("addItem", ItemStack.class);
                } catch (NoSuchMethodException ignored) {}

                // Either method alone is enough to fill a bundle.
                supported = set != null || add != null;
            }
        } catch (Exception e) {
            supported = false;
        }

        supportsBundles = supported;
        addItemMethod = add;
        setItemsMethod = set;
        bundleMetaClass = metaClass;
    }

    public static boolean isSupported() {
        return supportsBundles;
    }

    /**
     * Creates a bundle ItemStack with the given items.
     * Uses reflection to ensure compatibility across API versions.
     */
    public static ItemStack createBundle(List<ItemStack> items) {
        // Callers get null both when bundles are unsupported and when creation fails below.
        if (!supportsBundles) return null;

        try {
            ItemStack bundle = new ItemStack(Material.getMaterial("BUNDLE"));
            ItemMeta meta = bundle.getItemMeta();

            // If the meta is not a BundleMeta, an empty bundle is returned.
            if (bundleMetaClass.isInstance(meta)) {
                // Sanitize items
                List<ItemStack> cleanItems = new ArrayList<>();
                // Null and AIR entries are dropped and the rest cloned, so the bundle never shares
                // the caller's stacks.
                for (ItemStack item : items) {
                    if (item != null && item.getType() != Material.AIR) {
                        cleanItems.add(item.clone());
                    }
                }

                boolean updated = false;

                // Strategy 1: Try setItems
                if (setItemsMethod != null) {
                    try {
                        setItemsMethod.invoke(meta, cleanItems);
                        updated = true;
                    } catch (Exception ignored) {}
                }

                // Strategy 2: Try addItem
                if (!updated && addItemMethod != null && !cleanItems.isEmpty()) {
                    try {
                        // Try bulk add first
                        ItemStack[] array = cleanItems.toArray(new ItemStack[0]);
                        // addItemMethod was looked up with a single ItemStack parameter, so
                        // passing an array makes invoke throw IllegalArgumentException and control
                        // reaches the per-item loop.
                        addItemMethod.invoke(meta, (Object) array);
                    } catch (Exception e) {
                        // Fallback: add one by one until it fails
                        for (ItemStack item : cleanItems) {
                            try {
                                addItemMethod.invoke(meta, item);
                            } catch (Exception inner) { break; }
                        }
                    }
                }

                // getItemMeta hands back a copy, so the changes take effect only once the meta is
                // set back.
                bundle.setItemMeta(meta);
            }
            return bundle;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
