// Stand-in for the Bukkit API: org.bukkit.inventory.meta.ItemMeta (display name, lore, flags,
// persistent data). Handed out as a copy by ItemStack.getItemMeta, stored as a copy by setItemMeta.
package org.bukkit.inventory.meta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * A concrete serializable class here, where Bukkit's ItemMeta is an interface; clone gives the
 * copy its own lore list, its own flag set and persistent data made by copyOf.
 */
public class ItemMeta implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;
    private String displayName;
    private ArrayList<String> lore;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private PersistentDataContainer data = new PersistentDataContainer();

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    public void addItemFlags(ItemFlag... itemFlags) {
        Collections.addAll(flags, itemFlags);
    }

    public void removeItemFlags(ItemFlag... itemFlags) {
        for (ItemFlag f : itemFlags) flags.remove(f);
    }

    public Set<ItemFlag> getItemFlags() {
        return EnumSet.copyOf(flags);
    }

    public boolean hasItemFlag(ItemFlag flag) {
        return flags.contains(flag);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** Stand-in helper: true when the meta carries nothing, so the stack counts as having no meta. */
    public boolean isEmpty() {
        return displayName == null && !hasLore() && flags.isEmpty() && data.isEmpty();
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta m = (ItemMeta) super.clone();
            m.lore = lore == null ? null : new ArrayList<>(lore);
            m.flags = EnumSet.copyOf(flags);
            m.data = PersistentDataContainer.copyOf(data);
            return m;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) return false;
        ItemMeta m = (ItemMeta) o;
        return Objects.equals(displayName, m.displayName) && Objects.equals(getLore(), m.getLore())
                && flags.equals(m.flags) && data.equals(m.data);
    }

    @Override
    public int hashCode() {
        // Hashes only the name and lore, fewer fields than equals compares, yet metas that are
        // equal still hash alike.
        return Objects.hash(displayName, lore);
    }
}
