/*
 * Checks the live ender chest view opened by /openinv echeck and by /invec. Edits flow both ways
 * between the view and the target, slot 27 is fixed filler, slot 30 switches to the inventory
 * view, and slot 31 closes the view and ends the watch.
 */
package org.SELBEBEX.openInv.views;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 6: live ender chest view and edit. */
class LiveEnderChestViewTest extends ViewTestBase {

    @Test
    void echeckOpensALiveEnderChestViewWithItsButtons() {
        startWith("join Admin op", "join Steve");
        run("ec Steve 0 DIAMOND 5", "Admin: /openinv echeck Steve");
        String view = run("show Admin view");
        assertTrue(hasLine(view, "Ender Chest: Steve") && hasLine(view, "0: DIAMOND x5"), view);

        // Slot 0 lifts the stack onto the cursor and slot 10 puts it down; the wait of one tick
        // lets the move reach the target.
        run("click Admin 0", "click Admin 10", "wait 1");
        String ec = run("show Steve ec");
        assertTrue(hasLine(ec, "10: DIAMOND x5") && !hasLine(ec, "0: DIAMOND x5"), ec);
        // The target's own change shows in the view only after ticks pass; 25 of them give it
        // time.
        run("ec Steve 20 APPLE 1", "wait 25");
        assertTrue(hasLine(run("show Admin view"), "20: APPLE x1"));

        // Filler is fixed; inventory button (30) switches view; close (31) closes.
        run("cursor Admin STONE 1", "click Admin 27", "wait 1");
        assertTrue(hasLine(run("show Admin cursor"), "cursor: STONE x1"));
        run("cursor Admin AIR 0", "click Admin 30", "wait 1");
        assertTrue(hasLine(run("show Admin view"), "Editing: Steve"));
        run("Admin: /invec Steve");
        assertTrue(hasLine(run("show Admin view"), "Ender Chest: Steve"));
        // Slot 31 closes the view, and the ender chest manager then no longer counts Admin as
        // watching.
        run("click Admin 31");
        assertTrue(run("show Admin view").contains("Admin has no open view"));
        assertFalse(org.SELBEBEX.openInv.OpenInv.getInstance().getEnderChestManager()
                .isWatching(org.bukkit.Bukkit.getPlayerExact("Admin")));

        // A view closed within the tick after a click still writes that click to the target.
        run("Admin: /openinv echeck Steve", "click Admin 10", "click Admin 0", "close Admin", "wait 1");
        ec = run("show Steve ec");
        assertTrue(hasLine(ec, "0: DIAMOND x5") && hasLine(ec, "20: APPLE x1"), ec);
    }
}
