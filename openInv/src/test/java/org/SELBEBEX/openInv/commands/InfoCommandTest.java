/*
 * Runs /openinv info with the update lookup pointed, through the openinv.modrinth.api system
 * property, at a local folder whose version list names 1.0.0. The plug-in should then report
 * itself as latest and log no update notice. The property is put back in finally, so later tests
 * see the value they started with.
 */
package org.SELBEBEX.openInv.commands;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.SELBEBEX.openInv.ServerTestBase;
import org.junit.jupiter.api.Test;

/** Job 3: info, against a Modrinth stand-in whose newest version is the plug-in's own. */
class InfoCommandTest extends ServerTestBase {

    @Test
    void infoShowsVersionAuthorAndLatest() throws Exception {
        Path version = serverFolder.resolve("modrinth/project/open-inventory/version");
        Files.createDirectories(version.getParent());
        // The JSON array has one entry whose version_number equals the 1.0.0 that the info output
        // must show.
        Files.writeString(version, "[{\"version_number\": \"1.0.0\"}]");
        String property = System.getProperty("openinv.modrinth.api");
        System.setProperty("openinv.modrinth.api", "file:" + serverFolder.resolve("modrinth").toAbsolutePath());
        try {
            start();
            run("wait 20", "join Admin op", "wait 20");
            String info = run("Admin: /openinv info");
            assertTrue(info.contains("OpenInv Information"), info);
            assertTrue(info.contains("Version: 1.0.0 (Latest)"), info);
            assertTrue(info.contains("Author: ExampleDev"), info);
            assertFalse(server.output().contains("Update available"), server.output());
        } finally {
            if (property != null) {
                System.setProperty("openinv.modrinth.api", property);
            } else {
                System.clearProperty("openinv.modrinth.api");
            }
        }
    }
}
