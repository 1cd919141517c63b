// Stand-in for the Bukkit API: org.bukkit.inventory.ItemStack (type, amount, meta; compared by value;
// Java-serializable so BukkitObjectOutputStream can write it).
package org.bukkit.inventory;

import java.io.Serializable;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public ItemStack(ItemStack stack) {
        this.type = stack.type;
        this.amount = stack.amount;
        this.meta = stack.meta == null ? null : stack.meta.clone();
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** A copy of the meta (changes apply only through setItemMeta); null for AIR. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta != null ? meta.clone() : newMeta(type);
    }

    /**
     * This stub always returns true and stores any meta on any material, AIR included. Bukkit
     * returns false when the meta cannot be applied to the material.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null || itemMeta.isEmpty() ? null : itemMeta.clone();
        return true;
    }

    /**
     * Only shulker boxes and bundles get their own meta class in this stub. Bukkit gives many more
     * materials a specific ItemMeta subtype, such as books, potions and leather armour.
     */
    private static ItemMeta newMeta(Material type) {
        if (type.name().endsWith("SHULKER_BOX")) return new BlockStateMeta();
        if (type == Material.BUNDLE) return new BundleMeta();
        return new ItemMeta();
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && (other == this || type == other.type && Objects.equals(meta, other.meta));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && amount == s.amount && isSimilar(s);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(this);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta.getDisplayName() : "") + "}";
    }
}
