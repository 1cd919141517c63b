// Stands in for the PriVault plug-in: the plug-in object OpenInv's PriVaultProvider finds by the
// name "PriVault" and reads getVaultManager() and the config key max-vaults from.
package standin.plugins;

import org.bukkit.plugin.java.JavaPlugin;

public class PriVault extends JavaPlugin {

    private PriVaultManager vaultManager;

    @Override
    public void onEnable() {
        if (!getConfig().contains("max-vaults")) {
            getConfig().set("max-vaults", 3);
        }
        vaultManager = new PriVaultManager();
    }

    public PriVaultManager getVaultManager() {
        return vaultManager;
    }
}
