/*
 * Checks the vault selection view for each vault plug-in. With PriVault, vaults open for editing
 * and show their snapshot history; with SmartBackpackX, a backpack is shown as a copy, saved on
 * close, including sizes that don't fit the view. Further tests cover vault snapshots kept to
 * max-snapshots and restored, paging through 50 vaults, refused drags, and the message shown when
 * neither plug-in is loaded. A test switches plug-ins by calling server.stop() and then start()
 * with another name.
 */
package org.SELBEBEX.openInv.vaults;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.ServerTestBase;
import org.SELBEBEX.openInv.managers.AutoSaveManager;
import org.junit.jupiter.api.Test;

/** Jobs 18 (vaults) and 19 (vault snapshots), then the selection view's paging and guards. */
class VaultTest extends ServerTestBase {

    @Test
    void vaultSelectionOpensVaultsToEditAndTheirHistory() {
        start("PriVault");
        run("join Admin op", "join Steve", "vault Steve 2 0 DIAMOND 5", "wait 20");
        String selection = run("Admin: /openinv vault Steve", "show Admin view");
        assertTrue(selection.contains("Steve's Vaults"), selection);
        // Selection slot i stands for vault i+1. The check for slot 3 proves that only three
        // vaults are offered by default.
        assertTrue(selection.contains("0: CHEST x1 'Private Vault #1' [Left-click to open, Right-click to view its snapshots]"), selection);
        assertTrue(selection.contains("2: CHEST x1 'Private Vault #3'"), selection);
        assertFalse(selection.contains("3: CHEST"), selection);

        // Slot 1 opens vault 2, which holds the 5 diamonds placed in its slot 0.
        String vault = run("click Admin 1 left", "wait 1", "show Admin view");
        assertTrue(vault.contains("Vault #2\n0: DIAMOND x5"), vault);
        // The click lifts the diamonds onto the cursor, and closing saves the vault without them.
        run("click Admin 0 left", "wait 1", "close Admin");
        String emptied = run("Admin: /openinv vault Steve", "click Admin 1 left", "wait 1", "show Admin view");
        assertTrue(emptied.contains("Vault #2\n(empty)"), emptied);

        // A right click opens the vault's history rather than the vault itself.
        String history = run("close Admin", "Admin: /openinv vault Steve", "click Admin 1 right", "wait 5", "show Admin view");
        assertTrue(history.contains("Steve's VAULT_2"), history);
        assertTrue(history.contains("0: PAPER x1 'Vault Backups'"), history);

        // SmartBackpackX: a copy of the backpack is shown, so the edit must be saved on close.
        server.stop();
        start("SmartBackpackX");
        // Two backpacks of 9 and 27 slots; selection slot 1 is the second one, named Big.
        run("join Admin op", "join Steve", "backpack Steve 9 Small", "backpack Steve 27 Big", "wait 20");
        run("Admin: /openinv vault Steve", "click Admin 1 left", "wait 1", "cursor Admin EMERALD 3",
                "click Admin 4 left", "wait 1", "close Admin");
        String reopened = run("Admin: /openinv vault Steve", "click Admin 1 left", "wait 1", "show Admin view");
        assertTrue(reopened.contains("Vault #2 - Big\n4: EMERALD x3"), reopened);

        // A 63-slot backpack shows 54 slots, and slot 60 keeps its item; the view of a 10-slot
        // backpack has 18 slots, and an item put past slot 9 is not stored.
        run("close Admin", "backpack Steve 63 Huge", "backpack Steve 10 Odd");
        // Reaches into SmartBackpackX's own objects to place a diamond at slot 60 of the 63-slot
        // backpack (index 2), beyond the 54 slots its view shows.
        List<me.ug88.smartbackpackx.backpack.Backpack> backpacks = ((me.ug88.smartbackpackx.SmartBackpackX) org.bukkit.Bukkit
                .getPluginManager().getPlugin("SmartBackpackX")).getBackpackManager()
                .loadOrGetPlayerData(org.bukkit.Bukkit.getPlayerExact("Steve").getUniqueId()).getBackpacks();
        backpacks.get(2).getContents().put(60, new org.bukkit.inventory.ItemStack(org.bukkit.Material.DIAMOND));
        run("Admin: /openinv vault Steve", "click Admin 2 left", "wait 1", "cursor Admin EMERALD 3", "click Admin 0 left",
                "wait 1", "close Admin");
        // Saving the 54-slot view after an edit in slot 0 must leave slot 60, which lies outside
        // the view, in place.
        assertTrue(backpacks.get(2).getContents().containsKey(60));
        run("Admin: /openinv vault Steve", "click Admin 3 left", "wait 1", "cursor Admin EMERALD 3", "click Admin 12 left",
                "wait 1", "close Admin");
        // The 10-slot backpack is shown in 18 slots, and the emerald placed in slot 12 lies beyond
        // its size, so it is not stored.
        assertFalse(backpacks.get(3).getContents().containsKey(12));
    }

