// Stand-in for the Bukkit API: org.bukkit.event.entity.EntityPickupItemEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Holds any Entity, where Bukkit's takes and returns a LivingEntity; remaining is kept as given.
 */
public class EntityPickupItemEvent extends Event implements Cancellable {
    private final Entity entity;
    private final Item item;
    private final int remaining;
    private boolean cancel;

    public EntityPickupItemEvent(Entity entity, Item item, int remaining) {
        this.entity = entity;
        this.item = item;
        this.remaining = remaining;
    }

    public Entity getEntity() {
        return entity;
    }

    public Item getItem() {
        return item;
    }

    public int getRemaining() {
        return remaining;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
}
