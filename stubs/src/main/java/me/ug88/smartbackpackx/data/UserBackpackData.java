// Stands in for SmartBackpackX's per-player data: the player's backpacks and detached backpacks.
package me.ug88.smartbackpackx.data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.ug88.smartbackpackx.backpack.Backpack;

public class UserBackpackData {

    private final UUID owner;
    private final List<Backpack> backpacks = new ArrayList<>();
    private final List<Backpack> detachedBackpacks = new ArrayList<>();

    public UserBackpackData(UUID owner) {
        this.owner = owner;
    }

    public UUID getOwner() {
        return owner;
    }

    public List<Backpack> getBackpacks() {
        return backpacks;
    }

    public List<Backpack> getDetachedBackpacks() {
        return detachedBackpacks;
    }

    public UserBackpackData copy() {
        UserBackpackData out = new UserBackpackData(owner);
        backpacks.forEach(bp -> out.backpacks.add(bp.copy()));
        detachedBackpacks.forEach(bp -> out.detachedBackpacks.add(bp.copy()));
        return out;
    }
}
