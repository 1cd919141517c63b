// Stand-in for the Bukkit API: org.bukkit.inventory.Inventory. getItem hands out the stored stack
// itself (a live mirror, as on a real server); setItem stores a copy.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;
    private final InventoryType type;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public Inventory(InventoryHolder holder, int size, String title, InventoryType type) {
        this(holder, new ItemStack[size], title, type);
    }

    /** Stand-in constructor: an inventory over the given slot array (used by the shulker box state). */
    public Inventory(InventoryHolder holder, ItemStack[] items, String title, InventoryType type) {
        this.holder = holder;
        this.items = items;
        this.title = title;
        this.type = type;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return items.length;
    }

    public InventoryType getType() {
        return type;
    }

    /** Stand-in helper: the title given at creation. */
    public String getTitle() {
        return title;
    }

    public ItemStack getItem(int index) {
        return items[index];
    }

    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    public ItemStack[] getContents() {
        return items.clone();
    }

    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + items.length + " or less");
        }
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    public ItemStack[] getStorageContents() {
        return getContents();
    }

    public void setStorageContents(ItemStack[] contents) {
        setContents(contents);
    }

    public void clear() {
        for (int i = 0; i < items.length; i++) items[i] = null;
    }

    public void clear(int index) {
        items[index] = null;
    }

    public boolean isEmpty() {
        for (ItemStack i : items) if (i != null) return false;
        return true;
    }

    public List<HumanEntity> getViewers() {
        return new ArrayList<>(viewers);
    }

    /** Stand-in helper: called by the player when a view on this inventory opens or closes. */
    public void viewerOpened(HumanEntity viewer, boolean open) {
        if (open) viewers.add(viewer);
        else viewers.remove(viewer);
    }

    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) if (items[i] == null) return i;
        return -1;
    }

    public int first(Material material) {
        for (int i = 0; i < items.length; i++) if (items[i] != null && items[i].getType() == material) return i;
        return -1;
    }

    public boolean contains(Material material) {
        return first(material) >= 0;
    }

    public void remove(Material material) {
        for (int i = 0; i < items.length; i++) if (items[i] != null && items[i].getType() == material) items[i] = null;
    }

    /** Slots addItem may fill: all of them, except for the player inventory (storage only). */
    int storageSize() {
        return items.length;
    }

    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < stacks.length; n++) {
            ItemStack stack = stacks[n];
            // A null element is skipped silently here, whereas Bukkit's addItem throws
            // IllegalArgumentException for a null item.
            if (stack == null || stack.getType().isAir()) continue;
            int remaining = stack.getAmount();
            int max = stack.getMaxStackSize();
            for (int i = 0; i < storageSize() && remaining > 0; i++) {
                if (items[i] != null && items[i].isSimilar(stack) && items[i].getAmount() < max) {
                    int move = Math.min(remaining, max - items[i].getAmount());
                    items[i].setAmount(items[i].getAmount() + move);
                    remaining -= move;
                }
            }
            for (int i = 0; i < storageSize() && remaining > 0; i++) {
                if (items[i] == null) {
                    ItemStack put = stack.clone();
                    put.setAmount(Math.min(remaining, max));
                    items[i] = put;
                    remaining -= put.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = stack.clone();
                rest.setAmount(remaining);
                left.put(n, rest);
            }
        }
        return left;
    }
}
