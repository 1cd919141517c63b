// Stand-in for the Bukkit API: org.bukkit.inventory.meta.BundleMeta.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.inventory.ItemStack;

public class BundleMeta extends ItemMeta {
    private static final long serialVersionUID = 1L;
    private ArrayList<ItemStack> items = new ArrayList<>();

    public boolean hasItems() {
        return !items.isEmpty();
    }

    public List<ItemStack> getItems() {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack i : items) copy.add(i.clone());
        return copy;
    }

    public void setItems(List<ItemStack> list) {
        items = new ArrayList<>();
        if (list != null) for (ItemStack i : list) addItem(i);
    }

    /**
     * This stub silently skips null and air. Bukkit throws IllegalArgumentException for them.
     */
    public void addItem(ItemStack item) {
        if (item != null && !item.getType().isAir()) items.add(item.clone());
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && items.isEmpty();
    }

    @Override
    public BundleMeta clone() {
        BundleMeta m = (BundleMeta) super.clone();
        m.items = new ArrayList<>();
        for (ItemStack i : items) m.items.add(i.clone());
        return m;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && items.equals(((BundleMeta) o).items);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
