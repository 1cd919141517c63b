/*
 * Holds chat messages read from config and already colour-translated, together with helpers that
 * send or broadcast text. loadMessages fills the static fields from the plugin's ConfigUtils, with
 * a built-in default for each path. The send helpers skip null or empty text, and they replace
 * player placeholders before translating '&' colour codes.
 */
package org.SELBEBEX.openInv.utils;

import org.SELBEBEX.openInv.OpenInv;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class MessageUtils {

    /**
     * These fields are null until loadMessages runs, and sendMessage skips null, so an early send
     * produces nothing.
     */
    public static String NO_PERMISSION;
    public static String PLAYER_NOT_FOUND;
    public static String INVENTORY_OPENED;
    public static String INVENTORY_CLOSED;
    public static String RELOAD_SUCCESS;
    public static String RELOAD_FAILED;
    public static String OPEN_SELF;

    /**
     * Needs OpenInv.getInstance() and its ConfigUtils to exist; each call overwrites every field
     * with freshly read values.
     */
    public static void loadMessages() {
        ConfigUtils config = OpenInv.getInstance().getConfigUtils();
        NO_PERMISSION = colorize(config.getMessage("general.no-permission", "&cYou don't have permission to use this command!"));
        PLAYER_NOT_FOUND = colorize(config.getMessage("error.player-not-found", "&cPlayer not found!"));
        INVENTORY_OPENED = colorize(config.getMessage("command.open.success", "&aSuccessfully opened inventory of &b%player%"));
        INVENTORY_CLOSED = colorize(config.getMessage("command.close.success", "&aSuccessfully closed inventory of &b%player%"));
        RELOAD_SUCCESS = colorize(config.getMessage("command.reload.success", "&aConfiguration reloaded successfully!"));
        RELOAD_FAILED = colorize(config.getMessage("command.reload.failed", "&cFailed to reload configuration!"));
        OPEN_SELF = colorize(config.getMessage("command.open.self", "&cYou cannot open your own inventory this way."));
    }

    public static void sendMessage(Player player, String message) {
        if (message == null || message.isEmpty()) return;
        player.sendMessage(colorize(message));
    }

    public static void sendMessage(Player player, String message, Player target) {
        if (message == null || message.isEmpty()) return;
        // Only the literal %player% token is replaced, so target must be non-null.
        String formattedMessage = message.replace("%player%", target.getName());
        player.sendMessage(colorize(formattedMessage));
    }

    public static String colorize(String message) {
        // Null becomes an empty string, so callers always get a non-null result.
        if (message == null) return "";
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    public static void broadcast(String message) {
        if (message == null || message.isEmpty()) return;
        OpenInv.getInstance().getServer().broadcastMessage(colorize(message));
    }

    public static void broadcast(String message, Player target) {
        if (message == null || message.isEmpty()) return;
        String formattedMessage = message.replace("%player%", target.getName());
        broadcast(colorize(formattedMessage));
    }

    /**
     * Replacements are read as key/value pairs, so ("count", 3) replaces both {count} and %count%
     * with "3"; a trailing key without a value is skipped by the i + 1 check.
     */
    public static void sendConfigMessage(Player player, String path, String def, Object... replacements) {
        String msg = OpenInv.getInstance().getConfigUtils().getMessage(path, def);
        if (msg == null || msg.isEmpty()) return;
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) {
                String key = String.valueOf(replacements[i]);
                String value = String.valueOf(replacements[i + 1]);
                msg = msg.replace("{" + key + "}", value);
                msg = msg.replace("%" + key + "%", value);
            }
        }
        player.sendMessage(colorize(msg));
    }
}
