/*
 * Checks that only an operator gets the welcome panel on join. Admin, who joins with op, receives
 * the panel lines, while Steve receives no message at all.
 */
package org.SELBEBEX.openInv.listeners;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.SELBEBEX.openInv.ServerTestBase;
import org.junit.jupiter.api.Test;

/** Job 27: admin welcome. */
class AdminWelcomeTest extends ServerTestBase {

    @Test
    void opGetsWelcomePanelOthersDoNot() {
        start();
        run("wait 20");
        String joins = run("join Admin op", "join Steve", "wait 20");
        assertTrue(joins.contains("[to Admin]   OpenInv Admin"), joins);
        assertTrue(joins.contains("[to Admin]   • Welcome back, Admin!"), joins);
        assertTrue(joins.contains("[to Admin]   • Type /openinv to view commands."), joins);
        // Any line addressed to Steve fails the test, so a message sent to every joining player
        // would break it.
        assertFalse(joins.contains("[to Steve]"), joins);
    }
}
