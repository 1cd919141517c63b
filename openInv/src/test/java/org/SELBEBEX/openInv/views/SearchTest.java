/*
 * Checks /openinv search against the target's inventory and ender chest. Each matching stack is
 * listed with its lower-case material name, amount, slot and source, INV or EC, and the term
 * matches regardless of case.
 */
package org.SELBEBEX.openInv.views;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 8: search. */
class SearchTest extends ViewTestBase {

    @Test
    void searchListsEachMatchingStackWithSlotAndSource() {
        startWith("join Admin op", "join Steve");
        run("give Steve 0 OAK_LOG 5", "give Steve 38 DIAMOND_CHESTPLATE 1", "ec Steve 4 OAK_LOG 2");
        // The upper-case LOG matches oak_log in both the inventory and the ender chest.
        String found = run("Admin: /openinv search LOG Steve");
        assertTrue(found.contains("[to Admin] Found results for Steve:"), found);
        assertTrue(found.contains("[to Admin] - oak_log: 5 : slot 0 : INV"), found);
        assertTrue(found.contains("[to Admin] - oak_log: 2 : slot 4 : EC"), found);
        // An armour piece is reported by its inventory index, here 38.
        assertTrue(run("Admin: /openinv search diamond Steve").contains("- diamond_chestplate: 1 : slot 38 : INV"));
        assertTrue(run("Admin: /openinv search emerald Steve")
                .contains("[to Admin] No items found matching: emerald in Steve's inventory or ender chest"));
        assertTrue(run("Admin: /openinv search log Nobody").contains("[to Admin] Player not found!"));
    }
}
