/*
 * Prints the plugin's startup banner and a shutdown notice to the server console, colored with
 * ANSI escape sequences. At startup it draws the ASCII logo row by row, followed by a version
 * line. It then prints a status summary built from the plugin's config, its vault manager and
 * ConfigUtils: platform, Java version, storage type, language, auto-save, death snapshots and
 * vault hook. Both methods only send console messages and change no state.
 */
package org.SELBEBEX.openInv.utils;

import org.SELBEBEX.openInv.OpenInv;
import org.bukkit.Bukkit;

/**
 * Utility for displaying the OpenInv logo in the console with ANSI escape codes.
 */
public class ConsoleLogoUtils {

    /**
     * ANSI SGR escape sequences that consoles supporting them show as color or weight; RESET
     * returns to the default so a color does not carry into later output.
     */
    private static final String RESET = "\u001B[0m";
    private static final String BLACK = "\u001B[30m";
    private static final String RED = "\u001B[31m";
    private static final String GREEN = "\u001B[32m";
    private static final String YELLOW = "\u001B[33m";
    private static final String BLUE = "\u001B[34m";
    private static final String PURPLE = "\u001B[35m";
    private static final String CYAN = "\u001B[36m";
    private static final String WHITE = "\u001B[37m";
    private static final String BOLD = "\u001B[1m";

    /**
     * Backslashes are doubled for Java string escaping; each row is sent as its own message so the
     * art keeps its shape.
     */
    private static final String[] LOGO_LINES = {
            BOLD + CYAN + "  ____  _____  ______ _   _   _____ _   _ __      __ ",
            BOLD + CYAN + " / __ \\|  __ \\|  ____| \\ | | |_   _| \\ | |\\ \\    / / ",
            BOLD + CYAN + "| |  | | |__) | |__  |  \\| |   | | |  \\| | \\ \\  / /  ",
            BOLD + CYAN + "| |  | |  ___/|  __| | . ` |   | | | . ` |  \\ \\/ /   ",
            BOLD + CYAN + "| |__| | |    | |____| |\\  |  _| |_| |\\  |   \\  /    ",
            BOLD + CYAN + " \\____/|_|    |______|_| \\_| |_____|_| \\_|    \\/     "
    };

    public static void printStartupMessage(OpenInv plugin) {
        String version = plugin.getDescription().getVersion();
        String author = "PluginAuthor";
        String platform = Bukkit.getName() + " " + Bukkit.getVersion();
        String javaVersion = System.getProperty("java.version");

        // Defaults to sqlite when storage.type is missing and is upper-cased only for display.
        String storage = plugin.getConfig().getString("storage.type", "sqlite").toUpperCase();
        // Both flags default to true when absent and carry their own green or red prefix.
        String autoSave = plugin.getConfig().getBoolean("auto-save-inventory.enabled", true) ? GREEN + "ENABLED" : RED + "DISABLED";
        String snapshots = plugin.getConfig().getBoolean("death-snapshots.enabled", true) ? GREEN + "ENABLED" : RED + "DISABLED";

        // The provider's name is read only when the vault system reports available; otherwise the
        // line shows a red NONE.
        String vaultHook = plugin.getVaultManager().isVaultSystemAvailable() ? GREEN + plugin.getVaultManager().getProvider().getName() : RED + "NONE";

        Bukkit.getConsoleSender().sendMessage("");
        for (String line : LOGO_LINES) {
            Bukkit.getConsoleSender().sendMessage(line);
        }

        // Each colored line ends with RESET so its color does not spill into the next console
        // message.
        Bukkit.getConsoleSender().sendMessage(BOLD + CYAN + "                " + version + RESET + " " + WHITE + "by " + CYAN + author + RESET);
        Bukkit.getConsoleSender().sendMessage("");
        
        Bukkit.getConsoleSender().sendMessage(CYAN + "  ✦ " + WHITE + "Platform:  " + YELLOW + platform + RESET);
        Bukkit.getConsoleSender().sendMessage(CYAN + "  ✦ " + WHITE + "Java:      " + YELLOW + javaVersion + RESET);
        Bukkit.getConsoleSender().sendMessage(CYAN + "  ✦ " + WHITE + "Storage:   " + GREEN + storage + RESET);
        // Shows the loaded language file's name without .yml, so it reads English when the
        // configured language file was missing and English.yml was used instead.
        Bukkit.getConsoleSender().sendMessage(CYAN + "  ✦ " + WHITE + "Language:  " + GREEN + plugin.getConfigUtils().getLoadedLanguage() + RESET);
        Bukkit.getConsoleSender().sendMessage(CYAN + "  ✦ " + WHITE + "Auto-Save: " + autoSave + RESET);
        Bukkit.getConsoleSender().sendMessage(CYAN + "  ✦ " + WHITE + "Snapshots: " + snapshots + RESET);
        Bukkit.getConsoleSender().sendMessage(CYAN + "  ✦ " + WHITE + "Vault Hook: " + vaultHook + RESET);
        
        Bukkit.getConsoleSender().sendMessage("");
        Bukkit.getConsoleSender().sendMessage(GREEN + "  [OpenInv] Successfully enabled plugin modules." + RESET);
        Bukkit.getConsoleSender().sendMessage("");
    }

    /**
     * Takes no plugin and prints only these fixed lines.
     */
    public static void printShutdownMessage() {
        Bukkit.getConsoleSender().sendMessage("");
        Bukkit.getConsoleSender().sendMessage(RED + "  [OpenInv] Disabling plugin... Saving all data." + RESET);
        Bukkit.getConsoleSender().sendMessage(RED + "  " + BOLD + "Goodbye!" + RESET);
        Bukkit.getConsoleSender().sendMessage("");
    }
}
