package org.SELBEBEX.openInv.managers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.logging.Level;

import org.SELBEBEX.openInv.OpenInv;
import org.bukkit.entity.Player;

/**
 * Class for logging command and action usage.
 * <p>Supports dual-mode logging:
 * <ul>
 *   <li>{@code logCommand}: Logs raw user input</li>
 *   <li>{@code logAction}: Logs GUI interactions</li>
 * </ul>
 * </p>
 */
public class CommandLogManager {
    private final OpenInv plugin;
    private final File logsFolder;
    private final DateTimeFormatter dateFormat;
    private final DateTimeFormatter timeFormat;

    /**
     * Constructor for the CommandLogManager.
     *
     * @param plugin The plugin instance
     */
    public CommandLogManager(OpenInv plugin) {
        this.plugin = plugin;
        this.logsFolder = new File(plugin.getDataFolder(), "logs");
        this.dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        this.timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        
        if (!logsFolder.exists()) {
            logsFolder.mkdirs();
        }

        cleanupOldLogs();
    }

    /**
     * Deletes log files older than configured max-log-days.
     */
    private void cleanupOldLogs() {
        // Retention is read once, when this manager is constructed.
        int maxDays = plugin.getConfig().getInt("logging.max-log-days", 30);
        if (maxDays <= 0) return; // 0 or negative means keep forever
        
        // Runs asynchronously
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            File[] files = logsFolder.listFiles((dir, name) -> name.endsWith(".log"));
            if (files == null) return;
            
            // Thirty days is 30 * 24 * 60 * 60 * 1000 = 2,592,000,000 ms. The long literals keep
            // this multiplication from overflowing int.
            long cutoff = System.currentTimeMillis() - (maxDays * 24L * 60L * 60L * 1000L);
            
            for (File file : files) {
                // Age is based on the file's last modification time, not on the date in its name.
                if (file.lastModified() < cutoff) {
                    try {
                        if (file.delete()) {
                            plugin.getLogger().info("Deleted old command log file: " + file.getName());
                        } else {
                            plugin.getLogger().warning("Failed to delete old log file: " + file.getName());
                        }
                    } catch (Exception e) {
                        plugin.getLogger().warning("Failed to delete old log file: " + file.getName());
                    }
                }
            }
        });
    }

    /**
     * Logs the raw command executed by the player.
     *
     * @param player  The player who executed the command
     * @param command The command string to log
     */
    public void logCommand(Player player, String command) {
        if (!plugin.getConfig().getBoolean("logging.command-logs-enabled", true)) return;

        logAction(player, "executed command", command);
    }

    /**
     * Logs a GUI action.
     *
     * @param player The player who performed the action
     * @param action The action performed
     * @param target The target of the action
     */
    public void logAction(Player player, String action, String target) {
        if (!plugin.getConfig().getBoolean("logging.enabled", true)) return;

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // The formatters are shared between asynchronous tasks, which they allow.
            String timeStr = timeFormat.format(LocalDateTime.now());
            String formatStr = plugin.getConfig().getString("logging.format", "[%time%] %admin% %action% %target%");
            
            // Null action or target values become empty strings, and trim removes the spaces they
            // leave at the edges.
            String logEntry = formatStr.replace("%time%", timeStr)
                    .replace("%admin%", player.getName())
                    .replace("%action%", action != null ? action : "")
                    .replace("%target%", target != null ? target : "")
                    .trim();


            // If no destinations list is configured, the entry is written nowhere.
            List<String> destinations = plugin.getConfig().getStringList("logging.destinations");

            if (destinations.contains("console")) {
                plugin.getLogger().info(logEntry);
            }

            if (destinations.contains("file")) {
                String dateStr = dateFormat.format(LocalDateTime.now());
                // Entries go to one file per day, named after the current date, and are appended
                // to it.
                File logFile = new File(logsFolder, "actions-" + dateStr + ".log");
                try {
                    if (!logFile.exists()) {
                        logFile.createNewFile();
                    }
                    try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
                        writer.write(logEntry + "\n");
                    }
                } catch (IOException e) {
                    plugin.getLogger().log(Level.SEVERE, "Could not write to action log file!", e);
                }
            }
        });
    }
}
