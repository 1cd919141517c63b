/*
 * Checks the editing of shulker boxes found in a target's live inventory, ender chest and offline
 * inventory. A right-click on a box opens a Shulker Viewer, where slot 32 saves the box back to
 * the slot it came from; in the ender chest case slot 30 saves and returns to the ender chest
 * view. Offline edits are kept as a pending snapshot until the owner joins. Direct calls on
 * ShulkerManager cover its preview item, restoreOriginal and matches, and show that stored bytes
 * which are not an item are never deserialized. The owner placing the edited box cancels the edit,
 * while another player's box does not.
 */
package org.SELBEBEX.openInv.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.managers.ShulkerManager;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.junit.jupiter.api.Test;

/** Job 20: shulker box edit in live and offline views, then ShulkerManager's rules. */
class ShulkerEditTest extends ViewTestBase {

    @Test
    void shulkerBoxIsEditedAndWrittenBackLiveAndOffline() throws Exception {
        startWith("join Admin op", "join Steve");
        run("give Steve 3 SHULKER_BOX 1", "give Steve 39 SHULKER_BOX 1", "give Steve 40 SHULKER_BOX 1",
                "ec Steve 7 RED_SHULKER_BOX 1", "give Admin 9 SHULKER_BOX 1");

        // Live inventory: save and close.
        run("Admin: /openinv check Steve", "click Admin 3 right");
        // Right-clicking the box in Steve's slot 3 opens the box editor in place of the view.
        assertTrue(hasLine(run("show Admin view"), "Shulker Viewer"));
        // The diamonds go into the editor's slot 0, and slot 32 saves the box back to Steve and
        // closes the editor.
        String saved = run("cursor Admin DIAMOND 4", "click Admin 0", "click Admin 32", "wait 1");
        assertTrue(saved.contains("[to Admin] Shulker box saved to Steve."), saved);
        // Reopening the same box shows that the save was written to slot 3.
        run("Admin: /openinv check Steve", "click Admin 3 right");
        assertTrue(hasLine(run("show Admin view"), "0: DIAMOND x4"));

        // A box in an armour slot goes back to that slot; the admin's own box (raw 54) is no target's box.
        run("close Admin", "Admin: /openinv check Steve", "click Admin 45 right", "cursor Admin STONE 3", "click Admin 2",
                "click Admin 32", "wait 1", "Admin: /openinv check Steve", "click Admin 45 right");
        // The edit of the box worn in the helmet slot (view slot 45, inventory slot 39) landed in
        // that same box.
        assertTrue(hasLine(run("show Admin view"), "2: STONE x3"));
        // Raw slot 54 is the first slot below the 54-slot view, which Bukkit maps to Admin's own
        // slot 9, where his box lies; right-clicking it opens no editor.
        run("close Admin", "cursor Admin AIR 0", "Admin: /openinv check Steve", "click Admin 54 right", "wait 1");
        assertFalse(hasLine(run("show Admin view"), "Shulker Viewer"));

        // Live ender chest: save and back returns to the ender chest view.
        run("close Admin", "Admin: /openinv echeck Steve", "click Admin 7 right", "cursor Admin EMERALD 2", "click Admin 5",
                "click Admin 30", "wait 5");
        // In the ender chest case slot 30 saves and reopens the ender chest view instead of
        // closing; the wait of five ticks lets that reopen happen.
        assertTrue(hasLine(run("show Admin view"), "Ender Chest: Steve"));
        run("click Admin 7 right");
        assertTrue(hasLine(run("show Admin view"), "5: EMERALD x2"));

        // Offline: the edit lands in a PENDING snapshot, applied when the owner joins.
        run("close Admin", "quit Steve", "wait 10", "Admin: /openinv offlineinv Steve");
        // Offline views open only after database work, so the test polls until the title shows.
        viewOnceItShows("Admin", "Steve [world]");
        run("click Admin 3 right", "cursor Admin GOLD_INGOT 9", "click Admin 1", "click Admin 32", "wait 10");
        // The first of Steve's stored snapshots is PENDING, so the edit waits for his next join.
        assertEquals("PENDING", snapshotTypes("Steve").get(0));
        // The off-hand box (view slot 49) goes back to the off-hand.
        run("Admin: /openinv offlineinv Steve");
        viewOnceItShows("Admin", "Steve [world]");
        // View slot 49 of the offline view holds the off-hand box; this second edit puts two iron
        // ingots in its slot 4.
        run("click Admin 49 right", "cursor Admin IRON_INGOT 2", "click Admin 4", "click Admin 32", "wait 10");
        // The wait of 20 ticks lets Steve's join work apply the pending edits before the live view
        // is checked.
        run("join Steve", "wait 20", "Admin: /openinv check Steve", "click Admin 3 right");
        String view = run("show Admin view");
        // The box now holds both the earlier live save and the offline edit.
        assertTrue(hasLine(view, "1: GOLD_INGOT x9") && hasLine(view, "0: DIAMOND x4"), view);
        run("close Admin", "Admin: /openinv check Steve", "click Admin 49 right");
        assertTrue(hasLine(run("show Admin view"), "4: IRON_INGOT x2"));
    }

