/*
 * Names the plugin's permission nodes and wraps Player.hasPermission for each one.
 */
package org.SELBEBEX.openInv.utils;

import org.bukkit.entity.Player;

public class PermissionUtils {

    public static final String OPENINV_USE = "openinv.use";
    public static final String OPENINV_ADMIN = "openinv.admin";
    public static final String OPENINV_BYPASS = "openinv.bypass";
    public static final String OPENINV_RELOAD = "openinv.reload";

    public static boolean hasUsePermission(Player player) {
        return player.hasPermission(OPENINV_USE);
    }

    public static boolean hasAdminPermission(Player player) {
        return player.hasPermission(OPENINV_ADMIN);
    }

    public static boolean hasBypassPermission(Player player) {
        return player.hasPermission(OPENINV_BYPASS);
    }

    public static boolean hasReloadPermission(Player player) {
        return player.hasPermission(OPENINV_RELOAD);
    }

    /**
     * The reload node is not part of this check, so a player holding only openinv.reload gets
     * false.
     */
    public static boolean hasAnyPermission(Player player) {
        return hasUsePermission(player) || hasAdminPermission(player) || hasBypassPermission(player);
    }

    /**
     * Relies on MessageUtils.loadMessages having run first; otherwise NO_PERMISSION is null and
     * nothing is sent.
     */
    public static void sendNoPermissionMessage(Player player) {
        MessageUtils.sendMessage(player, MessageUtils.NO_PERMISSION);
    }
}
