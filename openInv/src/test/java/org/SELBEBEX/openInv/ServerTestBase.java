package org.SELBEBEX.openInv;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Runs the plug-in as the stand-in server loads it (from target/classes, which is also on the test
 * class path, so the plug-in's classes are the test's own) in a fresh server folder per test.
 */
public abstract class ServerTestBase {
    @TempDir
    protected Path serverFolder;
    protected StandInServer server;

    /** Writes plugins/OpenInv/config.yml before start; the plug-in keeps these values over its defaults. */
    protected void writeConfig(String yaml) throws Exception {
        Path config = dataFolder().resolve("config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, yaml);
    }

    protected String start(String... standIns) {
        server = StandInServer.start(Path.of("target/classes"), serverFolder, standIns);
        return server.output();
    }

    protected String run(String... lines) {
        return server.run(lines);
    }

    protected Path dataFolder() {
        return serverFolder.resolve("plugins/OpenInv");
    }

    /** The snapshot types in the SQLite database, newest first, once pending database work is done. */
    protected List<String> snapshotTypes(String player) throws Exception {
        if (server.isRunning()) {
            OpenInv.getInstance().getDatabaseManager().getDbExecutor().submit(() -> { }).get();
        }
        List<String> types = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dataFolder().resolve("database.db"));
             PreparedStatement ps = c.prepareStatement(
                     "SELECT snapshot_type FROM player_inventory_snapshots WHERE player_name = ? ORDER BY id DESC")) {
            ps.setString(1, player);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                types.add(rs.getString(1));
            }
        }
        return types;
    }

    @AfterEach
    void stopServer() {
        if (server != null && server.isRunning()) {
            server.stop();
        }
    }
}
