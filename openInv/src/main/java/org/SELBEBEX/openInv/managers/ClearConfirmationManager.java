/*
 * Runs a two-step confirm for GUI clear buttons, one pending state per admin keyed by UUID. arm
 * swaps the clear slot to a locked confirm pane, records when the clear may go ahead, and
 * schedules a main-thread task that swaps in the active pane once the cooldown ends. cancel and
 * resetClearButton drop the state and the task, and resetClearButton also restores the normal
 * button.
 */
package org.SELBEBEX.openInv.managers;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.utils.GuiClearButtons;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Tracks the brief cooldown after a clear button is armed: the pane is locked as a confirm marker,
 * then becomes interactive after {@code clear-confirmation-seconds}.
 */
public class ClearConfirmationManager {

    /**
     * Records which clear an admin armed; readyAt is a wall-clock time in epoch milliseconds.
     */
    public static final class PendingClear {
        public final GuiClearButtons.Kind kind;
        public final int clearSlot;
        public final long readyAt;

        PendingClear(GuiClearButtons.Kind kind, int clearSlot, long readyAt) {
            this.kind = kind;
            this.clearSlot = clearSlot;
            this.readyAt = readyAt;
        }
    }

    private final OpenInv plugin;
    private final Map<UUID, PendingClear> pending = new ConcurrentHashMap<>();
    /**
     * Holds the Bukkit task id of each admin's pending pane swap so cancel can stop it; an entry
     * is removed when its task runs.
     */
    private final Map<UUID, Integer> scheduledTasks = new ConcurrentHashMap<>();

    public ClearConfirmationManager(OpenInv plugin) {
        this.plugin = plugin;
    }

    public void arm(Player admin, GuiClearButtons.Kind kind, int clearSlot, Inventory gui) {
        // Cancelling before the argument checks means even an invalid call clears any earlier
        // pending clear for that admin.
        cancel(admin);
        if (admin == null || gui == null || clearSlot < 0 || clearSlot >= gui.getSize()) {
            return;
        }

        // At least one second is enforced: a configured 0 becomes 1, and the default 3 gives
        // readyAt = now + 3000 ms and a delay of 60 ticks.
        int cooldownSeconds = Math.max(1, plugin.getConfig().getInt("gui-settings.clear-confirmation-seconds", 3));
        long readyAt = System.currentTimeMillis() + (cooldownSeconds * 1000L);
        PendingClear state = new PendingClear(kind, clearSlot, readyAt);
        pending.put(admin.getUniqueId(), state);

        gui.setItem(clearSlot, GuiClearButtons.createConfirmPane(plugin, kind, false));

        UUID adminId = admin.getUniqueId();
        int taskId = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            scheduledTasks.remove(adminId);
            PendingClear current = pending.get(adminId);
            // Bails out if the state was cancelled or replaced by a different kind or slot
            // meanwhile.
            if (current == null || current.kind != kind || current.clearSlot != clearSlot) {
                return;
            }
            if (!admin.isOnline()) {
                cancel(admin);
                return;
            }

            // The admin may have closed or changed the GUI, so the pane is swapped only if the
            // current top inventory still shows a confirm pane in that slot.
            InventoryView view = admin.getOpenInventory();
            if (view == null) {
                return;
            }
            Inventory top = view.getTopInventory();
            if (top == null || clearSlot >= top.getSize()) {
                return;
            }

            ItemStack inSlot = top.getItem(clearSlot);
            if (!GuiClearButtons.isConfirmPane(plugin, inSlot)) {
                return;
            }

            top.setItem(clearSlot, GuiClearButtons.createConfirmPane(plugin, kind, true));
        }, cooldownSeconds * 20L).getTaskId();

        scheduledTasks.put(adminId, taskId);
    }

    public PendingClear getPending(Player admin) {
        return admin == null ? null : pending.get(admin.getUniqueId());
    }

    /**
     * Decided by the clock alone, so this becomes true at readyAt even if the scheduled pane swap
     * skipped the slot.
     */
    public boolean isReady(Player admin) {
        PendingClear state = getPending(admin);
        return state != null && System.currentTimeMillis() >= state.readyAt;
    }

    public void cancel(Player admin) {
        if (admin == null) {
            return;
        }
        UUID id = admin.getUniqueId();
        // Removing the id first means a task that already ran and removed itself is not cancelled
        // again.
        Integer task = scheduledTasks.remove(id);
        if (task != null) {
            Bukkit.getScheduler().cancelTask(task);
        }
        pending.remove(id);
    }

    /**
     * Cancels any pending clear and restores the normal clear button.
     */
    public void resetClearButton(Player admin, Inventory gui, GuiClearButtons.Kind kind, int clearSlot) {
        cancel(admin);
        if (gui != null && clearSlot >= 0 && clearSlot < gui.getSize()) {
            gui.setItem(clearSlot, GuiClearButtons.createClearButton(plugin, kind));
        }
    }

    /**
     * Cancels every scheduled swap and forgets all pending clears; the GUI panes are left as they
     * are.
     */
    public void cleanupAll() {
        for (Integer task : scheduledTasks.values()) {
            Bukkit.getScheduler().cancelTask(task);
        }
        scheduledTasks.clear();
        pending.clear();
    }
}
