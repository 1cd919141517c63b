// Stand-in for the Bukkit API: org.bukkit.block.ShulkerBox, a state with a 27-slot inventory.
package org.bukkit.block;

import java.util.Arrays;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * A concrete serializable class here, while in Bukkit ShulkerBox and BlockState are interfaces
 * implemented by the server.
 */
public class ShulkerBox extends BlockState {
    private static final long serialVersionUID = 1L;
    private final ItemStack[] contents = new ItemStack[27];
    private transient Inventory inventory;

    public Inventory getInventory() {
        if (inventory == null) inventory = new Inventory(null, contents, "Shulker Box", InventoryType.SHULKER_BOX);
        return inventory;
    }

    @Override
    public ShulkerBox copy() {
        ShulkerBox b = new ShulkerBox();
        for (int i = 0; i < 27; i++) b.contents[i] = contents[i] == null ? null : contents[i].clone();
        return b;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack i : contents) if (i != null) return false;
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ShulkerBox b && Arrays.equals(contents, b.contents);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(contents);
    }
}
