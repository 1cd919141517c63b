/*
 * Checks that auto-save, join, quit, death and world change each write snapshot rows, that each
 * type is trimmed to its own limit, that rows carry the world left, and that items survive
 * storage. snapshots() waits a few ticks, then blocks on the database manager's future of all of a
 * player's snapshots and filters them to one type, keeping the order returned. Each test sets its
 * limits with writeConfig before start, and most tests use the diamond count in slot 0 to tell the
 * rows apart.
 */
package org.SELBEBEX.openInv.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.ServerTestBase;
import org.SELBEBEX.openInv.data.InventorySnapshot;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/**
 * Jobs 21 (auto-save), 22 (join and quit), 23 (death) and 24 (world change) snapshots, then the
 * rotation of each type, the world tag and the item round trip.
 */
class SnapshotTest extends ServerTestBase {

    /** The player's snapshots of one type, newest first, once chained database work is done. */
    private List<InventorySnapshot> snapshots(String player, String type) {
        run("wait 5");
        UUID uuid = Bukkit.getOfflinePlayer(player).getUniqueId();
        List<InventorySnapshot> out = new ArrayList<>();
        // join() blocks the test thread until the future completes.
        for (InventorySnapshot s : OpenInv.getInstance().getDatabaseManager().getPlayerSnapshots(uuid).join()) {
            if (s.getSnapshotType().equals(type)) out.add(s);
        }
        return out;
    }

    private static int firstAmount(InventorySnapshot snapshot) {
        // Slot 0 must hold an item, so every snapshot read this way has been given diamonds in
        // slot 0 first.
        return snapshot.getInventory()[0].getAmount();
    }

    @Test
    void autoSaveWritesAutoRowsKeptToMaxSnapshots() throws Exception {
        writeConfig("auto-save-inventory:\n  interval-minutes: 1\n  max-snapshots: 2\n"
                + "auto-save-enderchest:\n  max-snapshots: 2\n");
        start();
        run("join Steve", "give Steve 0 DIAMOND 5", "ec Steve 0 EMERALD 2", "wait 20");
        // After 20 ticks no AUTO row exists, so the timer does not save right at start.
        assertTrue(snapshotTypes("Steve").stream().noneMatch(t -> t.startsWith("AUTO")), "saved before the interval");

        // One interval (a minute) elapses: the timer saves; two more saves are called directly.
        run("wait 1210");
        assertTrue(snapshotTypes("Steve").contains("AUTO"), "no save after the interval");
        // Two direct saves bring the total to three saves of each kind, and max-snapshots 2 keeps
        // two AUTO and two AUTO_EC rows.
        for (int i = 0; i < 2; i++) {
            OpenInv.getInstance().getAutoSaveManager().saveAllOnlinePlayers().join();
            run("wait 1");
        }
        List<String> types = snapshotTypes("Steve");
        assertEquals(2, Collections.frequency(types, "AUTO"), types.toString());
        assertEquals(2, Collections.frequency(types, "AUTO_EC"), types.toString());
        assertEquals(Material.EMERALD, snapshots("Steve", "AUTO_EC").get(0).getInventory()[0].getType());
        // Steve is the only online player, hence 1/1.
        assertTrue(server.output().contains("Auto-save completed: 1/1 player(s) saved"), server.output());
    }

    @Test
    void joinAndQuitWriteTheirRows() throws Exception {
        start();
        run("join Steve", "give Steve 0 DIAMOND 5", "ec Steve 0 EMERALD 2", "wait 15", "quit Steve");
        List<String> types = snapshotTypes("Steve");
        assertTrue(types.containsAll(List.of("JOIN_AUTO", "JOIN_EC", "QUIT_AUTO", "QUIT_EC")), types.toString());
        // The QUIT_AUTO row holds the 5 diamonds that were given before the quit.
        assertEquals(5, firstAmount(snapshots("Steve", "QUIT_AUTO").get(0)));
        assertEquals(Material.EMERALD, snapshots("Steve", "QUIT_EC").get(0).getInventory()[0].getType());
    }

    @Test
    void deathWritesADeathRow() throws Exception {
        start();
        String out = run("join Steve", "give Steve 0 DIAMOND 5", "die Steve", "wait 5");
        // The death row is written at once, so only 5 ticks of waiting precede the check.
        assertTrue(out.contains("Death snapshot saved for: Steve"), out);
        List<InventorySnapshot> deaths = snapshots("Steve", "DEATH");
        assertEquals(1, deaths.size());
        assertEquals(5, firstAmount(deaths.get(0)));
    }