    @Test
    void previewRestoresTheOriginalBox() {
        startWith("join Admin", "join Viewer op");
        // Builds a box with four diamonds in slot 0; the edited state and meta are written back
        // with setBlockState and setItemMeta, as Bukkit's getItemMeta returns a copy.
        ShulkerManager shulkers = OpenInv.getInstance().getShulkerManager();
        ItemStack box = new ItemStack(Material.SHULKER_BOX);
        BlockStateMeta meta = (BlockStateMeta) box.getItemMeta();
        ShulkerBox state = (ShulkerBox) meta.getBlockState();
        state.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 4));
        meta.setBlockState(state);
        box.setItemMeta(meta);

        // Viewer, an op, gets a preview: another box of the same type with slot 0 empty, from
        // which restoreOriginal rebuilds a box equal to the first.
        ItemStack preview = shulkers.getPreviewItem(box, Bukkit.getPlayerExact("Viewer"));
        assertEquals(Material.SHULKER_BOX, preview.getType());
        assertNotEquals(box, preview);
        assertNull(((ShulkerBox) ((BlockStateMeta) preview.getItemMeta()).getBlockState()).getInventory().getItem(0));
        assertEquals(box, shulkers.restoreOriginal(preview));
        // matches ties the preview to its source box, and an empty box of the same type does not
        // match it.
        assertTrue(shulkers.matches(box, preview));
        assertFalse(shulkers.matches(new ItemStack(Material.SHULKER_BOX), preview));

        // No preview for a viewer without openinv.shulker.preview, nor for other items.
        assertSame(box, shulkers.getPreviewItem(box, Bukkit.getPlayerExact("Admin")));
        // A non-box comes back as the very same object, even with a null viewer, and
        // restoreOriginal leaves it alone as well.
        ItemStack stone = new ItemStack(Material.STONE);
        assertSame(stone, shulkers.getPreviewItem(stone, null));
        assertSame(stone, shulkers.restoreOriginal(stone));

        // Stored bytes of anything but an item are not read: the item is returned as it is.
        ItemStack foreign = new ItemStack(Material.SHULKER_BOX);
        // Builds a box whose original_shulker entry holds the bytes of a Java-serialized Marker
        // rather than an item.
        org.bukkit.inventory.meta.ItemMeta foreignMeta = foreign.getItemMeta();
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(new Marker());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        foreignMeta.getPersistentDataContainer().set(new org.bukkit.NamespacedKey(OpenInv.getInstance(), "original_shulker"),
                org.bukkit.persistence.PersistentDataType.BYTE_ARRAY, bytes.toByteArray());
        foreign.setItemMeta(foreignMeta);
        // The same box comes back, and Marker.read still being false shows the bytes were never
        // deserialized.
        assertSame(foreign, shulkers.restoreOriginal(foreign));
        assertFalse(Marker.read);
    }

    /** A plain object that notes when it is read back. */
    static class Marker implements java.io.Serializable {
        /**
         * Set only by readObject; being static, it starts false in a fresh JVM and stays true once
         * any Marker has been read.
         */
        static boolean read;

        /**
         * Java serialization calls this private hook when a Marker is deserialized;
         * defaultReadObject restores the fields before the flag is set.
         */
        private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
            in.defaultReadObject();
            read = true;
        }
    }

    @Test
    void saveGoesToTheEditedSlotAndOwnerPlacingCancels() {
        startWith("join Admin op", "join Steve", "join Bob op");
        run("give Steve 3 SHULKER_BOX 1", "give Steve 4 SHULKER_BOX 1", "give Bob 0 SHULKER_BOX 1");

        // Another player placing the same kind of box leaves the edit open.
        run("Admin: /openinv check Steve", "click Admin 3 right", "cursor Admin DIAMOND 4", "click Admin 0", "place Bob 0");
        // Bob placing his own box of the same kind leaves Admin's editor on Steve's box open.
        assertTrue(hasLine(run("show Admin view"), "Shulker Viewer"));
        run("click Admin 32", "wait 1", "Admin: /openinv check Steve", "click Admin 4 right");
        // The box in slot 4 holds no diamonds, since the save went only to the box edited from
        // slot 3.
        assertFalse(hasLine(run("show Admin view"), "0: DIAMOND x4"));
        run("click Admin 32", "wait 1", "Admin: /openinv check Steve", "click Admin 3 right");
        assertTrue(hasLine(run("show Admin view"), "0: DIAMOND x4"));

        // The owner placing the box edited closes the editor without saving.
        run("cursor Admin AIR 0", "click Admin 0");
        // Admin has just taken the diamonds onto the cursor; Steve placing the box from slot 3
        // then cancels the edit with a message, no save is made and the view closes.
        String placed = run("place Steve 3", "wait 1");
        assertTrue(placed.contains("[to Admin] Shulker Box modified/moved by owner. Editing cancelled."), placed);
        assertFalse(placed.contains("Shulker box saved"), placed);
        assertTrue(run("show Admin view").contains("Admin has no open view"));

        // An owner with openinv.exempt.modify keeps the box's contents out of reach.
        run("perm Steve openinv.exempt.modify true", "perm Admin openinv.override.modify false", "cursor Admin AIR 0",
                "Admin: /openinv check Steve", "click Admin 4 right", "cursor Admin STONE 1", "click Admin 0");
        // With Steve exempt from modification and Admin lacking openinv.override.modify, the click
        // into the box is refused and the stone stays on the cursor.
        assertTrue(hasLine(run("show Admin cursor"), "cursor: STONE x1"));
    }
}
