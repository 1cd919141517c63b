// Stands in for SmartBackpackX's backpack manager: the players' loaded backpack data, read from
// and written back to the DatabaseService stand-in.
package me.ug88.smartbackpackx.backpack;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.ug88.smartbackpackx.data.UserBackpackData;
import me.ug88.smartbackpackx.database.DatabaseService;
import org.bukkit.Bukkit;

public class BackpackManager {

    private final DatabaseService databaseService;
    private final Map<UUID, UserBackpackData> loaded = new ConcurrentHashMap<>();

    public BackpackManager(DatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    public UserBackpackData loadOrGetPlayerData(UUID owner) {
        return loaded.computeIfAbsent(owner, k -> {
            UserBackpackData stored = databaseService.loadUserData(k);
            return stored != null ? stored : new UserBackpackData(k);
        });
    }

    public void saveAndUnloadIfOffline(UUID owner) {
        UserBackpackData data = loaded.get(owner);
        if (data == null) return;
        databaseService.saveUserData(data);
        if (Bukkit.getPlayer(owner) == null) {
            loaded.remove(owner);
        }
    }
}
