/*
 * Decides whether the server runs Purpur with six-row ender chests and uses that to size ender
 * chest snapshots at 27 or 54 slots. The same static cache feeds both the snapshot builders and
 * the restore path. Snapshot creation first syncs any online admin view of the target, then copies
 * and normalizes the contents. It then round-trips them through serialization and returns null if
 * any check fails. Restoring accepts only 27- or 54-slot arrays and refuses any case that would
 * drop items. The mock setters override detection and write into the same cache fields.
 */
package org.SELBEBEX.openInv.utils;

import java.io.File;
import java.util.UUID;

import org.SELBEBEX.openInv.OpenInv;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class EnderChestExtender {

    /**
     * Null means Purpur detection has not run yet; after the first call it holds the result for
     * the life of the class.
     */
    private static Boolean purpurServerCached = null;
    /**
     * The six-row setting is re-read at most once per CONFIG_CACHE_TTL_MS; between reads the last
     * value is returned.
     */
    private static volatile boolean cachedSixRowEnabled = false;
    private static volatile long lastConfigCheckTime = 0;
    private static final long CONFIG_CACHE_TTL_MS = 2000;

    /**
     * When non-null, these overrides win over detection and config reads in isPurpur and
     * isSixRowEnderChestEnabled.
     */
    private static Boolean mockPurpur = null;
    private static Boolean mockSixRows = null;

        public static boolean isPurpur() {
        if (mockPurpur != null) {
            return mockPurpur;
        }
        if (purpurServerCached != null) {
            return purpurServerCached;
        }
        // The result rests on whether the Purpur config class can be loaded; the name and version
        // check below can only set detected to true again.
        boolean detected = false;
        try {
            
            Class.forName("org.purpurmc.purpur.PurpurConfig");
            detected = true;
        } catch (ClassNotFoundException ignored) {
            detected = false;
        }

        if (detected) {
            try {
                
                String serverName = Bukkit.getName();
                String serverVersion = Bukkit.getVersion();
                if ((serverName != null && serverName.toLowerCase().contains("purpur")) ||
                    (serverVersion != null && serverVersion.toLowerCase().contains("purpur"))) {
                    detected = true;
                }
            } catch (Throwable ignored) {
            }
        }

        purpurServerCached = detected;
        return detected;
    }

        public static boolean isSixRowEnderChestEnabled() {
        if (mockSixRows != null) {
            return mockSixRows;
        }
        if (!isPurpur()) {
            return false;
        }

        // Example: a read at 10000 ms serves calls up to 11999 ms from the cache, and a call at
        // 12000 ms reads the setting again.
        long now = System.currentTimeMillis();
        if (now - lastConfigCheckTime < CONFIG_CACHE_TTL_MS) {
            return cachedSixRowEnabled;
        }

        boolean enabled = readPurpurSetting();
        cachedSixRowEnabled = enabled;
        lastConfigCheckTime = now;
        return enabled;
    }


        public static void reload() {
        // Zeroing the timestamp makes the next isSixRowEnderChestEnabled call read the setting
        // again, even though the value is refreshed here too.
        lastConfigCheckTime = 0;
        if (isPurpur()) {
            cachedSixRowEnabled = readPurpurSetting();
        } else {
            cachedSixRowEnabled = false;
        }
    }

        /**
         * Sources are tried in order: a public static boolean field, then a static config section
         * searched by key, then purpur.yml in the working directory. If the class cannot be
         * loaded, the result is false without touching the file.
         */
        private static boolean readPurpurSetting() {
        try {
            Class<?> clazz = Class.forName("org.purpurmc.purpur.PurpurConfig");
            try {
                java.lang.reflect.Field field = clazz.getField("enderChestSixRows");
                return field.getBoolean(null);
            } catch (ReflectiveOperationException ignored) {
                try {
                    java.lang.reflect.Field configField = clazz.getField("config");
                    Object yamlConfig = configField.get(null);
                    if (yamlConfig instanceof ConfigurationSection cs) {
                        Boolean val = checkYamlSection(cs);
                        if (val != null) return val;
                    }
                } catch (Throwable ignoredConfig) {
                }
            }
        } catch (ClassNotFoundException ignored) {
            return false;
        }

        // Fall back to reading purpur.yml from the server directory
        try {
            // The relative path resolves against the process working directory, which is normally
            // the server root.
            File purpurFile = new File("purpur.yml");
            if (!purpurFile.exists() || !purpurFile.isFile()) return false;
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(purpurFile);
            Boolean val = checkYamlSection(yaml);
            return val != null ? val : false;
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * The first key path that exists decides the result, and a value that is not a boolean reads
     * as false. Null means no path exists, which lets the caller move on to the next source.
     */
    private static Boolean checkYamlSection(ConfigurationSection cs) {
        if (cs == null) return null;
            if (cs.contains("settings.blocks.ender_chest.six-rows")) {
                return cs.getBoolean("settings.blocks.ender_chest.six-rows", false);
            }
            if (cs.contains("blocks.ender_chest.six-rows")) {
                return cs.getBoolean("blocks.ender_chest.six-rows", false);
            }
            if (cs.contains("ender_chest.six-rows")) {
                return cs.getBoolean("ender_chest.six-rows", false);
            }
        return null;
    }

            public static ItemStack[] getEnderChestSnapshotContents(Player player) {
        if (player == null) return new ItemStack[0];

        // When an online admin is watching this player's chest, the manager syncs that view to the
        // target before the contents are read.
        OpenInv plugin = OpenInv.getInstance();
        if (plugin != null && plugin.getEnderChestManager() != null) {
            Player admin = plugin.getEnderChestManager().getWatchingAdmin(player);
            if (admin != null && admin.isOnline()) {
                plugin.getEnderChestManager().syncAdminViewToTarget(admin, player);
            }
        }

        return getEnderChestSnapshotContents(player.getEnderChest().getContents());
    }

    /**
     * The result always has 27 or 54 slots: 54 when the setting is on or the chest holds more than
     * 27. Shorter input is padded with nulls and input past 54 is cut off.
     */
    public static ItemStack[] getEnderChestSnapshotContents(ItemStack[] contents) {
        // A null array gives zero slots, not 27, so callers that expect a full chest must check
        // the length.
        if (contents == null) return new ItemStack[0];
        boolean sixRow = isSixRowEnderChestEnabled();
        int size = sixRow || contents.length > 27 ? 54 : 27;
        ItemStack[] result = new ItemStack[size];
        for (int i = 0; i < Math.min(contents.length, size); i++) {
            // Each item is cloned, so later changes to the live inventory do not alter the
            // snapshot.
            result[i] = (contents[i] != null) ? contents[i].clone() : null;
        }
        return result;
    }
    
    public static int countOccupiedSlots(ItemStack[] items) {
        if (items == null) return 0;
        int count = 0;
        for (ItemStack item : items) {
            // A slot counts only when its material name does not end in AIR (such as AIR, CAVE_AIR
            // or VOID_AIR) and its amount is positive.
            if (item != null && item.getType() != null && !item.getType().name().endsWith("AIR") && item.getAmount() > 0) {
                count++;
            }
        }
        return count;
    }
    
    public static org.SELBEBEX.openInv.data.InventorySnapshot createValidatedEnderChestSnapshot(Player player, String snapshotType) {
        if (player == null) return null;

        OpenInv plugin = OpenInv.getInstance();
        if (plugin != null && plugin.getEnderChestManager() != null) {
            Player admin = plugin.getEnderChestManager().getWatchingAdmin(player);
            if (admin != null && admin.isOnline()) {
                plugin.getEnderChestManager().syncAdminViewToTarget(admin, player);
            }
        }

        org.bukkit.inventory.Inventory enderChest = player.getEnderChest();
        ItemStack[] source = (enderChest != null) ? enderChest.getContents() : null;
        
        if (source == null) {
            logWarning("Failed to capture Ender Chest for " + player.getName() + ": Ender Chest container is null.");
            return null;
        }
        
        return createValidatedEnderChestSnapshot(
                player.getUniqueId(),
                player.getName(),
                source,
                player.getWorld() != null ? player.getWorld().getName() : "world",
                snapshotType
        );
    }
    
    public static org.SELBEBEX.openInv.data.InventorySnapshot createValidatedEnderChestSnapshot(UUID playerUuid, String playerName, ItemStack[] source,
            String worldName, String snapshotType) {
        if (source == null) {
            logWarning("Failed to capture Ender Chest for " + playerName + ": contents array is null.");
            return null;
        }

        // Items are counted before normalizing.
        int sourceOccupied = countOccupiedSlots(source);
        boolean sixRow = isSixRowEnderChestEnabled();
        // This is the same size rule getEnderChestSnapshotContents applies, so the length check
        // below catches a mismatch between the two.
        int expectedSize = sixRow || source.length > 27 ? 54 : 27;

        
        ItemStack[] normalized = getEnderChestSnapshotContents(source);
        
        if (normalized.length != expectedSize) {
            logWarning("Refusing to persist invalid Ender Chest snapshot for " + playerName
                + ": unexpected slot count " + normalized.length + " (expected " + expectedSize + ").");
            return null;
        }

        try {
            // The normalized contents go in as the inventory, alongside an empty four-slot array
            // and null.
            org.SELBEBEX.openInv.data.InventorySnapshot snapshot = new org.SELBEBEX.openInv.data.InventorySnapshot(
                    playerUuid,
                    playerName,
                    normalized,
                    new ItemStack[4],
                    null,
                    snapshotType,
                    worldName != null ? worldName : "world"
            );

            String serialized = snapshot.getInventoryData();
            if (serialized == null || serialized.isEmpty()) {
                logWarning("Failed to serialize Ender Chest snapshot for " + playerName
                    + ": serialization produced empty data. Aborting save to protect history.");
                return null;
            }

            
            // Deserializing the stored data confirms that the round trip keeps both the slot count
            // and the items.
            ItemStack[] deserialized = snapshot.getInventory();
            if (deserialized.length != expectedSize) {
                logWarning("Corrupted snapshot serialization for " + playerName
                    + ": deserialized length " + deserialized.length + " != expected " + expectedSize + ". Aborting save.");
                return null;
            }

            int snapshotOccupied = countOccupiedSlots(deserialized);
            // Example: a source with 5 occupied slots that comes back with 0 is rejected, while an
            // empty chest that comes back empty passes.
            if (sourceOccupied > 0 && snapshotOccupied == 0) {
                logWarning("Data integrity safeguard triggered for " + playerName
                    + ": source Ender Chest contains " + sourceOccupied + " items, but serialized snapshot produced 0 items!"
                    + " Aborting save to prevent overwriting valid history with empty data.");
                return null;
            }

            return snapshot;
        } catch (Exception e) {
            logWarning("Exception while validating Ender Chest snapshot for " + playerName
                + ": " + e.getMessage() + (e.getCause() != null ? " | Caused by: " + e.getCause().toString() : ""));
            return null;
        }
    }


        public static boolean restoreEnderChest(Player target, ItemStack[] snapshotItems) {
        // Offline or null players are rejected before the inventory is touched.
        if (target == null || !target.isOnline()) return false;
        return restoreEnderChest(target.getEnderChest(), snapshotItems, target.getName());
    }

        public static boolean restoreEnderChest(Inventory ec, ItemStack[] snapshotItems, String targetName) {
        if (ec == null || snapshotItems == null) {
            logWarning("Cannot restore Ender Chest for " + targetName + ": inventory or snapshot data is null.");
            return false;
        }

        int currentSize = ec.getSize();
        int snapshotSize = snapshotItems.length;

        // Any other length, such as 36 or 0, is refused, and the chest is left unchanged.
        if (snapshotSize != 27 && snapshotSize != 54) {
            logWarning("Refusing to restore Ender Chest for " + targetName + ": malformed or truncated snapshot size "
                    + snapshotSize + " (expected 27 or 54). Existing inventory preserved.");
            return false;
        }

        if (currentSize == 27 && snapshotSize == 54) {
            logWarning("Refusing to restore 54-slot snapshot into 27-slot Ender Chest for " + targetName
                    + " to prevent permanent item loss. Existing inventory preserved.");
            return false;
        }

        // When the sizes match, the snapshot replaces every slot with cloned items.
        if (currentSize == 54 && snapshotSize == 54) {
            ec.setContents(deepCopy(snapshotItems));
            return true;
        } else if (currentSize == 27 && snapshotSize == 27) {
            ec.setContents(deepCopy(snapshotItems));
            return true;
        } else if (currentSize == 54 && snapshotSize == 27) {
            // Restore the first 27 slots and keep the current contents of the extra rows
            ItemStack[] current = ec.getContents();
            // Example: for a 54-slot chest and a 27-slot snapshot, slots 0 to 26 come from the
            // snapshot and slots 27 to 53 keep their current items.
            ItemStack[] merged = new ItemStack[54];
            for (int i = 0; i < 27; i++) {
                merged[i] = (snapshotItems[i] != null) ? snapshotItems[i].clone() : null;
            }
            for (int i = 27; i < 54; i++) {
                merged[i] = (i < current.length && current[i] != null) ? current[i].clone() : null;
            }
            ec.setContents(merged);
            return true;
        }
        // Reached only when the chest size is neither 27 nor 54, for example a 36-slot inventory
        // with a valid snapshot.
        return false;
    }

        /**
         * Null elements stay null and each item is cloned; a null array returns null.
         */
        public static ItemStack[] deepCopy(ItemStack[] items) {
        if (items == null) return null;
        ItemStack[] copy = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            copy[i] = items[i] != null ? items[i].clone() : null;
        }
        return copy;
    }

    private static void logWarning(String message) {
        // Falls back to standard error when the plugin instance is not available, for example
        // outside a running server.
        OpenInv plugin = OpenInv.getInstance();
        if (plugin != null) {
            plugin.getLogger().warning("[EnderChestExtender] " + message);
        } else {
            System.err.println("[OpenInv][EnderChestExtender] " + message);
        }
    }

    public static void setMockPurpur(Boolean mock) {
        mockPurpur = mock;
        // Writing the cache as well means that passing null clears both fields, so the next
        // isPurpur call runs detection again.
        purpurServerCached = mock;
    }

    public static void setMockSixRows(Boolean mock) {
        mockSixRows = mock;
        // Passing null removes the override and leaves the cached value false until the next timed
        // read.
        cachedSixRowEnabled = Boolean.TRUE.equals(mock);
    }

    /**
     * Clears every override and cache, so the next calls detect Purpur and read the setting again.
     */
    public static void resetMocks() {
        mockPurpur = null;
        mockSixRows = null;
        purpurServerCached = null;
        cachedSixRowEnabled = false;
        lastConfigCheckTime = 0;
    }
}
