/*
 * Runs the storage jobs against a local MySQL-compatible database over JDBC. The database keeps
 * rows between runs, so the two players' rows are deleted before the server starts with storage
 * type mysql. mysqlTypes() then reads the snapshot table directly to check four things: join and
 * quit rows under quit-max-snapshots 1, the history view, an offline edit stored as a PENDING row,
 * and that row being applied and removed on the next join.
 */
package org.SELBEBEX.openInv.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.ServerTestBase;
import org.junit.jupiter.api.Test;

/**
 * Job 29: the storage jobs against the local MariaDB (started by .ci/mariadb, database and user
 * openinv). The database outlives the run, so the players' rows are deleted first.
 */
class MysqlStorageTest extends ServerTestBase {
    private static final String ADMIN = "MysqlAdmin";
    private static final String STEVE = "MysqlSteve";

    private static Connection mysql() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/openinv", "openinv", "openinv");
    }

    /**
     * Waits on an empty task given to the plug-in's database executor, so writes queued ahead of
     * it there are taken up before the table is queried. The types come back newest first by id.
     */
    private List<String> mysqlTypes(String player) throws Exception {
        run("wait 5");
        OpenInv.getInstance().getDatabaseManager().getDbExecutor().submit(() -> { }).get();
        List<String> types = new ArrayList<>();
        try (Connection c = mysql(); PreparedStatement ps = c.prepareStatement(
                "SELECT snapshot_type FROM player_inventory_snapshots WHERE player_name = ? ORDER BY id DESC")) {
            ps.setString(1, player);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                types.add(rs.getString(1));
            }
        }
        return types;
    }

    @Test
    void storageJobsWorkOnMysql() throws Exception {
        try (Connection c = mysql(); PreparedStatement ps = c.prepareStatement(
                "DELETE FROM player_inventory_snapshots WHERE player_name IN (?, ?)")) {
            ps.setString(1, ADMIN);
            ps.setString(2, STEVE);
            ps.executeUpdate();
        } catch (java.sql.SQLSyntaxErrorException noTableYet) {
            // The plug-in creates the table on its first start.
        }
        writeConfig("storage:\n  type: mysql\nauto-save-inventory:\n  quit-max-snapshots: 1\n");
        String banner = start();
        assertTrue(banner.contains("MYSQL"), banner);

        run("join " + ADMIN + " op", "join " + STEVE, "give " + STEVE + " 0 DIAMOND 5", "wait 15", "quit " + STEVE,
                "join " + STEVE, "wait 15", "quit " + STEVE);
        List<String> types = mysqlTypes(STEVE);
        // Two joins give two JOIN_AUTO rows, and quit-max-snapshots 1 trims QUIT_AUTO to one. The
        // limit set here is the inventory one only, so QUIT_EC keeps both of its rows.
        assertEquals(2, Collections.frequency(types, "JOIN_AUTO"), types.toString());
        assertEquals(1, Collections.frequency(types, "QUIT_AUTO"), types.toString());
        assertEquals(2, Collections.frequency(types, "QUIT_EC"), types.toString());

        String history = run(ADMIN + ": /openinv history " + STEVE, "wait 5", "show " + ADMIN + " view");
        // The history view's 'Quit Backups' entry must report the single kept quit row.
        assertTrue(history.contains("'Quit Backups' [These are snapshots that were, taken during a QUIT event., , Snapshots: 1,"), history);

        String offline = run(ADMIN + ": /openinv offlineinv " + STEVE, "wait 5", "show " + ADMIN + " view");
        assertTrue(offline.contains("0: DIAMOND x5"), offline);
        // A left click on slot 0 lifts the diamonds out of the offline view, and closing the view
        // stores the change as a PENDING row.
        run("click " + ADMIN + " 0 left", "wait 1", "close " + ADMIN);
        assertTrue(mysqlTypes(STEVE).contains("PENDING"));

        // On the next join the pending change is applied: Steve is told, his inventory no longer
        // holds diamonds, and the PENDING row is gone.
        String joined = run("join " + STEVE, "wait 10", "show " + STEVE + " inv");
        assertTrue(joined.contains("[to " + STEVE + "] Your inventory was updated by an admin while you were offline."), joined);
        assertFalse(joined.contains("DIAMOND"), joined);
        assertFalse(mysqlTypes(STEVE).contains("PENDING"));
    }
}
