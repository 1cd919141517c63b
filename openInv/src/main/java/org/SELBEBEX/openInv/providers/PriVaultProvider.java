/*
 * Hooks into the PriVault plugin through reflection and serves its vaults as plain Bukkit
 * inventories. The constructor looks up the manager and its getVault and saveVault methods once,
 * and isAvailable then gates the other methods. getVault first asks the manager, then tries any
 * other public method that takes a player and a vault number. Failing both, it builds a new
 * inventory sized from PriVault's config, fills it from private loaders and several YAML layouts,
 * and registers it in the manager's playerVaults map. saveVault copies the edited contents into
 * the vault that getVault returns, then calls PriVault's save.
 */
package org.SELBEBEX.openInv.providers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Provider for PriVault.
 * Looks up the vault manager and its get/save methods once via reflection.
 */
public class PriVaultProvider implements VaultProvider {

    /**
     * Manager object returned by PriVault's getVaultManager; every reflective call below is
     * invoked on it.
     */
    private Object vaultManagerInstance;
    private Method getVaultMethod;
    private Method saveVaultMethod;

    /**
     * Hooking happens only here, so if PriVault is not loaded when this instance is built, the
     * fields stay null and isAvailable stays false for the instance's lifetime.
     */
    public PriVaultProvider() {
        setupReflection();
    }

    private void setupReflection() {
        Plugin pvPlugin = Bukkit.getPluginManager().getPlugin("PriVault");
        // Without PriVault loaded, all three fields stay null.
        if (pvPlugin == null) return;

        try {
            // Get VaultManager instance once
            Method getVaultManagerMethod = pvPlugin.getClass().getMethod("getVaultManager");
            vaultManagerInstance = getVaultManagerMethod.invoke(pvPlugin);

            // A null manager makes this getClass throw, which lands in the catch below and is
            // logged.
            Class<?> vaultManagerClass = vaultManagerInstance.getClass();

            // Both methods take the player's UUID and the vault number
            getVaultMethod = vaultManagerClass.getMethod("getVault", UUID.class, int.class);
            saveVaultMethod = vaultManagerClass.getMethod("saveVault", UUID.class, int.class);

        } catch (Exception e) {
            Bukkit.getLogger().log(Level.WARNING, "[OpenInv] Failed to hook into PriVault via Reflection.", e);
        }
    }

    @Override
    public String getName() {
        return "PriVault";
    }

    @Override
    public boolean isAvailable() {
        // All three are checked because a failed method lookup can leave vaultManagerInstance set
        // while one or both methods stay null.
        return vaultManagerInstance != null && getVaultMethod != null && saveVaultMethod != null;
    }

    @Override
    public int getVaultCount(UUID player) {
        Plugin pvPlugin = Bukkit.getPluginManager().getPlugin("PriVault");
        // The player argument is not used; the count is PriVault's global max-vaults, or 54 when
        // the key is absent or PriVault is not loaded.
        return (pvPlugin != null) ? pvPlugin.getConfig().getInt("max-vaults", 54) : 54;
    }

