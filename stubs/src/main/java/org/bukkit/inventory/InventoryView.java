// Stand-in for the Bukkit API: org.bukkit.inventory.InventoryView. Raw slots past the top inventory
// map to the player's inventory: storage 9-35 first, then the hotbar 0-8. The player's own view (no
// container open) has a 5-slot crafting top: raw 5-8 armour (helmet first), 9-35 storage, 36-44
// hotbar, 45 off-hand.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class InventoryView {
    public static final int OUTSIDE = -999;
    private final HumanEntity player;
    private final Inventory top;
    private final PlayerInventory bottom;
    private final String title;

    public InventoryView(HumanEntity player, Inventory top, PlayerInventory bottom, String title) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
        this.title = title;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public PlayerInventory getBottomInventory() {
        return bottom;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public String getTitle() {
        return title;
    }

    public InventoryType getType() {
        return top.getType();
    }

    public ItemStack getCursor() {
        return player.getItemOnCursor();
    }

    public void setCursor(ItemStack item) {
        player.setItemOnCursor(item);
    }

    public int countSlots() {
        return top.getSize() + (top.getType() == InventoryType.CRAFTING ? 41 : 36);
    }

    public int convertSlot(int rawSlot) {
        int n = top.getSize();
        if (rawSlot < n) return rawSlot;
        if (top.getType() == InventoryType.CRAFTING) {
            if (rawSlot <= 8) return 39 - (rawSlot - 5);
            if (rawSlot <= 35) return rawSlot;
            if (rawSlot <= 44) return rawSlot - 36;
            return 40;
        }
        int i = rawSlot - n;
        return i < 27 ? i + 9 : i - 27;
    }

    public Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : bottom;
    }

    /**
     * This stub reports only OUTSIDE, QUICKBAR or CONTAINER, so the armour slots 5-8 of the
     * player's own view count as CONTAINER here. Bukkit also reports RESULT, CRAFTING, ARMOR and
     * FUEL slots.
     */
    public InventoryType.SlotType getSlotType(int rawSlot) {
        if (getInventory(rawSlot) == null) return InventoryType.SlotType.OUTSIDE;
        if (rawSlot >= top.getSize() && convertSlot(rawSlot) < 9) return InventoryType.SlotType.QUICKBAR;
        return InventoryType.SlotType.CONTAINER;
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inv = getInventory(rawSlot);
        return inv == null ? null : inv.getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        Inventory inv = getInventory(rawSlot);
        if (inv != null) inv.setItem(convertSlot(rawSlot), item);
    }

    public void close() {
        player.closeInventory();
    }
}
