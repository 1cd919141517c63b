/*
 * Drives a scripted server through run lines and checks the clear button of the live views: slot
 * 52 in the inventory view and slot 32 in the ender chest view. A first click only arms the button
 * and swaps it for a confirm pane. A second click on that same armed button clears the target, and
 * the arm lapses after five seconds. Each test starts from startWith, so the players are online
 * and their join work is done before any command runs.
 */
package org.SELBEBEX.openInv.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 7: clear button in a view, then its time-out. */
class ClearButtonTest extends ViewTestBase {
    /**
     * The slot line the inventory view shows while its clear button is armed, in place of the
     * 'Clear Inventory' redstone torch.
     */
    private static final String PROMPT = "52: ORANGE_STAINED_GLASS_PANE x1 'CLICK AGAIN TO CONFIRM CLEAR' [Action is permanent!]";

    @Test
    void twoClicksClearTheInventoryOrEnderChest() {
        startWith("join Admin op", "join Steve");
        run("give Steve 0 DIAMOND 5", "give Steve 39 DIAMOND_HELMET 1", "give Steve 40 SHIELD 1", "ec Steve 0 EMERALD 2");
        run("Admin: /openinv check Steve");
        // The wait of one tick lets the click be handled before the output and the views are read;
        // the target's inventory is still untouched after this first click.
        String first = run("click Admin 52", "wait 1");
        assertTrue(first.contains("[to Admin] Please click the clear button again within 5 seconds to confirm."), first);
        assertTrue(hasLine(run("show Admin view"), PROMPT));
        assertTrue(hasLine(run("show Steve inv"), "0: DIAMOND x5"));

        String second = run("click Admin 52", "wait 1");
        assertTrue(second.contains("[to Admin] Successfully cleared Steve's inventory!"), second);
        assertTrue(hasLine(run("show Steve inv"), "(empty)"));
        // Clearing the inventory leaves the ender chest as it was.
        assertTrue(hasLine(run("show Steve ec"), "0: EMERALD x2"));

        // In the ender chest view the button is slot 32; this click arms it, so the next one
        // clears.
        run("Admin: /openinv echeck Steve", "click Admin 32", "wait 1");
        String ec = run("click Admin 32", "wait 1");
        assertTrue(ec.contains("[to Admin] Successfully cleared Steve's ender chest!"), ec);
        assertTrue(hasLine(run("show Steve ec"), "(empty)"));
    }

    @Test
    void aFirstClickArmsOnlyItsViewAndExemptTargetsAreNotCleared() {
        startWith("join Admin op", "join Steve", "join Bob", "perm Bob openinv.exempt.modify true",
                "perm Admin openinv.override.modify false");
        run("ec Steve 0 EMERALD 2", "give Bob 0 DIAMOND 1", "ec Bob 0 EMERALD 1");

        // Arming slot 52 and then switching views with slot 51 makes slot 32 of the ender chest
        // view a first click again, so two prompts appear and nothing is cleared.
        String switched = run("Admin: /openinv check Steve", "click Admin 52", "click Admin 51", "wait 1", "click Admin 32", "wait 1");
        assertEquals(2, count(switched, "within 5 seconds to confirm"), switched);
        assertTrue(hasLine(run("show Steve ec"), "0: EMERALD x2"));

        // Bob has openinv.exempt.modify and Admin lacks openinv.override.modify, so both clicks
        // get the refusal and the diamond stays.
        String inv = run("close Admin", "Admin: /openinv check Bob", "click Admin 52", "click Admin 52", "wait 1", "show Bob inv");
        assertTrue(inv.contains("[to Admin] You do not have permission to modify this player's inventory."), inv);
        assertTrue(hasLine(inv, "0: DIAMOND x1"), inv);
        run("Admin: /openinv echeck Bob", "click Admin 32", "click Admin 32", "wait 1");
        assertTrue(hasLine(run("show Bob ec"), "0: EMERALD x1"));
    }

    @Test
    void thePromptResetsAfterFiveSeconds() {
        startWith("join Admin op", "join Steve");
        // 105 ticks is just past the five seconds, at the 20 ticks a second that viewOnceItShows
        // also counts on.
        run("give Steve 0 DIAMOND 5", "Admin: /openinv check Steve", "click Admin 52", "wait 105");
        assertTrue(hasLine(run("show Admin view"), "52: REDSTONE_TORCH x1 'Clear Inventory'"));
        // After the reset a click is a first click again.
        String again = run("click Admin 52", "wait 1");
        assertTrue(again.contains("within 5 seconds to confirm"), again);
        assertTrue(hasLine(run("show Steve inv"), "0: DIAMOND x5"));
    }
}
