/*
 * Checks that chat aliases are reissued as /openinv sub-commands, which shows in the command log
 * line "executed command /openinv ...". It also checks that each alias given without a player
 * prints a usage line naming that alias. Steve is given diamonds and quits first, so the offline
 * aliases have saved data to show.
 */
package org.SELBEBEX.openInv.listeners;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.SELBEBEX.openInv.ServerTestBase;
import org.junit.jupiter.api.Test;

/** Job 26: alias override of /invsee, /inv, /invec, /offlinecheck, /offlineecheck in chat. */
class AliasOverrideTest extends ServerTestBase {

    @Test
    void aliasesAreReissuedAsOpeninvSubCommands() {
        start();
        run("join Admin op", "join Steve", "give Steve 0 DIAMOND 5", "wait 20", "quit Steve", "wait 10");

        String offline = run("Admin: /offlinecheck Steve", "wait 20", "show Admin view");
        assertTrue(offline.contains("Admin executed command /openinv offlineinv Steve"), offline);
        assertTrue(offline.contains("0: DIAMOND x5"), offline);
        String offlineEc = run("close Admin", "Admin: /offlineecheck Steve", "wait 20");
        assertTrue(offlineEc.contains("Admin executed command /openinv offlineec Steve"), offlineEc);
        // "/invsee check Steve" becomes "check Steve", so /invsee passes its arguments on
        // unchanged, whereas /invec Steve below gains the echeck sub-command.
        assertTrue(run("close Admin", "join Steve", "wait 20", "Admin: /invsee check Steve", "wait 5")
                .contains("Admin executed command /openinv check Steve"));
        assertTrue(run("show Admin view").contains("Editing: Steve"));
        assertTrue(run("Admin: /invec Steve", "wait 5").contains("Admin executed command /openinv echeck Steve"));

        // These four aliases each need one player argument; /invsee takes a sub-command instead
        // and is not part of the loop.
        for (String alias : new String[] {"/inv", "/invec", "/offlinecheck", "/offlineecheck"}) {
            String usage = run("Admin: " + alias);
            assertTrue(usage.contains("[to Admin] Usage: " + alias + " <player>"), alias + "\n" + usage);
        }
    }
}
