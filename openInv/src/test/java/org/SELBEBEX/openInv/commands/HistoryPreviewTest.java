/*
 * Drives the snapshot history menu and the preview screen through scripted joins, deaths and
 * clicks, then reads back the text dump of the admin's open view. The history menu gives each
 * snapshot kind a row that starts with a paper label and lists its snapshots as green panes. A
 * click on a pane opens a preview whose confirm button restores into the target's inventory or
 * ender chest. The tests cover row counts, the preview command's error messages, the refusal for
 * an offline owner and paging once a row holds more than eight snapshots.
 */
package org.SELBEBEX.openInv.commands;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.SELBEBEX.openInv.ServerTestBase;
import org.junit.jupiter.api.Test;

/** Jobs 14 and 15: snapshot history and preview/restore, then paging and the preview errors. */
class HistoryPreviewTest extends ServerTestBase {

    /** The snapshot id shown on the green pane in that slot of the text of a "show ... view". */
    private static String idInSlot(String view, int slot) {
        // (?m) lets ^ match at every line start of the dump, so the slot number must begin a line,
        // and group 1 captures only the digits after '#'. For slot 19 and the line '19:
        // GREEN_STAINED_GLASS_PANE x1 ... Snapshot ID: #42' it returns "42".
        Matcher m = Pattern.compile("(?m)^" + slot + ": GREEN_STAINED_GLASS_PANE .*Snapshot ID: #(\\d+)").matcher(view);
        // Asserting the find fails the test with the whole view as its message, instead of
        // throwing from group(1) on a miss.
        assertTrue(m.find(), view);
        return m.group(1);
    }

    @Test
    void historyShowsRowsWithCountsAndOpensPreview() {
        start();
        // The death and the quit and rejoin must leave one death snapshot and two join snapshots,
        // which the row labels below check.
        run("join Admin op", "join Steve", "give Steve 0 DIAMOND 5", "wait 20", "die Steve", "quit Steve",
                "join Steve", "wait 20");

        String history = run("Admin: /openinv history Steve", "wait 5", "show Admin view");
        assertTrue(history.contains("Steve's Inventory Backups"), history);
        // Row labels sit at slots 0, 9 and 27, and 'n/max' shows the stored count against the
        // configured cap, so 'Snapshots: 1/5' means one of five death snapshots kept.
        assertTrue(history.contains("0: PAPER x1 'Auto-Save Backups'") && history.contains("Snapshots: 0/3"), history);
        assertTrue(history.contains("9: PAPER x1 'Join Backups'") && history.contains("Snapshots: 2,"), history);
        assertTrue(history.contains("19: GREEN_STAINED_GLASS_PANE x1 'Snapshot #1'"), history);
        assertTrue(history.contains("27: PAPER x1 'Death Backups'") && history.contains("Snapshots: 1/5"), history);
        assertTrue(history.contains("45: ENDER_CHEST x1 'Ender Chest History'")
                && history.contains("46: SHULKER_BOX x1 'Vault History'")
                && history.contains("49: BARRIER x1 'Close Menu'"), history);

        // Slot 28 is the first pane after the death label at 27, so this opens the single death
        // snapshot. Steve's hotbar slot 0 diamonds show at preview slot 45, and Confirm Restore
        // sits at 13.
        String preview = run("click Admin 28", "wait 5", "show Admin view");
        assertTrue(preview.contains("Preview: DEATH"), preview);
        assertTrue(preview.contains("45: DIAMOND x5") && preview.contains("13: GREEN_WOOL x1 'Confirm Restore'"), preview);

        // Slot 8 of the preview returns to the history, slot 45 of the history switches to the
        // ender chest list, and slot 49 of a history menu closes it.
        String ec = run("click Admin 8", "wait 5", "click Admin 45", "wait 5", "show Admin view");
        assertTrue(ec.contains("Steve's EC Backups") && ec.contains("'Join EC Backups'"), ec);
        assertTrue(run("click Admin 49", "wait 1", "show Admin view").contains("Admin has no open view"));
    }

    @Test
    void previewRestoresToTheOnlineTargetAndBackReturnsToHistory() {
        start();
        run("join Admin op", "join Steve", "give Steve 0 DIAMOND 5", "give Steve 38 IRON_CHESTPLATE 1", "wait 20",
                "quit Steve", "join Steve", "wait 20");
        // The pane at slot 19 holds a snapshot of type QUIT_AUTO, as checked below, taken while
        // Steve still had the diamonds and the chestplate.
        String id = idInSlot(run("Admin: /openinv history Steve", "wait 5", "show Admin view"), 19);
        // Both slots are changed after the snapshot, so the restore checks below can pass only if
        // the items come back from it; 'AIR 0' empties armour slot 38.
        run("close Admin", "give Steve 0 DIRT 1", "give Steve 38 AIR 0");

        String preview = run("Admin: /openinv preview Steve " + id, "wait 5", "show Admin view");
        assertTrue(preview.contains("Preview: QUIT_AUTO"), preview);
        // The chestplate from player slot 38 shows at preview slot 1, and the diamonds from hotbar
        // slot 0 at preview slot 45.
        assertTrue(preview.contains("1: IRON_CHESTPLATE x1") && preview.contains("45: DIAMOND x5"), preview);

        // Slot 13 confirms the restore. The target is online, so both players get a message and
        // the items return to their own slots 0 and 38.
        String restored = run("click Admin 13", "wait 5", "show Steve inv");
        assertTrue(restored.contains("[to Admin] ✓ Successfully restored inventory snapshot #" + id + " to Steve"), restored);
        assertTrue(restored.contains("[to Steve] Your inventory was restored from a backup by Admin"), restored);
        assertTrue(restored.contains("0: DIAMOND x5") && restored.contains("38: IRON_CHESTPLATE x1"), restored);

        // Reopening the preview and clicking slot 8 goes back to the inventory history, the list
        // this snapshot belongs to.
        String back = run("Admin: /openinv preview Steve " + id, "wait 5", "click Admin 8", "wait 5", "show Admin view");
        assertTrue(back.contains("Steve's Inventory Backups"), back);
    }

