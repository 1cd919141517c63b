/*
 * Checks /openinv freeze and unfreeze from end to end. The frozen player's drop, pickup, break and
 * place are cancelled with a single warning, and unfreeze allows them again. The command's
 * refusals cover a target that is not frozen, the admin's own name, an unknown name and an exempt
 * target. It also shows that a repeated freeze only tells the admin, that a frozen admin's clicks
 * in a view change nothing, and that quitting removes the freeze from the inventory manager.
 */
package org.SELBEBEX.openInv.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 9: freeze and unfreeze, then the refusals and the freeze state's life. */
class FreezeTest extends ViewTestBase {
    private static final String WARNING = "[to Steve] Your inventory is currently frozen.";

    @Test
    void frozenPlayerCannotTouchItemsUntilUnfrozen() {
        startWith("join Admin op", "join Steve");
        run("give Steve 0 STONE 5");
        String freeze = run("Admin: /openinv freeze Steve");
        assertTrue(freeze.contains("[to Steve] Your inventory has been frozen by an admin."), freeze);
        assertTrue(freeze.contains("[to Admin] You have frozen Steve's inventory."), freeze);

        // Each attempted action is echoed in the output with cancelled or allowed.
        String tries = run("dropitem Steve", "pickup Steve", "break Steve", "place Steve 0");
        for (String what : new String[] {"dropitem", "pickup", "break", "place"}) {
            assertTrue(tries.contains(what + " Steve: cancelled"), tries);
        }
        // Four cancelled actions give the warning only once, not once per action.
        assertEquals(1, count(tries, WARNING), tries);

        String unfreeze = run("Admin: /openinv unfreeze Steve");
        assertTrue(unfreeze.contains("[to Steve] Your inventory has been unfrozen."), unfreeze);
        assertTrue(unfreeze.contains("[to Admin] You have unfrozen Steve's inventory."), unfreeze);
        assertTrue(run("dropitem Steve").contains("dropitem Steve: allowed"));
    }

    @Test
    void refusalsAndFreezeState() {
        startWith("join Admin op", "join Steve", "join Bob", "join Mod op", "perm Bob openinv.freeze.exempt true");
        assertTrue(run("Admin: /openinv unfreeze Steve").contains("[to Admin] This player's inventory is not frozen!"));
        assertTrue(run("Admin: /openinv freeze Admin").contains("[to Admin] You cannot freeze your own inventory!"));
        assertTrue(run("Admin: /openinv freeze Nobody").contains("[to Admin] Player not found!"));

        // openinv.freeze.exempt holds unless the admin has openinv.override.
        run("perm Admin openinv.override false");
        // Without openinv.override the exempt Bob is refused and stays free to drop items.
        assertTrue(run("Admin: /openinv freeze Bob").contains("[to Admin] This player cannot be frozen!"));
        assertTrue(run("dropitem Bob").contains("dropitem Bob: allowed"));
        run("perm Admin openinv.override true");
        assertTrue(run("Admin: /openinv freeze Bob").contains("[to Bob] Your inventory has been frozen by an admin."));

        // A second freeze tells the admin again but not the target.
        String again = run("Admin: /openinv freeze Bob");
        assertTrue(again.contains("[to Admin] You have frozen Bob's inventory."), again);
        assertFalse(again.contains("[to Bob]"), again);

        // A frozen admin cannot click in a view.
        run("give Steve 0 DIAMOND 5", "Mod: /openinv freeze Admin", "Admin: /openinv check Steve", "click Admin 0", "wait 1");
        // Mod, an op, froze Admin, so the click on slot 0 takes nothing: the cursor stays empty
        // and Steve keeps his diamonds.
        assertTrue(hasLine(run("show Admin cursor"), "cursor: empty"));
        assertTrue(hasLine(run("show Steve inv"), "0: DIAMOND x5"));

        // Leaving drops the freeze.
        org.bukkit.entity.Player bob = org.bukkit.Bukkit.getPlayerExact("Bob");
        // Bob is looked up before he quits, as Bukkit's getPlayerExact finds only online players.
        run("quit Bob");
        assertFalse(org.SELBEBEX.openInv.OpenInv.getInstance().getInventoryManager().isFrozen(bob));
    }
}
