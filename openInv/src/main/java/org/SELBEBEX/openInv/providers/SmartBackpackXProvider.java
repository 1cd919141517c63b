/*
 * Exposes a backpack plugin's storage through the VaultProvider interface using reflection only.
 * The constructor looks the plugin up by name and caches its manager and database service objects
 * plus the Method handles later invoked; if the plugin is absent or an early lookup fails,
 * isAvailable reports false. Vaults are numbered from 1 over one combined list of a player's
 * regular backpacks followed by detached ones. getVault copies a backpack's slot map into a new
 * inventory, and saveVault writes an edited inventory back into that map before the database
 * service persists the player's data.
 */
package org.SELBEBEX.openInv.providers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class SmartBackpackXProvider implements VaultProvider {

    /**
     * Object the plugin returns from getBackpackManager; every per-player data lookup is invoked
     * on it.
     */
    private Object backpackManagerInstance;
    private Method loadOrGetPlayerDataMethod;
    private Method getBackpacksMethod;
    private Method getDetachedBackpacksMethod;
    private Method getContentsMethod;
    private Method getSizeMethod;
    private Method getNameMethod;
    private Method saveUserDataMethod;
    /**
     * Object the plugin returns from getDatabaseService, the target of saveUserDataMethod.
     */
    private Object databaseServiceInstance;
    /**
     * Stays null when the plugin's manager has no such method, and saveVault then skips the call.
     */
    private Method saveAndUnloadIfOfflineMethod;

    /**
     * Lookups run once per provider, so the plugin must already be loaded when this object is
     * built.
     */
    public SmartBackpackXProvider() {
        setupReflection();
    }

    private void setupReflection() {
        Plugin sbxPlugin = Bukkit.getPluginManager().getPlugin("SmartBackpackX");
        // Leaves every field null, which makes isAvailable false.
        if (sbxPlugin == null) return;

        try {
            // Get BackpackManager instance
            Method getBackpackManagerMethod = sbxPlugin.getClass().getMethod("getBackpackManager");
            backpackManagerInstance = getBackpackManagerMethod.invoke(sbxPlugin);

            // Get DatabaseService instance
            Method getDatabaseServiceMethod = sbxPlugin.getClass().getMethod("getDatabaseService");
            databaseServiceInstance = getDatabaseServiceMethod.invoke(sbxPlugin);

            // BackpackManager methods, looked up on the runtime class of the instance
            Class<?> backpackManagerClass = backpackManagerInstance.getClass();
            loadOrGetPlayerDataMethod = backpackManagerClass.getMethod("loadOrGetPlayerData", UUID.class);
            try {
                // Wrapped in its own try so a missing optional method does not abort the lookups
                // that follow.
                saveAndUnloadIfOfflineMethod = backpackManagerClass.getMethod("saveAndUnloadIfOffline", UUID.class);
            } catch(NoSuchMethodException ignored) {
                // Optional method; skipped when absent
            }

            // UserBackpackData methods
            Class<?> userBackpackDataClass = Class.forName("me.ug88.smartbackpackx.data.UserBackpackData");
            getBackpacksMethod = userBackpackDataClass.getMethod("getBackpacks");
            getDetachedBackpacksMethod = userBackpackDataClass.getMethod("getDetachedBackpacks");

            // Backpack methods
            Class<?> backpackClass = Class.forName("me.ug88.smartbackpackx.backpack.Backpack");
            getContentsMethod = backpackClass.getMethod("getContents");
            getSizeMethod = backpackClass.getMethod("getSize");
            getNameMethod = backpackClass.getMethod("getName");

            // DatabaseService methods
            Class<?> databaseServiceClass = Class.forName("me.ug88.smartbackpackx.database.DatabaseService");
            // getMethod matches parameter types exactly, so the data class found above is passed
            // as the argument type.
            saveUserDataMethod = databaseServiceClass.getMethod("saveUserData", userBackpackDataClass);

        } catch (Exception e) {
            // Handles assigned before the failing lookup keep their values.
            Bukkit.getLogger().log(Level.WARNING, "[OpenInv] Failed to hook into SmartBackpackX via Reflection.", e);
        }
    }

    @Override
    public String getName() {
        return "SmartBackpackX";
    }

    @Override
    public boolean isAvailable() {
        // Checks only the handles needed to load player data and list backpacks.
        return backpackManagerInstance != null && loadOrGetPlayerDataMethod != null && getBackpacksMethod != null;
    }

    /**
     * Regular backpacks come first, then detached ones, and null entries are skipped so they take
     * no vault number; with two regular and one detached backpack, vault 3 is the detached one. On
     * an exception the entries collected so far are returned.
     */
    private List<Object> getAllBackpacks(Object data) {
        List<Object> all = new ArrayList<>();
        try {
            @SuppressWarnings("unchecked")
            List<?> backpacks = (List<?>) getBackpacksMethod.invoke(data);
            if (backpacks != null) {
                for (Object bp : backpacks) {
                    if (bp != null) all.add(bp);
                }
            }

            @SuppressWarnings("unchecked")
            List<?> detachedBackpacks = (List<?>) getDetachedBackpacksMethod.invoke(data);
            if (detachedBackpacks != null) {
                for (Object bp : detachedBackpacks) {
                    if (bp != null) all.add(bp);
                }
            }
        } catch (Exception ignored) {}
        return all;
    }

    @Override
    public int getVaultCount(UUID player) {
        if (!isAvailable()) return 0;
        try {
            Object data = loadOrGetPlayerDataMethod.invoke(backpackManagerInstance, player);
            if (data == null) return 0;
            return getAllBackpacks(data).size();
        } catch (Exception e) {
            return 0;
        }
    }

    private Object getTargetBackpack(UUID player, int vaultNumber) {
        try {
            Object data = loadOrGetPlayerDataMethod.invoke(backpackManagerInstance, player);
            if (data == null) return null;
            
            List<Object> all = getAllBackpacks(data);
            // Converts the 1-based vault number to a list index, so vault 0 or a negative number
            // yields null.
            int index = vaultNumber - 1;
            if (index < 0 || index >= all.size()) return null;

            return all.get(index);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Inventory getVault(UUID player, int vaultNumber) {
        // Without the plugin, callers still get an empty six-row inventory rather than null.
        if (!isAvailable()) return Bukkit.createInventory(null, 54, "Vault #" + vaultNumber);

        try {
            Object backpack = getTargetBackpack(player, vaultNumber);
            if (backpack != null) {
                int size = (int) getSizeMethod.invoke(backpack);
                String name = (String) getNameMethod.invoke(backpack);
                
                // Round the backpack size up to whole rows, capped at six rows
                int guiSize = Math.min(54, (size + 8) / 9 * 9);
                Inventory newInv = Bukkit.createInventory(null, guiSize, "Vault #" + vaultNumber + (name != null ? " - " + name : ""));

                @SuppressWarnings("unchecked")
                Map<Integer, ItemStack> contents = (Map<Integer, ItemStack>) getContentsMethod.invoke(backpack);
                if (contents != null) {
                    // The contents map is keyed by slot, so absent keys stay empty and keys at or
                    // past the loop bound are not shown.
                    for (int i = 0; i < Math.min(size, guiSize); i++) {
                        ItemStack item = contents.get(i);
                        if (item != null) {
                            newInv.setItem(i, item);
                        }
                    }
                }
                return newInv;
            }
        } catch (Exception e) {
            Bukkit.getLogger().log(Level.WARNING, "[OpenInv] Error getting vault " + vaultNumber + " for " + player, e);
        }
        
        // Also reached when no backpack matches the vault number or reading it threw.
        return Bukkit.createInventory(null, 54, "Vault #" + vaultNumber);
    }

    @Override
    public void saveVault(UUID player, int vaultNumber, Inventory inventory) {
        if (!isAvailable()) return;

        try {
            // This data object is the one handed to saveUserData; getTargetBackpack loads the
            // player data again for itself.
            Object data = loadOrGetPlayerDataMethod.invoke(backpackManagerInstance, player);
            if (data == null) return;

            Object backpack = getTargetBackpack(player, vaultNumber);
            if (backpack != null) {
                @SuppressWarnings("unchecked")
                Map<Integer, ItemStack> contents = (Map<Integer, ItemStack>) getContentsMethod.invoke(backpack);
                if (contents != null) {
                    // Replace the slots the view shows; slots past it keep their items, and the
                    // view's padding past the backpack size is not stored.
                    int shown = Math.min((int) getSizeMethod.invoke(backpack), inventory.getSize());
                    // Removing keys through keySet deletes the map entries, so a slot emptied in
                    // the view is also emptied in storage; with size 27 and a 27-slot view, slots
                    // 0 to 26 are cleared and then refilled from the non-air items.
                    contents.keySet().removeIf(slot -> slot < shown);
                    for (int i = 0; i < shown; i++) {
                        ItemStack item = inventory.getItem(i);
                        if (item != null && item.getType() != Material.AIR) {
                            // Clones the item so later edits to the open inventory do not change
                            // the stored stack.
                            contents.put(i, item.clone());
                        }
                    }
                }

                // Save to DB
                saveUserDataMethod.invoke(databaseServiceInstance, data);

                if (saveAndUnloadIfOfflineMethod != null) {
                    // Invoked only after the save above has completed.
                    saveAndUnloadIfOfflineMethod.invoke(backpackManagerInstance, player);
                }
            }
        } catch (Exception e) {
            Bukkit.getLogger().log(Level.SEVERE, "[OpenInv] Error saving vault " + vaultNumber + " for " + player, e);
        }
    }
}
