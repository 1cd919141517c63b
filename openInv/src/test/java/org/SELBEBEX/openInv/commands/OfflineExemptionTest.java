/*
 * Checks how exempt offline targets are protected from an admin who holds view, edit and history
 * permissions but is not op. With LuckPerms running, openinv.exempt blocks opening the view, and
 * openinv.exempt.modify lets it open but refuses edits. openinv.override and
 * openinv.override.modify each lift one of those blocks. Without LuckPerms, an op target counts as
 * protected.
 */
package org.SELBEBEX.openInv.commands;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.SELBEBEX.openInv.ServerTestBase;
import org.junit.jupiter.api.Test;

/** Job 30: offline exemption read through the LuckPerms stand-in, then override and the op fallback. */
class OfflineExemptionTest extends ServerTestBase {
    /**
     * This message is sent when a click tries to change a protected offline view; the item stays
     * where it was.
     */
    private static final String PROTECTED = "[to Admin] You do not have permission to modify this protected offline player.";

    /** Admin (no op) may open and edit offline views; Steve and Alex played once and are offline. */
    private void setUp(String... standIns) {
        // Admin gets the offline, modify and history nodes but no op, so only the targets'
        // exemption decides each outcome below.
        start(standIns);
        run("join Admin", "perm Admin openinv.offlinecheck true", "perm Admin openinv.offlineecheck true",
                "perm Admin openinv.modify.* true", "perm Admin openinv.history true",
                "join Steve", "give Steve 0 DIAMOND 5", "join Alex", "give Alex 0 GOLD_INGOT 3", "wait 20",
                "quit Steve", "quit Alex", "wait 5");
    }

    @Test
    void exemptOfflineTargetsAreRefusedOrNotEdited() {
        setUp("LuckPerms");
        // Steve is exempt from viewing and Alex only from edits, so the two parts below exercise
        // the two separate checks.
        run("perm Steve openinv.exempt true", "perm Alex openinv.exempt.modify true");

        String refused = run("Admin: /openinv offlineinv Steve", "wait 10", "show Admin view");
        assertTrue(refused.contains("[to Admin] You cannot check this player's inventory!"), refused);
        assertTrue(refused.contains("Admin has no open view"), refused);

        String blocked = run("Admin: /openinv offlineinv Alex", "wait 10", "click Admin 0", "wait 1", "click Admin 1",
                "wait 1", "show Admin view", "close Admin", "wait 5");
        // The refused move leaves GOLD_INGOT x3 at slot 0 of the open view.
        assertTrue(blocked.contains(PROTECTED) && blocked.contains("0: GOLD_INGOT x3"), blocked);
        String joined = run("join Alex", "wait 20", "show Alex inv");
        // No pending edit was stored, so Alex rejoins with the gold still in slot 0 and nothing in
        // slot 1.
        assertTrue(joined.contains("0: GOLD_INGOT x3") && !joined.contains("1: GOLD_INGOT"), joined);
    }

    @Test
    void overrideAndOverrideModify() {
        setUp("LuckPerms");
        run("perm Steve openinv.exempt true", "perm Steve openinv.exempt.modify true");
        assertTrue(run("Admin: /openinv offlineec Steve", "wait 10")
                .contains("[to Admin] You cannot check this player's inventory!"));
        assertTrue(run("Admin: /openinv history Steve", "wait 5")
                .contains("[to Admin] You cannot view this player's history!"));
        // The id is read from the database directly, because the history menu that would show it
        // is refused to Admin.
        int id = org.SELBEBEX.openInv.OpenInv.getInstance().getDatabaseManager()
                .getPlayerSnapshots(org.bukkit.Bukkit.getOfflinePlayer("Steve").getUniqueId()).join().get(0).getId();
        // openinv.preview is granted first, so the refusal comes from the exemption and not from
        // the preview permission.
        assertTrue(run("perm Admin openinv.preview true", "Admin: /openinv preview Steve " + id, "wait 5")
                .contains("[to Admin] You cannot view this player's inventory snapshots!"));

        // override opens the view; the edit is still blocked without override.modify.
        run("perm Admin openinv.override true");
        String opened = run("Admin: /openinv offlineinv Steve", "wait 10", "click Admin 0", "wait 1", "show Admin view");
        assertTrue(opened.contains("Editing: Steve") && opened.contains(PROTECTED), opened);
        assertTrue(opened.contains("0: DIAMOND x5"), opened);

        // override.modify lets the edit through, and it reaches Steve on his next join.
        run("close Admin", "perm Admin openinv.override.modify true");
        run("Admin: /openinv offlineinv Steve", "wait 10", "click Admin 0", "wait 1", "click Admin 4", "wait 1",
                "close Admin", "wait 5");
        String joined = run("join Steve", "wait 20", "show Steve inv");
        // With override.modify the move from slot 0 to slot 4 goes through, and Steve's rejoin
        // applies it.
        assertTrue(joined.contains("4: DIAMOND x5") && !joined.contains("0: DIAMOND"), joined);
    }

    @Test
    void withoutLuckPermsAnOpTargetIsProtected() {
        setUp();
        // Steve becomes op while offline. With no LuckPerms, the exemption check falls back to op
        // status.
        run("op Steve");
        assertTrue(run("Admin: /openinv offlineec Steve", "wait 10")
                .contains("[to Admin] You cannot check this player's inventory!"));
        String inv = run("Admin: /openinv offlineinv Steve", "wait 10", "click Admin 0", "wait 1", "show Admin view");
        assertTrue(inv.contains(PROTECTED) && inv.contains("0: DIAMOND x5"), inv);

        run("close Admin", "perm Admin openinv.override true");
        // override alone is enough to open the ender chest view of the op target.
        assertFalse(run("Admin: /openinv offlineec Steve", "wait 10").contains("You cannot check"));
    }
}
