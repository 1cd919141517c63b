// Stand-in for the Bukkit API: org.bukkit.OfflinePlayer.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean hasPlayedBefore();

    boolean isOp();

    void setOp(boolean value);

    /** The online player, or null while offline. */
    Player getPlayer();
}