    @Test
    void worldChangeWritesRowsTaggedWithTheWorldLeft() throws Exception {
        start();
        // The nether world is created first so that the teleport crosses worlds; both rows are
        // tagged "world", the world that was left.
        run("world nether", "join Steve", "give Steve 0 DIAMOND 5", "ec Steve 0 EMERALD 2", "tp Steve nether");
        List<InventorySnapshot> inv = snapshots("Steve", "WORLD_CHANGE");
        List<InventorySnapshot> ec = snapshots("Steve", "WORLD_CHANGE_EC");
        assertEquals(1, inv.size());
        assertEquals(1, ec.size());
        assertEquals("world", inv.get(0).getWorldName());
        assertEquals("world", ec.get(0).getWorldName());
        assertEquals(Material.EMERALD, ec.get(0).getInventory()[0].getType());
    }

    @Test
    void eachTypeKeepsItsNewestRowsToItsOwnLimit() throws Exception {
        writeConfig("auto-save-inventory:\n  max-snapshots: 2\n  join-max-snapshots: 1\n  quit-max-snapshots: 2\n"
                + "auto-save-enderchest:\n  join-max-snapshots: 2\n  quit-max-snapshots: 1\n"
                + "death-snapshots:\n  max-snapshots: 1\n");
        start();
        run("world nether");
        // Three join and quit cycles, with 1, 2 and 3 diamonds held at each quit. The final join
        // below makes four joins in all, so JOIN_AUTO keeps 1 row, JOIN_EC keeps 2 and QUIT_EC
        // keeps 1, while QUIT_AUTO keeps the last two quits, 3 then 2.
        for (int amount = 1; amount <= 3; amount++) {
            run("join Steve", "wait 15", "give Steve 0 DIAMOND " + amount, "quit Steve", "wait 2");
        }
        run("join Steve", "wait 15");
        // Two deaths with 1 and then 2 diamonds; death max-snapshots 1 keeps only the 2.
        for (int amount = 1; amount <= 2; amount++) {
            run("give Steve 0 DIAMOND " + amount, "die Steve", "wait 2");
        }
        // world -> nether (1) -> world (2) -> nether (3); a teleport within a world saves nothing.
        for (int amount = 1; amount <= 3; amount++) {
            // Odd amounts go to the nether and even ones back to the world, so the three rows are
            // tagged world, nether and world. A limit not set in this config keeps only the newest
            // two, 3 (world) and 2 (nether).
            run("give Steve 0 DIAMOND " + amount, "tp Steve " + (amount % 2 == 1 ? "nether" : "world"), "wait 2");
        }
        // Steve is already in the nether, so this teleport adds no row, which the counts below
        // confirm.
        run("tp Steve nether");

        assertEquals(1, snapshots("Steve", "JOIN_AUTO").size());
        assertEquals(2, snapshots("Steve", "JOIN_EC").size());
        assertEquals(1, snapshots("Steve", "QUIT_EC").size());
        List<InventorySnapshot> quits = snapshots("Steve", "QUIT_AUTO");
        assertEquals(List.of(3, 2), quits.stream().map(SnapshotTest::firstAmount).toList());
        List<InventorySnapshot> deaths = snapshots("Steve", "DEATH");
        assertEquals(List.of(2), deaths.stream().map(SnapshotTest::firstAmount).toList());
        List<InventorySnapshot> worlds = snapshots("Steve", "WORLD_CHANGE");
        assertEquals(List.of(3, 2), worlds.stream().map(SnapshotTest::firstAmount).toList());
        assertEquals(List.of("world", "nether"), worlds.stream().map(InventorySnapshot::getWorldName).toList());
    }

    @Test
    void itemsRoundTripWithTheirLengthAndEmptySlots() {
        // The item arrays keep their length and null slots. Slots 1 and 3 stay null, the sword
        // keeps its display name, the four-slot armour array of nulls keeps length 4, and a null
        // offhand stays null.
        ItemStack named = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = named.getItemMeta();
        meta.setDisplayName("Blade");
        named.setItemMeta(meta);
        InventorySnapshot snapshot = new InventorySnapshot(UUID.randomUUID(), "Steve",
                new ItemStack[]{new ItemStack(Material.DIAMOND, 5), null, named, null}, new ItemStack[4], null,
                "AUTO", "world");

        ItemStack[] items = snapshot.getInventory();
        assertEquals(4, items.length);
        assertEquals(new ItemStack(Material.DIAMOND, 5), items[0]);
        assertNull(items[1]);
        assertEquals("Blade", items[2].getItemMeta().getDisplayName());
        assertNull(items[3]);
        assertEquals(4, snapshot.getArmor().length);
        assertNull(snapshot.getOffhand());
    }
}
