// Stands in for the SmartBackpackX plug-in: the plug-in object OpenInv's SmartBackpackXProvider
// finds by the name "SmartBackpackX", plus addBackpack for the stand-in console's backpack line.
package me.ug88.smartbackpackx;

import java.util.UUID;

import me.ug88.smartbackpackx.backpack.Backpack;
import me.ug88.smartbackpackx.backpack.BackpackManager;
import me.ug88.smartbackpackx.database.DatabaseService;
import org.bukkit.plugin.java.JavaPlugin;

public class SmartBackpackX extends JavaPlugin {

    private DatabaseService databaseService;
    private BackpackManager backpackManager;

    @Override
    public void onEnable() {
        databaseService = new DatabaseService();
        backpackManager = new BackpackManager(databaseService);
    }

    public BackpackManager getBackpackManager() {
        return backpackManager;
    }

    public DatabaseService getDatabaseService() {
        return databaseService;
    }

    public void addBackpack(UUID owner, int size, String name) {
        backpackManager.loadOrGetPlayerData(owner).getBackpacks().add(new Backpack(size, name));
        backpackManager.saveAndUnloadIfOffline(owner);
    }
}