    @Test
    void vaultSnapshotsAreKeptToTheirLimitAndPreviewed() throws Exception {
        writeConfig("vaults:\n  max-snapshots: 2\n");
        start("PriVault");
        run("join Admin op", "join Steve", "wait 20");
        // The auto-save timer runs this every interval-minutes (whole minutes), so it is called here.
        Method saveVaults = AutoSaveManager.class.getDeclaredMethod("saveAllActiveVaults");
        saveVaults.setAccessible(true);
        // Each call saves all three vaults, so three rounds give three rows per vault, and
        // max-snapshots 2 keeps two rows of each.
        for (int amount = 1; amount <= 3; amount++) {
            run("vault Steve 1 0 DIAMOND " + amount);
            saveVaults.invoke(OpenInv.getInstance().getAutoSaveManager());
            run("wait 2");
        }
        List<String> types = snapshotTypes("Steve");
        for (String type : List.of("VAULT_1", "VAULT_2", "VAULT_3")) {
            assertEquals(2, Collections.frequency(types, type), types.toString());
        }

        String history = run("Admin: /openinv vault Steve", "click Admin 0 right", "wait 5", "show Admin view");
        assertTrue(history.contains("Steve's VAULT_1"), history);
        assertTrue(history.contains("Snapshots: 2"), history);
        // History slot 1 holds the newest row. The preview shows vault slot 0 at slot 18, holding
        // the 3 diamonds of the last save.
        String newest = run("click Admin 1", "wait 5", "show Admin view");
        assertTrue(newest.contains("Preview: VAULT_1") && newest.contains("18: DIAMOND x3"), newest);

        // Restore (13) writes the snapshot back to the vault.
        String restored = run("vault Steve 1 0 DIRT 1", "click Admin 13", "wait 5");
        assertTrue(restored.contains("Successfully restored vault snapshot"), restored);
        String vault = run("close Admin", "Admin: /openinv vault Steve", "click Admin 0 left", "wait 1", "show Admin view");
        assertTrue(vault.contains("Vault #1\n0: DIAMOND x3"), vault);
    }

    @Test
    void selectionPagesBlocksDragsAndNeedsAVaultPlugin() throws Exception {
        Path priVaultConfig = serverFolder.resolve("plugins/PriVault/config.yml");
        Files.createDirectories(priVaultConfig.getParent());
        // With max-vaults 50, page one shows vaults 1 to 45 in slots 0 to 44 and a Next arrow at
        // 50, with no Previous arrow at 48.
        Files.writeString(priVaultConfig, "max-vaults: 50\n");
        start("PriVault");
        run("join Admin op", "join Steve", "wait 20");

        String first = run("Admin: /openinv vault Steve", "show Admin view");
        assertTrue(first.contains("44: CHEST x1 'Private Vault #45'"), first);
        assertTrue(first.contains("50: ARROW x1 'Next Page'"), first);
        assertFalse(first.contains("48: ARROW"), first);

        // Page two shows the remaining five vaults in slots 0 to 4, and it has a Previous arrow
        // but no Next one.
        String second = run("click Admin 50", "show Admin view");
        assertTrue(second.contains("4: CHEST x1 'Private Vault #50'"), second);
        assertFalse(second.contains("5: CHEST"), second);
        assertTrue(second.contains("48: ARROW x1 'Previous Page'"), second);
        assertFalse(second.contains("50: ARROW"), second);

        // Dragging 4 diamonds over slots 5 and 6 would put 2 in each; the drag is refused, so the
        // cursor keeps all 4.
        String dragged = run("cursor Admin DIAMOND 4", "drag Admin 5 6", "show Admin view", "show Admin cursor");
        assertFalse(dragged.contains("DIAMOND x2"), dragged);
        assertTrue(dragged.contains("cursor: DIAMOND x4"), dragged);

        // An amount of 0 empties the cursor before the Previous arrow returns to page one.
        String back = run("cursor Admin DIAMOND 0", "click Admin 48", "show Admin view");
        assertTrue(back.contains("0: CHEST x1 'Private Vault #1'"), back);

        server.stop();
        start();
        run("join Admin op", "join Steve", "wait 20");
        // After a restart without a vault plug-in, the command gives a message instead of a view.
        String none = run("Admin: /openinv vault Steve");
        assertTrue(none.contains("[to Admin] No vault plugin (PriVault or SmartBackpackX) is available."), none);
    }
}
