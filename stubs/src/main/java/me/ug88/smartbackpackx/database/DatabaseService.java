// Stands in for SmartBackpackX's database: stored copies of each player's backpack data, kept in
// memory.
package me.ug88.smartbackpackx.database;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.ug88.smartbackpackx.data.UserBackpackData;

public class DatabaseService {

    private final Map<UUID, UserBackpackData> stored = new ConcurrentHashMap<>();

    public void saveUserData(UserBackpackData data) {
        stored.put(data.getOwner(), data.copy());
    }

    public UserBackpackData loadUserData(UUID owner) {
        UserBackpackData data = stored.get(owner);
        return data != null ? data.copy() : null;
    }
}
