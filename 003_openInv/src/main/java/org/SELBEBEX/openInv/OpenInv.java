package org.SELBEBEX.openInv;

import org.SELBEBEX.openInv.commands.CommandManager;
import org.SELBEBEX.openInv.database.DatabaseManager;
import org.SELBEBEX.openInv.listeners.CommandOverrideListener;
import org.SELBEBEX.openInv.listeners.InventoryListener;
import org.SELBEBEX.openInv.listeners.PlayerDeathListener;
import org.SELBEBEX.openInv.listeners.PlayerListener;
import org.SELBEBEX.openInv.listeners.ShulkerListener;
import org.SELBEBEX.openInv.listeners.SnapshotGUIListener;
import org.SELBEBEX.openInv.managers.AutoSaveManager;
import org.SELBEBEX.openInv.managers.EnderChestManager;
import org.SELBEBEX.openInv.managers.InventoryManager;
import org.SELBEBEX.openInv.managers.ShulkerManager;
import org.SELBEBEX.openInv.utils.ConfigUtils;
import org.SELBEBEX.openInv.utils.MessageUtils;
import org.SELBEBEX.openInv.utils.UpdateChecker;
import org.bukkit.ChatColor;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class; the static instance is set at the top of onEnable and stays null until the
 * server enables the plugin.
 */
public final class OpenInv extends JavaPlugin {
    private static OpenInv instance;
    private ConfigUtils configUtils;
    private DatabaseManager databaseManager;
    private AutoSaveManager autoSaveManager;
    /**
     * Written from the update checker callback; stays false and the version empty until a newer
     * version string arrives.
     */
    private boolean updateAvailable = false;
    private String latestVersion = "";

    // Permission Constants
    public static final String NO_PERMISSION = ChatColor.RED + "You don't have permission to use this command!";

    // Get a player Message
    public static final String PLAYER_NOT_FOUND = ChatColor.RED + "Player not found!";

    // Inventory Messages
    public static final String INVENTORY_OPENED = ChatColor.GREEN + "Successfully opened inventory of " + ChatColor.AQUA + "%player%";

    /**
     * Message templates use %player%, %item% and %items% as placeholders that callers replace
     * before sending.
     */
    public static final String INVENTORY_CLOSED = ChatColor.GREEN + "Successfully closed inventory of " + ChatColor.AQUA + "%player%";

    // Config Messages
    public static final String RELOAD_SUCCESS = ChatColor.GREEN + "Configuration reloaded successfully!";
    public static final String RELOAD_FAILED = ChatColor.RED + "Failed to reload configuration!";

    // Search Messages
    public static final String NO_ITEMS_FOUND = ChatColor.RED + "No items found matching: %item% in %player%'s inventory";
    public static final String FOUND_ITEMS = ChatColor.GREEN + "Found items for %player%: %items%";

        // Fields for Managers
    private InventoryManager inventoryManager;
    private EnderChestManager enderChestManager;
    private ShulkerManager shulkerManager;

    /**
     * ANSI escape codes for colouring console log lines; they have no effect in chat.
     */
    private static class ConsoleColors {
        public static final String RESET = "\u001B[0m";
        public static final String RED = "\u001B[31m";
        public static final String GREEN = "\u001B[32m";
        public static final String YELLOW = "\u001B[33m";
        public static final String CYAN = "\u001B[36m";
    }

    public InventoryManager getInventoryManager() {
        return inventoryManager;
    }

    public EnderChestManager getEnderChestManager() {
        return enderChestManager;
    }

