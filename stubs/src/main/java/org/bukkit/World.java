// Stand-in for the Bukkit API: org.bukkit.World. Dropping an item prints
// "[<world>] dropped <MATERIAL> x<amount> by <player>".
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final UUID uid;

    public World(String name) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public Location getSpawnLocation() {
        // Always 0, 64, 0 here; Bukkit returns each world's stored spawn point.
        return new Location(this, 0, 64, 0);
    }

    public List<Player> getPlayers() {
        List<Player> list = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) if (p.getWorld() == this) list.add(p);
        return list;
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        // Same as dropItem here; Bukkit adds a small random offset.
        return dropItem(location, item);
    }

    public Item dropItem(Location location, ItemStack item) {
        String by = location.standInDropper();
        standin.StandInServer.print("[" + name + "] dropped " + item.getType() + " x" + item.getAmount()
                + (by != null ? " by " + by : ""));
        return new Item(location.clone(), item.clone());
    }
}
