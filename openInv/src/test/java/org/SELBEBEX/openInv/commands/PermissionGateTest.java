/*
 * Tests the permission checks around /openinv. A coarse gate turns away players with no OpenInv
 * permission. Per-sub-command checks also shape the help list and tab completion, and
 * openinv.admin grants all of them. The shortcut commands /inv and /invec forward the player name
 * to a sub-command. Commands are run both as typed chat lines and through a direct performCommand
 * path that skips the chat preprocess event.
 */
package org.SELBEBEX.openInv.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.ServerTestBase;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** Job 32: permission gate, then CommandManager's gate rules and its shortcut commands. */
class PermissionGateTest extends ServerTestBase {
    private static final String NO_PERMISSION = "You don't have permission to use this command!";

    /** Runs a command as the player the way the server does without a chat line (no preprocess event). */
    private String perform(String player, String command) {
        // performCommand is scheduled onto the server thread under the plug-in, and the two-tick
        // wait lets it run before the text gathered by run is returned.
        Bukkit.getScheduler().runTask(OpenInv.getInstance(), () -> Bukkit.getPlayerExact(player).performCommand(command));
        return run("wait 2");
    }

    @Test
    void subCommandsNeedTheirPermissionAndAdminGrantsAll() {
        start();
        // Steve holds only search and Bob only admin, which sets a single node against the grant
        // of all.
        run("join Steve", "join Bob", "perm Steve openinv.search true", "perm Bob openinv.admin true", "wait 20");

        String search = run("Steve: /openinv search DIAMOND Bob");
        // Search passes its own check and runs, finding nothing because Bob carries no diamonds.
        assertTrue(search.contains("No items found matching: diamond in Bob's inventory"), search);
        assertTrue(run("Steve: /openinv check Bob").contains("[to Steve] " + NO_PERMISSION));
        assertTrue(run("Steve: /openinv reload").contains("[to Steve] " + NO_PERMISSION));
        run("perm Steve openinv.freeze true");
        String freeze = run("Steve: /openinv freeze Bob");
        // Only the absence of the refusal is checked, since freeze's own output is not under test
        // here.
        assertFalse(freeze.contains(NO_PERMISSION), freeze);

        assertTrue(run("Bob: /openinv reload").contains("[to Bob] Configuration reloaded successfully!"));
        run("Bob: /openinv check Steve");
        // Bob's check opens Steve's inventory view, so openinv.admin also covers check.
        assertTrue(run("show Bob view").contains("Editing: Steve"));
    }

    @Test
    void gateHasAccessAndShortcuts() {
        start();
        run("join Admin op", "join Steve", "join Eve", "join Bob", "join Carl", "perm Steve openinv.search true",
                "perm Bob openinv.use true", "perm Carl openinv.preview true", "wait 20");

        // Coarse gate: no OpenInv permission at all gets the message, no help and no log line.
        String eve = run("Eve: /openinv info", "wait 5");
        assertTrue(eve.contains("[to Eve] " + NO_PERMISSION), eve);
        assertFalse(eve.contains("Eve executed command"), eve);
        // With the gate closed, tab completion offers no sub-command at all.
        assertEquals("[tab Eve] (none)", run("tab Eve: /openinv ").trim());

        // openinv.reload and openinv.preview alone pass the gate.
        run("perm Eve openinv.reload true");
        assertTrue(run("Eve: /openinv reload").contains("[to Eve] Configuration reloaded successfully!"));
        // The tab list now holds only the one sub-command Eve may use.
        assertEquals("[tab Eve] reload", run("tab Eve: /openinv ").trim());
        // Carl passes the gate with preview alone and reaches its usage message instead of the
        // refusal.
        assertTrue(run("Carl: /openinv preview Steve").contains("[to Carl] Usage: /openinv preview <player> <id>"));

        // hasAccess per sub-command: help and tab list only what the player may use.
        String help = run("Steve: /openinv");
        assertTrue(help.contains("/openinv search <item> <player>"), help);
        assertFalse(help.contains("• /openinv check"), help);
        // Even help is hidden from Steve, who holds only search. Bob, with openinv.use, sees info
        // and help but not search.
        assertFalse(help.contains("• /openinv help"), help);
        assertEquals("[tab Steve] search", run("tab Steve: /openinv ").trim());
        String bobHelp = run("Bob: /openinv");
        assertTrue(bobHelp.contains("/openinv info") && bobHelp.contains("/openinv help"), bobHelp);
        assertFalse(bobHelp.contains("• /openinv search"), bobHelp);
        assertTrue(run("Bob: /openinv info").contains("OpenInv Information"));
        assertTrue(run("Bob: /openinv search DIAMOND Steve").contains("[to Bob] " + NO_PERMISSION));

        // Shortcut commands hand the player name on to the sub-command, which checks its own permission.
        perform("Admin", "inv Steve");
        assertTrue(run("show Admin view").contains("Editing: Steve"));
        perform("Admin", "invec Steve");
        assertTrue(run("show Admin view").contains("Ender Chest: Steve"));
        // Without a name, the shortcut prints the usage of the sub-command it maps to.
        assertTrue(perform("Admin", "inv").contains("[to Admin] Usage: /openinv check <player>"));
        assertTrue(perform("Admin", "offlineec").contains("[to Admin] Usage: /openinv offlineec <player>"));
        // /inv forwards to check, which Steve lacks even though he may search, so he is refused.
        assertTrue(perform("Steve", "inv Admin").contains("[to Steve] " + NO_PERMISSION));
        String logged = perform("Admin", "invec Steve");
        // Shortcut use is logged under the shortcut's own name and arguments, not as the /openinv
        // form it forwards to.
        assertTrue(logged.contains("Admin executed command /invec Steve"), logged);
    }
}
