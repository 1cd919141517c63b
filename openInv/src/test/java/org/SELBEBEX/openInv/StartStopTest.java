/*
 * Starts a fresh server with no config, checks the startup banner lines and the config, messages,
 * locale and database files it creates, then joins Steve holding diamonds and stops the server.
 */
package org.SELBEBEX.openInv;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Job 1: start and stop. */
class StartStopTest extends ServerTestBase {

    @Test
    void startWritesFilesAndStopSavesEveryOnlinePlayer() throws Exception {
        String banner = start();
        assertTrue(banner.contains("Storage:   "), banner);
        assertTrue(banner.contains("SQLITE"), banner);
        assertTrue(banner.contains("Language:  "), banner);
        assertTrue(banner.contains("Vault Hook: "), banner);
        assertTrue(Files.exists(dataFolder().resolve("config.yml")));
        assertTrue(Files.exists(dataFolder().resolve("messages.yml")));
        assertTrue(Files.exists(dataFolder().resolve("locales/English.yml")));
        assertTrue(Files.exists(dataFolder().resolve("database.db")));

        run("join Steve", "give Steve 0 DIAMOND 5");
        run("stop");
        assertTrue(server.output().contains("Goodbye!"), server.output());
        // The server has stopped by now, so snapshotTypes skips the executor wait and reads what
        // shutdown wrote, which must include an AUTO snapshot for Steve.
        assertTrue(snapshotTypes("Steve").contains("AUTO"));
    }
}