    @Override
    public void onEnable() {
        // Set before anything else so components built below can reach the plugin through
        // getInstance.
        instance = this;
        configUtils = new ConfigUtils(this);
        // Writes the bundled config only when none exists, then reloads so the file on disk is
        // what gets read.
        saveDefaultConfig();
        reloadConfig();
        // Messages load after the config so the configured language is used.
        MessageUtils.loadMessages();
        inventoryManager = new InventoryManager(this);
        enderChestManager = new EnderChestManager(this);
        shulkerManager = new ShulkerManager(this);
        // Watch tasks start only after both managers exist, since either may need the other.
        inventoryManager.startWatchTask();
        enderChestManager.startWatchTask();
        // Register commands
        CommandManager commandManager = new CommandManager(this);
        // Every alias shares one CommandManager as executor and tab completer; getCommand returns
        // null for a name missing from the plugin descriptor, which would stop enabling here.
        getCommand("openinv").setExecutor(commandManager);
        getCommand("openinv").setTabCompleter(commandManager);
        getCommand("invsee").setExecutor(commandManager);
        getCommand("invsee").setTabCompleter(commandManager);
        getCommand("inv").setExecutor(commandManager);
        getCommand("inv").setTabCompleter(commandManager);

        getCommand("invec").setExecutor(commandManager);
        getCommand("invec").setTabCompleter(commandManager);

        getCommand("offlinecheck").setExecutor(commandManager);
        getCommand("offlinecheck").setTabCompleter(commandManager);
        getCommand("offlineecheck").setExecutor(commandManager);
        getCommand("offlineecheck").setTabCompleter(commandManager);

        // Register listeners
        getServer().getPluginManager().registerEvents(new InventoryListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        getServer().getPluginManager().registerEvents(new SnapshotGUIListener(), this);
        getServer().getPluginManager().registerEvents(new CommandOverrideListener(), this);
        getServer().getPluginManager().registerEvents(new ShulkerListener(this), this);
        
        // Initialize database and auto-save for SQLite or MySQL
        String storageType = configUtils.getConfig().getString("storage.type", "sqlite").toLowerCase();
        // Any other storage type leaves databaseManager and autoSaveManager null, so callers of
        // their getters must handle null.
        if (storageType.equals("mysql") || storageType.equals("sqlite")) {
            databaseManager = new DatabaseManager(this);
            databaseManager.connect();
            // Tables are created right after connecting so auto-save and death snapshots find
            // them.
            databaseManager.createTables();
            
            // Initialize auto-save system
            autoSaveManager = new AutoSaveManager(this, databaseManager);
            if (configUtils.getConfig().getBoolean("auto-save-inventory.enabled", true)) {
                autoSaveManager.startAutoSave();
                getLogger().info(storageType.toUpperCase() + " auto-save inventory system initialized.");
            } else {
                getLogger().info("Auto-save inventory system is disabled.");
            }
            
            // Register death listener for snapshots (requires database)
            getServer().getPluginManager().registerEvents(new PlayerDeathListener(this), this);
            
            // Log death snapshot status
            if (getConfig().getBoolean("death-snapshots.enabled", true)) {
                getLogger().info("✞ Death snapshot tracking enabled");
            } else {
                getLogger().info("✞ Death snapshot tracking disabled");
            }
        } else {
            // Without a database the death listener is never registered, so no death snapshots are
            // taken.
            getLogger().warning("Periodic saving requires SQLite or MySQL. Set storage.type in config.yml");
        }
        
        getLogger().info(ConsoleColors.GREEN + "Enabling OpenInv v0.9.1" + ConsoleColors.RESET);
        // UpdateChecker
        String modrinthSlug = "open-inventory"; // The <SLUG> from the modrinth website url.
        // The callback compares the running version with the remote one case-insensitively; any
        // difference, older or newer, is reported as an update.
        new UpdateChecker(this, modrinthSlug).getLatestVersion(version -> {
            if (!this.getDescription().getVersion().equalsIgnoreCase(version)) {
                getLogger().warning("There is a new update available for OpenInv!");
                getLogger().warning("Current Version: " + this.getDescription().getVersion() + " -> New Version: " + version);
                getLogger().warning("Download it here: https://modrinth.com/plugin/open-inventory");
                updateAvailable = true;
                latestVersion = version;
            }
        });
        getLogger().info(ConsoleColors.GREEN + "Language Loaded: " + ConsoleColors.CYAN + configUtils.getLoadedLanguage() + ConsoleColors.RESET);
        getLogger().info(ConsoleColors.GREEN + "OpenInv Plugin has been enabled!" + ConsoleColors.RESET);
        getLogger().info(ConsoleColors.YELLOW + "Welcome to OpenInv! Use /openinv help for a list of commands." + ConsoleColors.RESET);
        getLogger().info(ConsoleColors.RED + "Made by " + ConsoleColors.CYAN + "Example_Dev" + ConsoleColors.RESET);
    }

    @Override
    public void onDisable() {
        // Save all online players before shutdown
        if (autoSaveManager != null) {
            getLogger().info("Saving all player inventories before shutdown...");
            // join blocks shutdown until the final save finishes, so the database connection is
            // not closed under a running save.
            autoSaveManager.saveAllOnlinePlayers().join(); // Wait for completion
            autoSaveManager.stopAutoSave();
        }
        
        // Disconnect from database
        if (databaseManager != null) {
            // Disconnects only after the save above, since the save writes through this
            // connection.
            databaseManager.disconnect();
        }
        
        getLogger().info(ConsoleColors.RED + "OpenInv has been disabled!" + ConsoleColors.RESET);
    }

    public static OpenInv getInstance() {
        return instance;
    }

    public ConfigUtils getConfigUtils() {
        return configUtils;
    }
    
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }
    
    public AutoSaveManager getAutoSaveManager() {
        return autoSaveManager;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public String getLatestVersion() {
        return latestVersion;
    }
    
    public ShulkerManager getShulkerManager() {
        return shulkerManager;
    }
}
