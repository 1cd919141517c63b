package org.SELBEBEX.openInv.utils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import org.SELBEBEX.openInv.OpenInv;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Utility class for handling configuration loading, reloading, and access
 */
public class ConfigUtils {

    private final OpenInv plugin;
    private FileConfiguration config;
    private File configFile;
    private FileConfiguration messages;
    private File messagesFile;

    /**
     * Constructor for ConfigUtils
     *
     * @param plugin Plugin instance
     */
    public ConfigUtils(OpenInv plugin) {
        this.plugin = plugin;
        setupConfigs();
    }

    private void setupConfigs() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }

        // Runs before any config is created so an obsolete data.yml is never read.
        cleanupOldFiles();

        configFile = new File(plugin.getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            plugin.saveResource("config.yml", false);
        }
        // Runs even right after a fresh copy; on an identical file it just rewrites the same
        // content.
        ConfigUpdater.update(plugin, "config.yml", configFile);
        config = YamlConfiguration.loadConfiguration(configFile);

        File localesFolder = new File(plugin.getDataFolder(), "locales");
        if (!localesFolder.exists()) {
            localesFolder.mkdirs();
        }

        // Only these bundled locales are copied out; other locale files in the folder are used but
        // never created here.
        String[] defaultLanguages = {
                "English", "Spanish", "Hindi", "Japanese", "Nepali", "Urdu", "French",
                "German", "Russian", "Chinese", "Portuguese", "Italian", "Korean",
                "Arabic", "Turkish", "Polish", "Dutch", "Vietnamese", "Indonesian", "Thai"
        };

        for (String lang : defaultLanguages) {
            File langFile = new File(localesFolder, lang + ".yml");
            if (!langFile.exists()) {
                try {
                    plugin.saveResource("locales/" + lang + ".yml", false);
                } catch (IllegalArgumentException ex) {
                    // saveResource throws IllegalArgumentException when the jar lacks the
                    // resource; startup continues.
                    plugin.getLogger().warning("Could not save default language file: " + lang + ".yml");
                }
            }
        }

        File langSelectFile = new File(plugin.getDataFolder(), "messages.yml");
        if (!langSelectFile.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        ConfigUpdater.update(plugin, "messages.yml", langSelectFile);
        FileConfiguration langSelectConfig = YamlConfiguration.loadConfiguration(langSelectFile);

        // messages.yml only selects a language; the texts themselves come from
        // locales/<language>.yml.
        String language = langSelectConfig.getString("language", "English");
        messagesFile = new File(localesFolder, language + ".yml");

        if (!messagesFile.exists()) {
            plugin.getLogger().warning("Language file " + language + ".yml not found! Falling back to English.yml.");
            // English.yml itself is not checked; if it is missing too, an empty configuration is
            // loaded.
            messagesFile = new File(localesFolder, "English.yml");
        }

        messages = YamlConfiguration.loadConfiguration(messagesFile);
    }

    private void cleanupOldFiles() {
        File dataYml = new File(plugin.getDataFolder(), "data.yml");

        if (dataYml.exists()) {
            boolean deleted = dataYml.delete();
            if (deleted) {
                plugin.getLogger().info("Removed legacy file: data.yml (No longer used in v1.0.0)");
            }
        }
    }

    /**
     * Unlike setup, reloading does not run the updater or restore missing default files.
     */
    public boolean reloadConfigs() {
        try {
            config = YamlConfiguration.loadConfiguration(configFile);

            File langSelectFile = new File(plugin.getDataFolder(), "messages.yml");
            FileConfiguration langSelectConfig = YamlConfiguration.loadConfiguration(langSelectFile);

            String language = langSelectConfig.getString("language", "English");
            File localesFolder = new File(plugin.getDataFolder(), "locales");

            messagesFile = new File(localesFolder, language + ".yml");
            if (!messagesFile.exists()) {
                messagesFile = new File(localesFolder, "English.yml");
            }

            messages = YamlConfiguration.loadConfiguration(messagesFile);

            // The plugin's own cached config is refreshed too, since other code reads
            // plugin.getConfig().
            plugin.reloadConfig();

            return true;
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error reloading configurations", e);
            return false;
        }
    }

    public void saveConfigs() {
        try {
            config.save(configFile);
            // Saves the active locale file, not messages.yml.
            messages.save(messagesFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Error saving configurations", e);
        }
    }

    public FileConfiguration getConfig() {
        return config;
    }

    public FileConfiguration getMessages() {
        return messages;
    }

    /**
     * Get the currently loaded language name (e.g., "English", "Spanish").
     * @return The name without the .yml extension.
     */
    public String getLoadedLanguage() {
        // Name without ".yml"; "English" is reported before any file is selected.
        return messagesFile != null ? messagesFile.getName().replace(".yml", "") : "English";
    }

    public String getMessage(String path, String def) {
        return messages.getString(path, def);
    }

    /**
     * Get a message list from the loaded messages
     *
     * @param path Path in the config
     * @return List of Strings
     */
    public List<String> getMessageList(String path) {
        return messages.getStringList(path);
    }

    /**
     * Check if debug mode is enabled
     *
     * @return true if debug is enabled
     */
    public boolean isDebugEnabled() {
        return config.getBoolean("debug", false);
    }

    /**
     * Check if metrics are enabled
     *
     * @return true if metrics are enabled
     */
    public boolean isMetricsEnabled() {
        return config.getBoolean("metrics", true);
    }

    /**
     * Check if update checks are enabled
     *
     * @return true if update checks are enabled
     */
    public boolean isUpdateChecksEnabled() {
        return config.getBoolean("update-checks", true);
    }

    /**
     * Get the history limit
     *
     * @return history limit
     */
    public int getHistoryLimit() {
        return config.getInt("history-limit", 10);
    }

    /**
     * Check if auto cleanup is enabled
     *
     * @return true if auto cleanup is enabled
     */
    public boolean isAutoCleanupEnabled() {
        return config.getBoolean("auto-cleanup", true);
    }

    /**
     * Get cleanup interval
     *
     * @return cleanup interval
     */
    public long getCleanupInterval() {
        // Returned as stored; the unit is decided by the caller.
        return config.getLong("cleanup-interval", 3600);
    }

    /**
     * Check if player data should be saved on quit
     *
     * @return true if player data should be saved on quit
     */
    public boolean shouldSaveOnQuit() {
        return config.getBoolean("save-on-quit", true);
    }

    /**
     * Get a string value from the config
     *
     * @param path Path in the config
     * @param def Default value if path is not found
     * @return String value
     */
    public String getString(String path, String def) {
        return config.getString(path, def);
    }

    /**
     * Get an integer list from the config
     *
     * @param path Path in the config
     * @return List of Integers
     */
    public List<Integer> getIntegerList(String path) {
        return config.getIntegerList(path);
    }

    /**
     * Get an integer value from the config
     *
     * @param path Path in the config
     * @param def Default value if path is not found
     * @return Integer value
     */
    public int getInt(String path, int def) {
        return config.getInt(path, def);
    }
}
