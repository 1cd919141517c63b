/*
 * Checks the action log. By default a command goes both to the console, as a "[OpenInv] [" line
 * with a bracketed stamp, and to logs/actions-<day>.log, named with today's date. A config that
 * names only the console writes no file, and at start, logs older than max-log-days are deleted.
 * Two helpers build the file paths: todaysLog() formats today's file name, and logAgedDays()
 * creates a backdated file.
 */
package org.SELBEBEX.openInv.managers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.ServerTestBase;
import org.junit.jupiter.api.Test;

/** Job 25: command log, then the destination switch and the deletion of old logs. */
class CommandLogTest extends ServerTestBase {

    private Path todaysLog() {
        return dataFolder().resolve("logs/actions-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
    }

    /**
     * Creates a one-line log and sets its modified time the given number of days back. Both names
     * passed in carry an old day, so only the modified time tells them apart for the cleanup.
     */
    private Path logAgedDays(String name, int days) throws Exception {
        Path file = dataFolder().resolve("logs/" + name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, "old\n");
        Files.setLastModifiedTime(file, FileTime.from(Instant.now().minus(days, ChronoUnit.DAYS)));
        return file;
    }

    @Test
    void commandsAreLoggedToFileAndConsole() throws Exception {
        start();
        String out = run("join Admin op", "join Steve", "wait 20", "Admin: /openinv check Steve", "wait 5");
        assertTrue(out.contains("[OpenInv] [") && out.contains("] Admin executed command /openinv check Steve"), out);
        assertTrue(Files.readString(todaysLog()).contains("] Admin executed command /openinv check Steve"));
    }

    @Test
    void destinationsSwitchAndOldLogsAreDeleted() throws Exception {
        writeConfig("logging:\n  destinations: [console]\n  max-log-days: 3\n");
        // With max-log-days 3, the 10-day-old file is expected to go and the 1-day-old file to
        // stay.
        Path old = logAgedDays("actions-2000-01-01.log", 10);
        Path recent = logAgedDays("actions-2000-01-02.log", 1);
        start();
        String consoleOnly = run("wait 5", "join Admin op", "wait 20", "Admin: /openinv info", "wait 5");
        assertFalse(Files.exists(old));
        assertTrue(Files.exists(recent));
        assertTrue(consoleOnly.contains("Admin executed command /openinv info"), consoleOnly);
        // With destinations [console], no file for today may be created.
        assertFalse(Files.exists(todaysLog()));

        // Only the in-memory config is changed, without a reload, and the next command already
        // logs to the file alone, so the destination list is read for each command.
        OpenInv.getInstance().getConfig().set("logging.destinations", List.of("file"));
        String fileOnly = run("Admin: /openinv help", "wait 5");
        assertFalse(fileOnly.contains("executed command"), fileOnly);
        assertTrue(Files.readString(todaysLog()).contains("Admin executed command /openinv help"));
    }
}
