// Stands in for SmartBackpackX's backpack: a size, a name and the items by slot.
package me.ug88.smartbackpackx.backpack;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.inventory.ItemStack;

public class Backpack {

    private final int size;
    private final String name;
    private final Map<Integer, ItemStack> contents = new HashMap<>();

    public Backpack(int size, String name) {
        this.size = size;
        this.name = name;
    }

    public Map<Integer, ItemStack> getContents() {
        return contents;
    }

    public int getSize() {
        return size;
    }

    public String getName() {
        return name;
    }

    public Backpack copy() {
        Backpack out = new Backpack(size, name);
        contents.forEach((slot, item) -> out.contents.put(slot, item.clone()));
        return out;
    }
}
