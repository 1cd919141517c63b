/*
 * Bootstraps the plugin. onEnable loads config and messages, builds the managers, starts the
 * inventory and ender chest watch tasks, binds six command names to one CommandManager and
 * registers the listeners. It sets up database persistence only when storage is SQLite or MySQL.
 * Other classes reach the shared managers through the static instance and the getters. onDisable
 * saves and closes the database in a fixed order, and a version lookup callback fills
 * updateAvailable and latestVersion when the published version differs from the running one.
 */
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
import org.SELBEBEX.openInv.managers.ClearConfirmationManager;
import org.SELBEBEX.openInv.managers.CommandLogManager;
import org.SELBEBEX.openInv.managers.EnderChestManager;
import org.SELBEBEX.openInv.managers.InventoryManager;
import org.SELBEBEX.openInv.managers.ShulkerManager;
import org.SELBEBEX.openInv.managers.VaultManager;
import org.SELBEBEX.openInv.utils.ConfigUtils;
import org.SELBEBEX.openInv.utils.ConsoleLogoUtils;
import org.SELBEBEX.openInv.utils.MessageUtils;
import org.SELBEBEX.openInv.utils.UpdateChecker;
import org.bukkit.ChatColor;
import org.bukkit.plugin.java.JavaPlugin;

public final class OpenInv extends JavaPlugin {
    /**
     * Set as the first step of onEnable and never cleared in this class, so getInstance returns
     * null only before enable has run.
     */
    private static OpenInv instance;
    private ConfigUtils configUtils;
    private DatabaseManager databaseManager;
    /**
     * Stays null when storage.type is neither sqlite nor mysql, which is why onDisable checks it
     * before saving.
     */
    private AutoSaveManager autoSaveManager;
    private VaultManager vaultManager;
    /**
     * Written only by the update-check callback in onEnable; latestVersion stays an empty string
     * until a differing version is reported.
     */
    private boolean updateAvailable = false;
    private String latestVersion = "";

    // Messages
    public static final String NO_PERMISSION = ChatColor.RED + "You don't have permission to use this command!";
    public static final String PLAYER_NOT_FOUND = ChatColor.RED + "Player not found!";
    /**
     * These constants carry placeholder tokens such as %player%, %item% and %items% that callers
     * must replace before sending; the ChatColor prefixes are joined in once when the class
     * initialises.
     */
    public static final String INVENTORY_OPENED = ChatColor.GREEN + "Successfully opened inventory of " + ChatColor.AQUA + "%player%";
    public static final String INVENTORY_CLOSED = ChatColor.GREEN + "Successfully closed inventory of " + ChatColor.AQUA + "%player%";
    public static final String RELOAD_SUCCESS = ChatColor.GREEN + "Configuration reloaded successfully!";
    public static final String RELOAD_FAILED = ChatColor.RED + "Failed to reload configuration!";
    public static final String NO_ITEMS_FOUND = ChatColor.RED + "No items found matching: %item% in %player%'s inventory";
    public static final String FOUND_ITEMS = ChatColor.GREEN + "Found items for %player%: %items%";

    private InventoryManager inventoryManager;
    private EnderChestManager enderChestManager;
    private ClearConfirmationManager clearConfirmationManager;
    private ShulkerManager shulkerManager;
    private CommandLogManager commandLogManager;

    // For console color
    private static class ConsoleColors {
        /**
         * ANSI escape sequences for coloring console text; a colored string should end with RESET,
         * or the color carries into later log lines.
         */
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

    public ClearConfirmationManager getClearConfirmationManager() {
        return clearConfirmationManager;
    }

