/*
 * Checks the /openinv help text from three sides. An op sees the command list for the bare
 * command, for help and for an unknown sub-command. A player with no OpenInv permission gets only
 * the refusal, and the console is turned away as a non-player.
 */
package org.SELBEBEX.openInv.commands;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.SELBEBEX.openInv.ServerTestBase;
import org.junit.jupiter.api.Test;

/** Job 2: help. */
class HelpCommandTest extends ServerTestBase {

    @Test
    void helpListsCommandsForPlayersWithPermissionOnly() {
        start();
        run("join Admin op", "join Steve", "wait 20");

        // All three inputs must yield the same listing, so an unknown sub-command falls back to
        // the help text instead of an error.
        for (String typed : new String[] {"/openinv", "/openinv help", "/openinv nosuchcommand"}) {
            String help = run("Admin: " + typed);
            assertTrue(help.contains("OpenInv Commands"), typed + "\n" + help);
            assertTrue(help.contains("/openinv check <player> [world]"), help);
            assertTrue(help.contains("/openinv clear <player> <type>"), help);
            assertTrue(help.contains("/openinv info"), help);
        }

        String denied = run("Steve: /openinv");
        assertTrue(denied.contains("[to Steve] You don't have permission to use this command!"), denied);
        assertFalse(denied.contains("OpenInv Commands"), denied);

        String console = run("/openinv help");
        assertTrue(console.contains("This command can only be used by players!"), console);
    }
}
