/*
 * Checks that /openinv reload picks up edits made on disk after start. The test rewrites
 * config.yml and the English locale by plain text replacement, reloads as an operator, and then
 * checks the new auto-save interval and an edited permission message. The replacements only work
 * if the default files hold exactly the replaced strings.
 */
package org.SELBEBEX.openInv.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.ServerTestBase;
import org.junit.jupiter.api.Test;

/** Job 10: reload. */
class ReloadCommandTest extends ServerTestBase {

    @Test
    void reloadRereadsConfigMessagesAndAutoSave() throws Exception {
        start();
        run("join Admin op", "join Steve", "wait 20");
        Path config = dataFolder().resolve("config.yml");
        Files.writeString(config, Files.readString(config).replace("interval-minutes: 5", "interval-minutes: 7"));
        Path english = dataFolder().resolve("locales/English.yml");
        Files.writeString(english, Files.readString(english)
                .replace("&cYou don't have permission to use this command!", "&cNope, not for you."));

        String reload = run("Admin: /openinv reload");
        assertTrue(reload.contains("[to Admin] Configuration reloaded successfully!"), reload);
        // Both the manager's interval and the in-memory config must read 7, so reload has to
        // reapply the interval and not only reread the file.
        assertEquals(7, OpenInv.getInstance().getAutoSaveManager().getIntervalMinutes());
        assertEquals(7, OpenInv.getInstance().getConfig().getInt("auto-save-inventory.interval-minutes"));
        // Steve has no op, so /openinv is refused, and the edited text proves the locale was
        // reread too.
        String denied = run("Steve: /openinv");
        assertTrue(denied.contains("[to Steve] Nope, not for you."), denied);
    }
}