    @Override
    public void onEnable() {
        // Assigned before anything else so the managers and listeners created below can already
        // call getInstance.
        instance = this;

        // Initialize config utils
        configUtils = new ConfigUtils(this);
        // saveDefaultConfig writes the bundled config.yml only when none exists on disk;
        // reloadConfig then rereads the file so the values on disk are the ones used.
        saveDefaultConfig();
        reloadConfig();

        // Runs after the config file is written and loaded, and before any manager, command or
        // listener is set up.
        MessageUtils.loadMessages();
        vaultManager = new VaultManager(this);

        ConsoleLogoUtils.printStartupMessage(this);

        // Initialize managers
        inventoryManager = new InventoryManager(this);
        enderChestManager = new EnderChestManager(this);
        clearConfirmationManager = new ClearConfirmationManager(this);
        shulkerManager = new ShulkerManager(this);
        commandLogManager = new CommandLogManager(this);

        // Start watch tasks
        inventoryManager.startWatchTask();
        enderChestManager.startWatchTask();

        // Register commands
        CommandManager commandManager = new CommandManager(this);
        // getCommand returns null for a name not declared in plugin.yml, so each of these six
        // names must be declared there or enable fails with a NullPointerException; one
        // CommandManager instance serves all of them as executor and tab completer.
        getCommand("openinv").setExecutor(commandManager);
        getCommand("openinv").setTabCompleter(commandManager);
        getCommand("invsee").setExecutor(commandManager);
        getCommand("invsee").setTabCompleter(commandManager);
        getCommand("inv").setExecutor(commandManager);
        getCommand("inv").setTabCompleter(commandManager);
        getCommand("invec").setExecutor(commandManager);
        getCommand("invec").setTabCompleter(commandManager);
        getCommand("offlineinv").setExecutor(commandManager);
        getCommand("offlineinv").setTabCompleter(commandManager);
        getCommand("offlineec").setExecutor(commandManager);
        getCommand("offlineec").setTabCompleter(commandManager);

        getServer().getPluginManager().registerEvents(new InventoryListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        getServer().getPluginManager().registerEvents(new SnapshotGUIListener(), this);
        getServer().getPluginManager().registerEvents(new CommandOverrideListener(), this);
        getServer().getPluginManager().registerEvents(new ShulkerListener(this), this);

        // A missing key defaults to sqlite and the value is lowercased, so entries such as MySQL
        // or SQLite also match.
        String storageType = configUtils.getConfig().getString("storage.type", "sqlite").toLowerCase();
        if (storageType.equals("mysql") || storageType.equals("sqlite")) {
            databaseManager = new DatabaseManager(this);
            // connect runs before createTables, and both run before AutoSaveManager is built
            // around this same databaseManager.
            databaseManager.connect();
            databaseManager.createTables();
            autoSaveManager = new AutoSaveManager(this, databaseManager);
            // Auto-save defaults to on; when it is disabled the manager still exists, so onDisable
            // still runs the shutdown save.
            if (configUtils.getConfig().getBoolean("auto-save-inventory.enabled", true)) {
                autoSaveManager.startAutoSave();
            }
            // Death handling is registered only in the database branch.
            getServer().getPluginManager().registerEvents(new PlayerDeathListener(this), this);
        } else {
            // On this path databaseManager and autoSaveManager stay null, so their getters return
            // null to callers.
            getLogger().warning("Periodic saving requires SQLite or MySQL. Set storage.type in config.yml");
        }

        new UpdateChecker(this, "open-inventory").getLatestVersion(version -> {
            // Any difference counts as an update, compared ignoring case: local 1.2 against remote
            // 1.3 sets the flag, and so would remote 1.1.
            if (!getDescription().getVersion().equalsIgnoreCase(version)) {
                getLogger().warning("[OpenInv] Update available: " + getDescription().getVersion() + " → " + version);
                getLogger().warning("[OpenInv] Download the latest release: https://modrinth.com/plugin/open-inventory");
                updateAvailable = true;
                latestVersion = version;
            }
        });
    }

    @Override
    public void onDisable() {
        // Save all data before shutdown
        if (autoSaveManager != null) {
            getLogger().info("Saving all player inventories before shutdown...");
            // join blocks shutdown until the returned future completes, so the auto-save timer is
            // stopped and the database disconnected only after the save has finished.
            autoSaveManager.saveAllOnlinePlayers().join(); // Wait for completion
            autoSaveManager.stopAutoSave();
        }

        if (databaseManager != null) {
            databaseManager.disconnect();
        }

        if (clearConfirmationManager != null) {
            clearConfirmationManager.cleanupAll();
        }

        ConsoleLogoUtils.printShutdownMessage();
    }

    /**
     * Returns null until onEnable has assigned the field.
     */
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

    public CommandLogManager getCommandLogManager() {
        return commandLogManager;
    }

    public VaultManager getVaultManager() {
        return vaultManager;
    }
}
