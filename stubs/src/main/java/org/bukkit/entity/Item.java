// Stand-in for the Bukkit API: org.bukkit.entity.Item, an item lying in a world.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public class Item implements Entity {
    private final UUID id = UUID.randomUUID();
    /**
     * Fixed at construction, so this item never moves, whereas a real dropped item's location
     * changes as it falls.
     */
    private final Location location;
    private ItemStack stack;
    private int pickupDelay;

    public Item(Location location, ItemStack stack) {
        this.location = location;
        this.stack = stack;
    }

    public ItemStack getItemStack() {
        return stack;
    }

    public void setItemStack(ItemStack stack) {
        this.stack = stack;
    }

    public int getPickupDelay() {
        return pickupDelay;
    }

    public void setPickupDelay(int delay) {
        this.pickupDelay = delay;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }
}
