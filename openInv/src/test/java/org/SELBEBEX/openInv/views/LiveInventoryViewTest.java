package org.SELBEBEX.openInv.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 5: live inventory view and edit, then the sync rules and the cases of check. */
class LiveInventoryViewTest extends ViewTestBase {

    @Test
    void checkOpensALiveViewEditedBothWays() {
        startWith("join Admin op", "join Steve");
        run("give Steve 0 DIAMOND 5", "give Steve 39 DIAMOND_HELMET 1", "Admin: /openinv check Steve");
        String view = run("show Admin view");
        assertTrue(hasLine(view, "Editing: Steve"), view);
        assertTrue(hasLine(view, "0: DIAMOND x5") && hasLine(view, "45: DIAMOND_HELMET x1"), view);
        assertTrue(hasLine(view, "49: GRAY_STAINED_GLASS_PANE x1 'Empty Offhand Slot'"), view);

        // Diamonds taken from slot 0 and put on the off-hand placeholder move in the target too.
        run("click Admin 0", "wait 1", "click Admin 49", "wait 1");
        String inv = run("show Steve inv");
        assertFalse(hasLine(inv, "0: DIAMOND x5"), inv);
        assertTrue(hasLine(inv, "40: DIAMOND x5"), inv);

        // The target's own change shows in the view.
        run("give Steve 5 APPLE 3", "wait 25");
        assertTrue(hasLine(run("show Admin view"), "5: APPLE x3"));

        // A view closed within the tick after a click still writes that click to the target.
        run("click Admin 5", "click Admin 6", "close Admin", "wait 1");
        inv = run("show Steve inv");
        assertTrue(hasLine(inv, "6: APPLE x3") && hasLine(inv, "40: DIAMOND x5"), inv);

        run("close Admin", "Admin: /inv Steve");
        assertTrue(hasLine(run("show Admin view"), "Editing: Steve"));
        run("close Admin", "Admin: /invsee check Steve");
        assertTrue(hasLine(run("show Admin view"), "Editing: Steve"));
    }

    @Test
    void armourPlaceholdersButtonsAndWatchState() {
        startWith("join Admin op", "join Steve");
        run("Admin: /openinv check Steve");
        var inventoryManager = org.SELBEBEX.openInv.OpenInv.getInstance().getInventoryManager();
        var admin = org.bukkit.Bukkit.getPlayerExact("Admin");
        var steve = org.bukkit.Bukkit.getPlayerExact("Steve");
        assertEquals(steve, inventoryManager.getWatchedPlayer(admin));
        assertTrue(inventoryManager.isBeingWatched(steve));

        // An empty cursor does not pick a placeholder up; an item on the cursor replaces it.
        run("click Admin 45", "wait 1");
        assertTrue(hasLine(run("show Admin cursor"), "cursor: empty"));
        run("cursor Admin DIAMOND_HELMET 1", "click Admin 45", "cursor Admin IRON_BOOTS 1", "click Admin 48", "wait 1");
        String inv = run("show Steve inv");
        assertTrue(hasLine(inv, "39: DIAMOND_HELMET x1") && hasLine(inv, "36: IRON_BOOTS x1"), inv);
        assertTrue(hasLine(run("show Admin cursor"), "cursor: empty"));

        // Taking the helmet out empties the target's head, and the placeholder comes back.
        run("click Admin 45", "wait 1");
        assertFalse(hasLine(run("show Steve inv"), "39: DIAMOND_HELMET x1"));
        run("cursor Admin AIR 0", "give Steve 38 IRON_CHESTPLATE 1", "wait 25");
        String view = run("show Admin view");
        assertTrue(hasLine(view, "45: GRAY_STAINED_GLASS_PANE x1 'Empty Helmet Slot'"), view);
        assertTrue(hasLine(view, "46: IRON_CHESTPLATE x1"), view);

        // Filler is fixed; the ender chest button switches view; close ends the watch.
        run("cursor Admin STONE 1", "click Admin 40", "wait 1");
        assertTrue(hasLine(run("show Admin cursor"), "cursor: STONE x1"));
        run("cursor Admin AIR 0", "click Admin 51", "wait 1");
        assertTrue(hasLine(run("show Admin view"), "Ender Chest: Steve"));
        assertFalse(inventoryManager.isWatching(admin));
        run("Admin: /openinv check Steve", "click Admin 53");
        assertTrue(run("show Admin view").contains("Admin has no open view"));
        assertFalse(inventoryManager.isWatching(admin) || inventoryManager.isBeingWatched(steve));

        // After the target leaves, the admin's next click is refused and closes the view.
        run("Admin: /openinv check Steve", "quit Steve", "click Admin 46");
        assertTrue(hasLine(run("show Admin cursor"), "cursor: empty"));
        assertTrue(run("show Admin view").contains("Admin has no open view"));
    }

