/*
 * Drives the clear and drop commands on a running server through player command lines and server
 * steps, then checks the replies sent to the admin, the world drop log and the inventory listings.
 * Each test starts a fresh server and gives the admin either op or single permission nodes, so
 * both the full-access path and the permission and exemption refusals are covered.
 */
package org.SELBEBEX.openInv.commands;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.SELBEBEX.openInv.ServerTestBase;
import org.junit.jupiter.api.Test;

/** Jobs 16 and 17: the clear and drop commands, then their argument parsing and confirmation. */
class ClearDropTest extends ServerTestBase {

    /**
     * Clearing by type removes only that storage: armor takes the helmet in slot 39 but leaves the
     * diamonds in slot 0.
     */
    @Test
    void clearEmptiesTheChosenStorage() {
        start();
        run("join Admin op", "join Steve", "give Steve 0 DIAMOND 5", "give Steve 39 DIAMOND_HELMET 1",
                "ec Steve 0 EMERALD 1");

        String armor = run("Admin: /openinv clear Steve armor", "show Steve inv");
        assertTrue(armor.contains("[to Admin] Successfully cleared Steve's armor."), armor);
        assertTrue(armor.contains("0: DIAMOND x5") && !armor.contains("DIAMOND_HELMET"), armor);
        assertTrue(run("Admin: /openinv clear Steve enderchest", "show Steve ec").contains("(empty)"));

        // Clearing all first only warns, and the diamonds in slot 0 stay until the command is
        // repeated with --confirm.
        String all = run("give Steve 40 SHIELD 1", "ec Steve 0 EMERALD 1", "Admin: /openinv clear all",
                "show Steve inv");
        assertTrue(all.contains("[to Admin] ⚠ You are about to clear inventories and armor for ALL online players!"), all);
        assertTrue(all.contains("0: DIAMOND x5"), all);
        // With noadmin, Steve is the one player cleared and one player is reported skipped; his
        // main items, offhand shield and ender chest emerald all vanish.
        String confirmed = run("Admin: /openinv clear all --confirm noadmin", "show Steve inv", "show Steve ec");
        assertTrue(confirmed.contains("[to Admin] Successfully cleared inventories and armor for 1 players."), confirmed);
        assertTrue(confirmed.contains("[to Admin] 1 players were skipped due to exempt permissions."), confirmed);
        assertFalse(confirmed.contains("DIAMOND") || confirmed.contains("SHIELD") || confirmed.contains("EMERALD"), confirmed);
    }

    @Test
    void clearArgumentsAndSkips() {
        start();
        run("join Admin", "perm Admin openinv.clear true", "join Steve", "join Bob", "perm Bob openinv.exempt true",
                "give Steve 0 DIAMOND 5", "give Steve 39 DIAMOND_HELMET 1", "give Bob 0 DIAMOND 1",
                "give Admin 0 STONE 1");

        // Each malformed or refused call is answered to the sender: no argument gives usage, an
        // offline name and the exempt Bob are refused, and clear all needs its own
        // openinv.clear.all node.
        assertTrue(run("Admin: /openinv clear").contains("[to Admin] Usage: /openinv clear <player|all>"));
        assertTrue(run("Admin: /openinv clear Nobody").contains("[to Admin] Player is not online."));
        assertTrue(run("Admin: /openinv clear Bob").contains("[to Admin] You cannot clear this player's inventory!"));
        assertTrue(run("Admin: /openinv clear all --confirm")
                .contains("[to Admin] You don't have permission to use this command!"));

        // An unrecognised type gets the usage reply and clears nothing, so slot 0 keeps its
        // diamonds.
        String misspelt = run("Admin: /openinv clear Steve invetory", "show Steve inv");
        assertTrue(misspelt.contains("[to Admin] Usage: /openinv clear <player|all>") && misspelt.contains("0: DIAMOND x5"), misspelt);

        // "inventory" keeps the armour; the type is the first word that is not a flag.
        String inv = run("Admin: /openinv clear Steve --confirm INVENTORY armor", "show Steve inv");
        // INVENTORY in capitals still matches, and the helmet in slot 39 survives.
        assertTrue(inv.contains("Successfully cleared Steve's inventory."), inv);
        assertTrue(inv.contains("39: DIAMOND_HELMET x1") && !inv.contains("0: DIAMOND x5"), inv);

        // Exempt players are skipped without override, but never the sender.
        run("perm Admin openinv.clear.all true", "perm Admin openinv.exempt true", "give Steve 0 DIAMOND 5");
        String all = run("Admin: /openinv clear all inventory --confirm", "show Bob inv", "show Admin inv");
        // The count of 2 is Steve plus Admin; Bob's single diamond stays and Admin's stone is
        // gone.
        assertTrue(all.contains("[to Admin] Successfully cleared inventory for 2 players."), all);
        assertTrue(all.contains("[to Admin] 1 players were skipped due to exempt permissions."), all);
        assertTrue(all.contains("0: DIAMOND x1") && !all.contains("STONE"), all);
        run("perm Admin openinv.override true", "give Steve 0 DIAMOND 5");
        String override = run("Admin: /openinv clear all --noadmin --confirm", "show Bob inv");
        // Once the sender holds openinv.override, exempt Bob is cleared as well: three players are
        // counted, no skip line appears and his listing shows empty.
        assertTrue(override.contains("for 3 players.") && !override.contains("skipped"), override);
        assertTrue(override.contains("(empty)"), override);
    }

