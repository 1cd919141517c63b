/*
 * Tests edits to a player's saved inventory or ender chest made while the player is offline. The
 * admin moves an item in the offline view, and after the view closes a PENDING or PENDING_EC
 * snapshot is stored. The next join, or arrival in that snapshot's world, applies it and removes
 * the row. A helper writes snapshots straight through the database manager, so the last test can
 * check which of several pending rows is chosen per world and by timestamp.
 */
package org.SELBEBEX.openInv.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.ServerTestBase;
import org.SELBEBEX.openInv.data.InventorySnapshot;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Jobs 11, 12, 13: offline inventory and ender chest edits, applied on join or on world change. */
class OfflineEditTest extends ServerTestBase {

    @Test
    void offlineInventoryEditIsAppliedOnNextJoin() throws Exception {
        start();
        run("join Admin op", "join Steve", "give Steve 0 DIAMOND 5", "wait 20", "quit Steve", "wait 5");

        String opened = run("Admin: /offlineinv Steve", "wait 10", "show Admin view");
        assertTrue(opened.contains("[to Admin] Opened offline inventory for Steve [world: world]"), opened);
        assertTrue(opened.contains("0: DIAMOND x5"), opened);
        // Clicking slot 0 picks up the diamonds and clicking 7 puts them down, so the edit moves
        // them from slot 0 to slot 7. The pending row is checked only after the view is closed.
        run("click Admin 0", "wait 1", "click Admin 7", "wait 1", "close Admin");
        // The new pending row must be first in the list that snapshotTypes returns.
        assertEquals("PENDING", snapshotTypes("Steve").get(0));

        String joined = run("join Steve", "wait 20", "show Steve inv");
        assertTrue(joined.contains("[to Steve] Your inventory was updated by an admin while you were offline."), joined);
        // Slot 7 filled and slot 0 empty show that the pending copy replaced the inventory rather
        // than being added to it.
        assertTrue(joined.contains("7: DIAMOND x5") && !joined.contains("0: DIAMOND"), joined);
        assertFalse(snapshotTypes("Steve").contains("PENDING"));

        assertTrue(run("Admin: /openinv offlineinv Nobody", "wait 10")
                .contains("[to Admin] Player Nobody has never played on this server."));
        // Without a world argument the world 'world' is used, where Steve is online again after
        // his join, so the admin gets the warning.
        assertTrue(run("Admin: /openinv offlineinv Steve", "wait 10")
                .contains("[to Admin] Warning: Player is online in that world."));
        // No nether data exists, because Steve never entered the nether in this test.
        assertTrue(run("Admin: /openinv offlineinv Steve nether", "wait 10")
                .contains("[to Admin] No saved inventory data found for world 'nether'."));
    }

    @Test
    void offlineEnderChestEditIsAppliedOnNextJoin() throws Exception {
        start();
        run("join Admin op", "join Steve", "ec Steve 0 EMERALD 3", "wait 20", "quit Steve", "wait 5");

        String opened = run("Admin: /offlineecheck Steve", "wait 10", "show Admin view");
        assertTrue(opened.contains("[to Admin] Opened offline ender chest for Steve [world: world]"), opened);
        // The offline ender chest view shows the chest's items and also holds a BARRIER at slot
        // 31.
        assertTrue(opened.contains("0: EMERALD x3") && opened.contains("31: BARRIER"), opened);
        run("click Admin 0", "wait 1", "click Admin 5", "wait 1", "close Admin");
        assertEquals("PENDING_EC", snapshotTypes("Steve").get(0));

        String joined = run("join Steve", "wait 20", "show Steve ec");
        assertTrue(joined.contains("[to Steve] Your ender chest was updated by an admin while you were offline."), joined);
        assertTrue(joined.contains("5: EMERALD x3") && !joined.contains("0: EMERALD"), joined);
    }