    @Test
    void checkSelfOfflineExemptAndOtherWorldCases() {
        startWith("join Admin op", "join Steve", "join Bob", "join Mod", "world nether",
                "perm Bob openinv.exempt true", "perm Mod openinv.check true");
        run("give Steve 0 DIAMOND 5", "tp Steve nether", "wait 5", "give Steve 0 APPLE 1", "tp Steve world", "wait 10");

        // Self: an op has openinv.self; without it the self message.
        run("Admin: /openinv check Admin");
        assertTrue(hasLine(run("show Admin view"), "Editing: Admin"));
        run("close Admin", "perm Admin openinv.self false");
        assertTrue(run("Admin: /openinv check Admin").contains("[to Admin] You cannot open your own inventory this way."));
        assertTrue(run("Admin: /openinv echeck Admin").contains("[to Admin] You cannot check your own ender chest!"));

        // Exempt target: openinv.override gets past it, nothing else does.
        run("Admin: /openinv check Bob");
        assertTrue(hasLine(run("show Admin view"), "Editing: Bob"));
        run("close Admin", "perm Admin openinv.override false");
        assertTrue(run("Admin: /openinv check Bob").contains("[to Admin] You cannot check this player's inventory!"));
        assertTrue(run("Admin: /openinv echeck Bob").contains("[to Admin] You cannot check this player's ender chest!"));
        assertTrue(run("show Admin view").contains("Admin has no open view"));

        // Offline target: pointed to the offline commands.
        run("join Alex", "wait 20", "quit Alex");
        assertTrue(run("Admin: /openinv check Alex").contains("Player is offline. Please use /offlineinv <player> [world]"));
        assertTrue(run("Admin: /openinv echeck Alex").contains("Player is offline. Please use /offlineec <player> [world]"));

        // Another world than the target's: handed to the offline view of that world's snapshot.
        run("Admin: /openinv check Steve nether");
        String view = viewOnceItShows("Admin", "Steve [nether]");
        assertTrue(view.contains("Steve [nether]") && hasLine(view, "0: APPLE x1"), view);
        run("close Admin", "wait 5");
        // The target's own world is the live view.
        run("Admin: /openinv check Steve world");
        assertTrue(hasLine(run("show Admin view"), "Editing: Steve"));
        run("close Admin");
        assertTrue(run("Mod: /openinv check Steve nether").contains("[to Mod] You don't have permission to use this command!"));
    }

    @Test
    void exemptModifyTargetIsReadOnlyWithoutOverrideModify() {
        startWith("join Admin op", "join Bob", "perm Bob openinv.exempt.modify true", "perm Admin openinv.override.modify false");
        run("give Bob 0 DIAMOND 5", "ec Bob 0 EMERALD 2", "Admin: /openinv check Bob");
        String refused = run("click Admin 0", "cursor Admin STONE 1", "click Admin 45", "drag Admin 9 10", "wait 1");
        assertTrue(refused.contains("[to Admin] You do not have permission to modify this player's inventory."), refused);
        String inv = run("show Bob inv");
        assertTrue(hasLine(inv, "0: DIAMOND x5") && !inv.contains("STONE"), inv);

        run("cursor Admin AIR 0", "Admin: /openinv echeck Bob", "click Admin 0", "wait 1");
        assertTrue(hasLine(run("show Bob ec"), "0: EMERALD x2"));

        // openinv.override.modify lifts it.
        run("perm Admin openinv.override.modify true", "click Admin 0", "wait 1");
        assertTrue(hasLine(run("show Bob ec"), "(empty)"));
    }
}