    @Test
    void dropPutsItemsIntoTheWorld() {
        start();
        run("join Admin op", "join Steve", "give Steve 0 DIAMOND 5", "give Steve 3 STONE 2", "ec Steve 1 EMERALD 1");

        // Slot mode drops only the stack at the given index, logged as a world drop by its owner;
        // slot 0 is untouched.
        String slot = run("Admin: /openinv drop Steve slot inventory 3", "show Steve inv");
        assertTrue(slot.contains("[world] dropped STONE x2 by Steve"), slot);
        assertTrue(slot.contains("[to Admin] Successfully dropped items from Steve"), slot);
        assertTrue(slot.contains("0: DIAMOND x5") && !slot.contains("3: STONE"), slot);

        // Container both drops from the main inventory and the ender chest in one call.
        String both = run("Admin: /openinv drop Steve all both", "show Steve inv", "show Steve ec");
        assertTrue(both.contains("[world] dropped DIAMOND x5 by Steve") && both.contains("[world] dropped EMERALD x1 by Steve"), both);
        assertFalse(both.contains("0: DIAMOND") || both.contains("1: EMERALD"), both);

        // Drop all first only asks for confirmation and nothing reaches the world; adding
        // --confirm noadmin drops Steve's items and reports one player skipped as exempt.
        String all = run("give Steve 0 DIAMOND 2", "Admin: /openinv drop all all inventory");
        assertTrue(all.contains("[to Admin] ⚠ Drop items from ALL players? [CONFIRM]") && !all.contains("dropped"), all);
        String confirmed = run("Admin: /openinv drop all all inventory --confirm noadmin");
        assertTrue(confirmed.contains("[world] dropped DIAMOND x2 by Steve"), confirmed);
        assertTrue(confirmed.contains("[to Admin] Dropped items from 1 players.")
                && confirmed.contains("[to Admin] Skipped 1 exempt players."), confirmed);
    }

    @Test
    void dropArgumentsAndConfirmation() {
        start();
        run("join Admin", "perm Admin openinv.drop true", "join Steve", "join Bob", "perm Bob openinv.exempt true",
                "give Steve 0 DIAMOND 5", "ec Steve 26 EMERALD 1", "give Bob 0 DIAMOND 1");

        // A container word is required: without it the reply is usage, and --confirm or noadmin do
        // not fill that place.
        assertTrue(run("Admin: /openinv drop Steve all").contains("[to Admin] Usage: /openinv drop <player|all>"));
        assertTrue(run("Admin: /openinv drop Steve all --confirm noadmin").contains("[to Admin] Usage:"));
        // Mode must be slot or all and container inventory, enderchest or both; each bad value has
        // its own reply.
        assertTrue(run("Admin: /openinv drop Steve foo inventory").contains("[to Admin] Mode must be slot or all."));
        assertTrue(run("Admin: /openinv drop Steve all chest")
                .contains("[to Admin] Container must be inventory, enderchest or both."));
        // Slot mode then needs a numeric fourth argument, and a missing or non-numeric one is
        // rejected with separate replies.
        assertTrue(run("Admin: /openinv drop Steve slot inventory").contains("[to Admin] You must provide a slot number."));
        assertTrue(run("Admin: /openinv drop Steve slot inventory x").contains("[to Admin] Invalid slot number."));
        assertTrue(run("Admin: /openinv drop Nobody all inventory").contains("[to Admin] Player is not online."));
        assertTrue(run("Admin: /openinv drop Bob all inventory")
                .contains("[to Admin] You cannot force this player to drop items."));
        assertTrue(run("Admin: /openinv drop all all inventory --confirm").contains("[to Admin] You don't have permission."));

        // A slot past the container is reported to the sender, with no success; slot 26 of the ender chest is valid.
        String range = run("Admin: /openinv drop Steve slot enderchest 27");
        assertTrue(range.contains("[to Admin] Invalid slot: 27") && !range.contains("Successfully"), range);
        assertTrue(run("Admin: /openinv drop Steve SLOT EnderChest 26").contains("[world] dropped EMERALD x1 by Steve"));

        // Confirmation is asked for every mode; the exempt player is skipped without override.
        run("perm Admin openinv.drop.all true");
        String ask = run("Admin: /openinv drop all slot inventory 0");
        assertTrue(ask.contains("[to Admin] ⚠ Drop items from ALL players? [CONFIRM]") && !ask.contains("dropped"), ask);
        String confirmed = run("Admin: /openinv drop all slot inventory 0 --confirm");
        // The 2 players counted are Steve and Admin while Bob is skipped; only Steve's slot 0
        // stack is logged as dropped, since Admin was given nothing.
        assertTrue(confirmed.contains("[world] dropped DIAMOND x5 by Steve") && !confirmed.contains("by Bob"), confirmed);
        assertTrue(confirmed.contains("Dropped items from 2 players.") && confirmed.contains("Skipped 1 exempt players."), confirmed);
    }
}
