// Stand-in for the Bukkit API: org.bukkit.event.player.PlayerTeleportEvent.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerTeleportEvent extends PlayerEvent implements Cancellable {
    private final Location from;
    private Location to;
    private final TeleportCause cause;
    private boolean cancel;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player);
        this.from = from;
        this.to = to;
        this.cause = cause;
    }

    public Location getFrom() {
        return from;
    }

    public Location getTo() {
        return to;
    }

    public void setTo(Location to) {
        // Stored unchecked, whereas Bukkit's setTo rejects a null location or one without a world.
        this.to = to;
    }

    public TeleportCause getCause() {
        return cause;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }

    public enum TeleportCause {
        COMMAND, PLUGIN, UNKNOWN
    }
}