    @Test
    void previewErrorsAndRestoreBranches() {
        start();
        run("join Admin op", "join Steve", "ec Steve 0 EMERALD 2", "wait 20", "quit Steve", "join Steve", "wait 20");
        // Slot 45 switches the history to the ender chest list, where slot 19 again holds the
        // first pane, here a QUIT_EC snapshot.
        String ecId = idInSlot(run("Admin: /openinv history Steve", "wait 5", "click Admin 45", "wait 5",
                "show Admin view"), 19);
        run("close Admin");

        // Each call hits one check of the preview command in turn: ownership, numeric format,
        // existence, then argument count. The id 999 is not expected to exist in this fresh
        // database.
        assertTrue(run("Admin: /openinv preview Admin " + ecId, "wait 5")
                .contains("[to Admin] Snapshot #" + ecId + " does not belong to Admin!"));
        assertTrue(run("Admin: /openinv preview Steve abc")
                .contains("[to Admin] Invalid ID. Please provide a numeric snapshot ID."));
        assertTrue(run("Admin: /openinv preview Steve 999", "wait 5")
                .contains("[to Admin] Snapshot with ID 999 not found!"));
        assertTrue(run("Admin: /openinv preview Steve").contains("[to Admin] Usage: /openinv preview <player> <id>"));

        // An ender chest snapshot restores into the ender chest; back opens the EC history.
        run("ec Steve 0 AIR 0");
        // Ender chest slot 0 was emptied just before, so EMERALD x2 back at ec slot 0 proves the
        // restore. In the preview, the chest contents start at slot 18.
        String ec = run("Admin: /openinv preview Steve " + ecId, "wait 5", "show Admin view", "click Admin 13",
                "wait 5", "show Steve ec");
        assertTrue(ec.contains("Preview: QUIT_EC") && ec.contains("18: EMERALD x2"), ec);
        assertTrue(ec.contains("[to Steve] Your ender chest was restored from a backup by Admin"), ec);
        assertTrue(ec.contains("0: EMERALD x2"), ec);
        assertTrue(run("Admin: /openinv preview Steve " + ecId, "wait 5", "click Admin 8", "wait 5", "show Admin view")
                .contains("Steve's EC Backups"));

        // Restoring for an offline owner is refused, even with a longer name that starts with theirs online.
        String offline = run("close Admin", "quit Steve", "join Steven", "Admin: /openinv preview Steve " + ecId, "wait 5",
                "click Admin 13", "wait 5");
        // Steven is online while Steve is not, so an owner lookup that matched names by prefix
        // would find Steven here. The refusal shows the restore needs the exact owner online.
        assertTrue(offline.contains("[to Admin] Note: Original owner Steve is offline."), offline);
        assertTrue(offline.contains("[to Admin] Restoring live Ender Chest requires Steve to be online!"), offline);
    }

    @Test
    void historyPagesThroughEightSnapshotsPerRow() throws Exception {
        // Raising the death cap to 20 keeps all ten deaths, which is more than the eight panes one
        // row shows per page.
        writeConfig("death-snapshots:\n  max-snapshots: 20\n");
        start();
        run("join Admin op", "join Steve");
        for (int i = 0; i < 10; i++) {
            run("die Steve");
        }
        String first = run("wait 5", "Admin: /openinv history Steve", "wait 5", "show Admin view");
        // Page one fills slots 28 to 35 with snapshots #1 to #8. With more to show, only the next
        // arrow at 50 appears and no previous arrow at 48.
        assertTrue(first.contains("Snapshots: 10/20") && first.contains("35: GREEN_STAINED_GLASS_PANE x1 'Snapshot #8'"), first);
        assertTrue(first.contains("50: ARROW x1 'Next Page'") && !first.contains("48: ARROW"), first);

        // Page two shows the remaining two at slots 28 and 29 and nothing at 30, so 10 = 8 + 2.
        // Only the previous arrow is offered.
        String second = run("click Admin 50", "wait 5", "show Admin view");
        assertTrue(second.contains("28: GREEN_STAINED_GLASS_PANE x1 'Snapshot #9'")
                && second.contains("29: GREEN_STAINED_GLASS_PANE x1 'Snapshot #10'"), second);
        assertTrue(second.contains("48: ARROW x1 'Previous Page'") && !second.contains("50: ARROW"), second);
        assertFalse(second.contains("30: GREEN_STAINED_GLASS_PANE"), second);

        // Going back restores the first page, with snapshot #1 again at slot 28.
        String back = run("click Admin 48", "wait 5", "show Admin view");
        assertTrue(back.contains("28: GREEN_STAINED_GLASS_PANE x1 'Snapshot #1'"), back);

        // A click on page 2 previews the ninth newest death snapshot.
        String preview = run("click Admin 50", "wait 5", "click Admin 28", "wait 5", "show Admin view");
        // The expected id is read from the page-two dump captured earlier, which ties the click on
        // slot 28 to that exact snapshot.
        assertTrue(preview.contains("Preview: DEATH") && preview.contains(", ID: " + idInSlot(second, 28) + ","), preview);
    }
}
