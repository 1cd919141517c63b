// Stand-in for the Bukkit API: org.bukkit.inventory.PlayerInventory, 41 slots: storage 0-35 (hotbar
// 0-8), armour 36-39 (boots, leggings, chestplate, helmet), off-hand 40.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class PlayerInventory extends Inventory {
    public PlayerInventory(HumanEntity holder) {
        super(holder, 41, "Inventory", InventoryType.PLAYER);
    }

    @Override
    public HumanEntity getHolder() {
        return (HumanEntity) super.getHolder();
    }

    @Override
    int storageSize() {
        return 36;
    }

    @Override
    public ItemStack[] getStorageContents() {
        return slice(0, 36);
    }

    @Override
    public void setStorageContents(ItemStack[] contents) {
        if (contents.length > 36) throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected 36 or less");
        for (int i = 0; i < 36; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    public ItemStack[] getArmorContents() {
        return slice(36, 4);
    }

    public void setArmorContents(ItemStack[] items) {
        if (items.length > 4) throw new IllegalArgumentException("Invalid armor size (" + items.length + "); expected 4 or less");
        for (int i = 0; i < 4; i++) setItem(36 + i, i < items.length ? items[i] : null);
    }

    public ItemStack[] getExtraContents() {
        return slice(40, 1);
    }

    public ItemStack getBoots() {
        return getItem(36);
    }

    public void setBoots(ItemStack item) {
        setItem(36, item);
    }

    public ItemStack getLeggings() {
        return getItem(37);
    }

    public void setLeggings(ItemStack item) {
        setItem(37, item);
    }

    public ItemStack getChestplate() {
        return getItem(38);
    }

    public void setChestplate(ItemStack item) {
        setItem(38, item);
    }

    public ItemStack getHelmet() {
        return getItem(39);
    }

    public void setHelmet(ItemStack item) {
        setItem(39, item);
    }

    /** An AIR stack, never null, when the hand is empty. */
    public ItemStack getItemInOffHand() {
        ItemStack i = getItem(40);
        return i != null ? i : new ItemStack(Material.AIR, 0);
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(40, item);
    }

    /**
     * This stub always gives 0, so both main-hand methods use the first hotbar slot. In Bukkit
     * this is the hotbar slot the player has selected, 0-8.
     */
    public int getHeldItemSlot() {
        return 0;
    }

    /** An AIR stack, never null, when the hand is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack i = getItem(0);
        return i != null ? i : new ItemStack(Material.AIR, 0);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }

    private ItemStack[] slice(int from, int length) {
        ItemStack[] all = getContents();
        ItemStack[] out = new ItemStack[length];
        System.arraycopy(all, from, out, 0, length);
        return out;
    }
}