    @Test
    void pendingEditForAWorldIsAppliedOnArrival() throws Exception {
        start();
        // Steve holds the gold only while in the nether, then returns to 'world' with slot 0
        // emptied. The nether save keeps the gold and his live inventory does not.
        run("world nether", "join Admin op", "join Steve", "tp Steve nether", "give Steve 0 GOLD_INGOT 7",
                "wait 5", "tp Steve world", "give Steve 0 AIR 0", "wait 10");

        String opened = run("Admin: /openinv offlineinv Steve nether", "wait 10", "show Admin view");
        assertTrue(opened.contains("0: GOLD_INGOT x7"), opened);
        // The edit targets the nether save while Steve is online in another world, so his current
        // inventory must stay empty.
        run("click Admin 0", "wait 1", "click Admin 2", "wait 1", "close Admin", "wait 10");
        assertTrue(run("show Steve inv").contains("(empty)"));

        String arrived = run("tp Steve nether", "wait 20", "show Steve inv");
        assertTrue(arrived.contains("[to Steve] Your inventory was updated by an admin while you were offline."), arrived);
        assertTrue(arrived.contains("2: GOLD_INGOT x7"), arrived);
    }

    /** Stores a one-item snapshot for Steve with the given type, world and timestamp. */
    private void store(String type, String world, long timestamp, Material material, int amount) throws Exception {
        UUID uuid = Bukkit.getOfflinePlayer("Steve").getUniqueId();
        // Ender chest types get 27 slots and every other type gets 36, the size of the main
        // inventory.
        ItemStack[] items = new ItemStack[type.endsWith("_EC") ? 27 : 36];
        items[0] = new ItemStack(material, amount);
        // This first snapshot only serializes the arrays. Its inventory, armour and offhand data
        // are then passed to the longer constructor that also takes a timestamp, so the test
        // controls the order of the rows.
        InventorySnapshot s = new InventorySnapshot(uuid, "Steve", items, new ItemStack[4], null, type, world);
        // get() blocks until the asynchronous save completes, so the next join already sees the
        // row.
        OpenInv.getInstance().getDatabaseManager().saveInventorySnapshot(new InventorySnapshot(0, uuid, "Steve",
                timestamp, type, s.getInventoryData(), s.getArmorData(), s.getOffhandData(), world)).get();
    }

    @Test
    void pendingChoiceOnJoinAndOnWorldChange() throws Exception {
        start();
        run("world nether", "join Steve", "wait 20", "quit Steve", "wait 5");
        // Timestamps decide the order. In 'world', DIAMOND at 2000 is newer than DIRT at 1000; in
        // the nether, COAL at 900 is newer than STONE at 500. The EMERALD ender chest row has no
        // world.
        store("PENDING", "world", 1000, Material.DIRT, 1);
        store("PENDING", "world", 2000, Material.DIAMOND, 2);
        store("PENDING", "nether", 3000, Material.GOLD_INGOT, 3);
        store("PENDING_EC", null, 1500, Material.EMERALD, 4);
        store("PENDING_EC", "nether", 500, Material.STONE, 5);
        store("PENDING_EC", "nether", 900, Material.COAL, 6);

        // Join in "world": the newest PENDING of that world (or none) wins; the nether ones wait.
        String joined = run("join Steve", "wait 20", "show Steve inv", "show Steve ec");
        // The null-world EMERALD row is applied in 'world' too, while both nether ender chest rows
        // and the nether GOLD_INGOT row wait.
        assertTrue(joined.contains("0: DIAMOND x2") && joined.contains("0: EMERALD x4"), joined);
        assertFalse(joined.contains("GOLD_INGOT") || joined.contains("COAL"), joined);
        // The three left are GOLD_INGOT, STONE and COAL, so the older DIRT row was removed along
        // with the two applied rows.
        assertEquals(3, snapshotTypes("Steve").stream().filter(t -> t.startsWith("PENDING")).count());

        // Arrival in the nether applies its newest PENDING and PENDING_EC and deletes all three rows.
        String arrived = run("tp Steve nether", "wait 20", "show Steve inv", "show Steve ec");
        // COAL at 900 wins over STONE at 500 as the newest nether ender chest row.
        assertTrue(arrived.contains("0: GOLD_INGOT x3") && arrived.contains("0: COAL x6"), arrived);
        assertTrue(arrived.contains("[to Steve] Your ender chest was updated by an admin while you were offline."), arrived);
        assertFalse(snapshotTypes("Steve").stream().anyMatch(t -> t.startsWith("PENDING")));
    }
}
