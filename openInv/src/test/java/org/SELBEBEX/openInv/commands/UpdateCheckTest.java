/*
 * Checks that a newer published version (1.1.0 against the running 1.0.0) is reported in three
 * places: the console, the join message of an operator and /openinv info. The waits give the check
 * time to finish before the output is read.
 */
package org.SELBEBEX.openInv.commands;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.SELBEBEX.openInv.ServerTestBase;
import org.junit.jupiter.api.Test;

/** Job 4: update check against the Modrinth stand-in (newest version 1.1.0). */
class UpdateCheckTest extends ServerTestBase {

    @Test
    void newerVersionIsWarnedAndShownInInfoAndWelcome() {
        start();
        run("wait 20");
        assertTrue(server.output().contains("Update available: 1.0.0 → 1.1.0"), server.output());

        String welcome = run("join Admin op", "wait 20");
        assertTrue(welcome.contains("OpenInv update available: 1.1.0"), welcome);

        String info = run("Admin: /openinv info");
        assertTrue(info.contains("Version: 1.0.0 (New version: 1.1.0)"), info);
    }
}