    @Override
    public Inventory getVault(UUID player, int vaultNumber) {
        // Without the hook, callers still get a blank 54-slot inventory, which nothing here stores
        // or saves.
        if (!isAvailable()) return Bukkit.createInventory(null, 54, "Vault #" + vaultNumber);

        try {
            // 1. Try specific signature (UUID, int)
            Inventory inv = (Inventory) getVaultMethod.invoke(vaultManagerInstance, player, vaultNumber);
            // A null result falls through to the method scan and then to building a new vault.
            if (inv != null) return inv;

            // 2. Scan for any other method returning an Inventory for (player, int)
            for (Method m : vaultManagerInstance.getClass().getMethods()) {
                // Candidates must return an Inventory subtype and take a UUID, OfflinePlayer or
                // Player followed by an int vault number.
                if (Inventory.class.isAssignableFrom(m.getReturnType()) &&
                        m.getParameterCount() == 2) {

                    Class<?>[] paramTypes = m.getParameterTypes();
                    if ((paramTypes[0] == UUID.class || paramTypes[0] == org.bukkit.OfflinePlayer.class || paramTypes[0] == Player.class) && paramTypes[1] == int.class) {
                        // Each candidate's failure is swallowed so the scan moves on;
                        // getOfflinePlayer always yields an object, while getPlayer is null for an
                        // offline player, which skips that method.
                        try {
                            // Pass the UUID directly if possible, otherwise resolve the player
                            Object targetArg = (paramTypes[0] == UUID.class) ? player :
                                    (paramTypes[0] == Player.class) ? Bukkit.getPlayer(player) : Bukkit.getOfflinePlayer(player);

                            // Skip methods that need an online player who isn't online
                            if (targetArg != null) {
                                Object result = m.invoke(vaultManagerInstance, targetArg, vaultNumber);
                                if (result instanceof Inventory) return (Inventory) result;
                            }
                        } catch (Exception ignored) {}
                    }
                }
            }

            // Create new vault if not found (Fallback logic)
            Plugin pvPlugin = Bukkit.getPluginManager().getPlugin("PriVault");
            int size = 54;
            if (pvPlugin != null) {
                // Size is the per-vault key, else default-vault-size, else 54; for example, vault
                // 3 with no vault-sizes.vault-3 and default-vault-size 27 gives 27.
                size = pvPlugin.getConfig().getInt("vault-sizes.vault-" + vaultNumber,
                        pvPlugin.getConfig().getInt("default-vault-size", 54));
            }

            // Bukkit requires a multiple of 9 here; any other configured size throws, and the
            // outer catch then returns a blank 54-slot inventory.
            Inventory newInv = Bukkit.createInventory(null, size, "Vault #" + vaultNumber);

            // Attempt to load from file if exists
            try {
                // getDeclaredMethod finds only methods declared on the manager's own runtime
                // class, private ones included, hence setAccessible; if the method is missing, the
                // vault simply stays empty.
                Method loadFile = vaultManagerInstance.getClass().getDeclaredMethod("loadVaultFromFile",
                        UUID.class, int.class, Inventory.class);
                loadFile.setAccessible(true);
                loadFile.invoke(vaultManagerInstance, player, vaultNumber, newInv);
            } catch (Exception ignored) {}

            // Database load attempt
            try {
                // The sync loader is tried first and the plain loader only if the sync one is
                // missing or throws; both get a null Player.
                Method loadDb = vaultManagerInstance.getClass().getDeclaredMethod("loadVaultFromDatabaseSync",
                        UUID.class, int.class, Inventory.class, Player.class);
                loadDb.setAccessible(true);
                loadDb.invoke(vaultManagerInstance, player, vaultNumber, newInv, null);
            } catch (Exception e) {
                try {
                    Method loadDb = vaultManagerInstance.getClass().getDeclaredMethod("loadVaultFromDatabase",
                            UUID.class, int.class, Inventory.class, Player.class);
                    loadDb.setAccessible(true);
                    loadDb.invoke(vaultManagerInstance, player, vaultNumber, newInv, null);
                } catch (Exception ignored) {}
            }

            // Restore items from known YAML file layouts
            if (pvPlugin != null) {
                File dataFolder = pvPlugin.getDataFolder();

                File[] searchFiles = {
                        new File(dataFolder, "vaults/" + player + "_" + vaultNumber + ".yml"),
                        new File(dataFolder, "data/" + player + "/vault_" + vaultNumber + ".yml"),
                        new File(dataFolder, player + "_" + vaultNumber + ".yml"),
                        new File(dataFolder, "vaults/" + player + "/" + vaultNumber + ".yml")
                };

                // Every existing file is read in array order, so a later file overwrites slots an
                // earlier one filled.
                for (File f : searchFiles) {
                    if (f.exists()) {
                        try {
                            org.bukkit.configuration.file.YamlConfiguration yaml = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(f);
                            if (yaml.contains("items")) {
                                List<?> list = yaml.getList("items");
                                if (list != null) {
                                    // Copies at most the inventory's size and skips entries that
                                    // are not ItemStacks; a 60-entry list into 54 slots fills
                                    // slots 0 to 53.
                                    for (int i = 0; i < Math.min(list.size(), newInv.getSize()); i++) {
                                        if (list.get(i) instanceof ItemStack) {
                                            newInv.setItem(i, (ItemStack) list.get(i));
                                        }
                                    }
                                }
                            }
                        } catch (Exception ignored) {}
                    }
                }
            }

            try {
                // Puts the new inventory into the manager's playerVaults map, creating the
                // player's inner map on first use; if the field is missing or not a Map, the
                // inventory is still returned, just unregistered.
                Field playerVaultsField = vaultManagerInstance.getClass().getDeclaredField("playerVaults");
                playerVaultsField.setAccessible(true);

                Map<UUID, Map<Integer, Inventory>> playerVaults = (Map<UUID, Map<Integer, Inventory>>) playerVaultsField.get(vaultManagerInstance);

                if (playerVaults != null) {
                    Map<Integer, Inventory> vaults = playerVaults.computeIfAbsent(player, k -> new ConcurrentHashMap<>());
                    vaults.put(vaultNumber, newInv);
                }
                return newInv;
            } catch (Exception e) {
                return newInv;
            }

        } catch (Exception e) {
            // Any unexpected failure is logged and answered with a blank 54-slot inventory rather
            // than null.
            Bukkit.getLogger().log(Level.WARNING, "[OpenInv] Error getting vault " + vaultNumber + " for " + player, e);
            return Bukkit.createInventory(null, 54, "Vault #" + vaultNumber);
        }
    }

    @Override
    public void saveVault(UUID player, int vaultNumber, Inventory inventory) {
        if (!isAvailable()) return;

        try {
            // Fetches or builds the vault through getVault, copies the edited contents into it,
            // then asks PriVault to save that slot by UUID and number.
            Inventory storedVault = getVault(player, vaultNumber);

            if (storedVault != null) {
                // setContents throws if the array is longer than the stored vault; the catch logs
                // it and the save call is skipped.
                storedVault.setContents(inventory.getContents());
            }

            saveVaultMethod.invoke(vaultManagerInstance, player, vaultNumber);

        } catch (Exception e) {
            Bukkit.getLogger().log(Level.SEVERE, "[OpenInv] Error saving vault " + vaultNumber + " for " + player, e);
        }
    }
}
