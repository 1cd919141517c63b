/*
 * Connects to SQLite or MySQL as chosen by storage.type and creates the snapshot table. It then
 * runs inserts, newest-first reads, deletes by id and name-to-UUID lookups, each returning a
 * CompletableFuture. Every query first calls ensureConnection on the database thread, so a dropped
 * or never-opened connection is retried before use. createTables does nothing without a
 * connection, so connect has to come first; disconnect drains queued work and then closes the
 * connection.
 */
package org.SELBEBEX.openInv.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.data.InventorySnapshot;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Owns the JDBC connection (SQLite file in the data folder, or MySQL from storage.mysql.*) and the
 * table player_inventory_snapshots. Every query runs on one single-thread executor, so saves,
 * deletes and prunes run in the order they were started.
 */
public class DatabaseManager {
    private final OpenInv plugin;
    /**
     * Fixed at construction: only a storage.type of mysql, in any case, selects MySQL; any other
     * value, or none, means SQLite.
     */
    private final boolean mysql;
    /**
     * One thread named OpenInv-Database runs tasks strictly one after another, so queries
     * submitted here never use the connection at the same time.
     */
    private final ExecutorService dbExecutor = Executors.newSingleThreadExecutor(r -> new Thread(r, "OpenInv-Database"));
    /**
     * Volatile because connect assigns it under the object's lock, while the database thread and
     * getConnection callers read it without one.
     */
    private volatile Connection connection;

    public DatabaseManager(OpenInv plugin) {
        this.plugin = plugin;
        this.mysql = plugin.getConfigUtils().getConfig().getString("storage.type", "sqlite").equalsIgnoreCase("mysql");
    }

    /**
     * A failure is logged and leaves the connection null.
     */
    public synchronized void connect() {
        try {
            if (mysql) {
                FileConfiguration config = plugin.getConfigUtils().getConfig();
                // A missing driver throws ClassNotFoundException, which the catch below logs like
                // a connection error.
                Class.forName("com.mysql.cj.jdbc.Driver");
                String url = "jdbc:mysql://" + config.getString("storage.mysql.host", "localhost") + ":"
                        + config.getInt("storage.mysql.port", 3306) + "/"
                        + config.getString("storage.mysql.database", "openinv");
                connection = DriverManager.getConnection(url, config.getString("storage.mysql.username", "openinv"),
                        config.getString("storage.mysql.password", "openinv"));
            } else {
                Class.forName("org.sqlite.JDBC");
                File file = new File(plugin.getDataFolder(), "database.db");
                connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
            }
        } catch (ClassNotFoundException | SQLException e) {
            // The field is not assigned on failure, so the next ensureConnection tries again.
            plugin.getLogger().severe("Could not connect to the " + (mysql ? "MySQL" : "SQLite") + " database: " + e.getMessage());
        }
    }

    /**
     * Reconnects when the connection is missing, closed or no longer valid.
     */
    public synchronized void ensureConnection() {
        try {
            // The null and isClosed checks come before isValid, which can wait up to 2 seconds for
            // the server to answer.
            if (connection == null || connection.isClosed() || !connection.isValid(2)) {
                connect();
            }
        } catch (SQLException e) {
            // A check that itself throws is taken as a broken connection.
            connect();
        }
    }

    /**
     * Runs on the calling thread, not the executor. IF NOT EXISTS makes repeat calls harmless;
     * both dialects define the same nine columns and differ only in types and key syntax.
     */
    public void createTables() {
        if (connection == null) return;
        String sql = mysql
                ? "CREATE TABLE IF NOT EXISTS player_inventory_snapshots ("
                + "id INT AUTO_INCREMENT PRIMARY KEY, "
                + "player_uuid VARCHAR(36) NOT NULL, "
                + "player_name VARCHAR(64) NOT NULL, "
                + "timestamp BIGINT NOT NULL, "
                + "snapshot_type VARCHAR(32) NOT NULL, "
                + "inventory_data LONGTEXT, "
                + "armor_data MEDIUMTEXT, "
                + "offhand_data MEDIUMTEXT, "
                + "world_name VARCHAR(64))"
                : "CREATE TABLE IF NOT EXISTS player_inventory_snapshots ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "player_uuid TEXT NOT NULL, "
                + "player_name TEXT NOT NULL, "
                + "timestamp INTEGER NOT NULL, "
                + "snapshot_type TEXT NOT NULL, "
                + "inventory_data TEXT, "
                + "armor_data TEXT, "
                + "offhand_data TEXT, "
                + "world_name TEXT)";
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate(sql);
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not create the snapshot table: " + e.getMessage());
        }
    }

    /**
     * Lets queued work finish (up to 10 seconds) before the connection is closed.
     */
    public void disconnect() {
        // After shutdown, new queries submitted to the executor are rejected, so the query methods
        // must not be called once this has run.
        dbExecutor.shutdown();
        try {
            // The result is ignored: if work is still running after 10 seconds, the connection is
            // closed under it anyway.
            dbExecutor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Error closing the database connection: " + e.getMessage());
        }
    }

    /**
     * No reconnect happens here; the value may be null or closed when the last connect failed or
     * disconnect has run.
     */
    public Connection getConnection() {
        return connection;
    }

    public ExecutorService getDbExecutor() {
        return dbExecutor;
    }

    /**
     * Completes exceptionally when the insert fails.
     */
    public CompletableFuture<Void> saveInventorySnapshot(InventorySnapshot snapshot) {
        // Runs on dbExecutor; the rethrown RuntimeException makes the future fail with a
        // CompletionException around it, so join or exceptionally sees the error.
        return CompletableFuture.runAsync(() -> {
            ensureConnection();
            String sql = "INSERT INTO player_inventory_snapshots (player_uuid, player_name, timestamp, snapshot_type, "
                    + "inventory_data, armor_data, offhand_data, world_name) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                // Parameter positions follow the column list above. The stored timestamp is the
                // snapshot's capture time, not the insert time.
                pstmt.setString(1, snapshot.getPlayerUuid().toString());
                pstmt.setString(2, snapshot.getPlayerName());
                pstmt.setLong(3, snapshot.getTimestamp());
                pstmt.setString(4, snapshot.getSnapshotType());
                pstmt.setString(5, snapshot.getInventoryData());
                pstmt.setString(6, snapshot.getArmorData());
                pstmt.setString(7, snapshot.getOffhandData());
                pstmt.setString(8, snapshot.getWorldName());
                pstmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().severe("Database error saving " + snapshot.getSnapshotType() + " snapshot for "
                        + snapshot.getPlayerName() + ": " + e.getMessage());
                throw new RuntimeException("Database error: " + e.getMessage(), e);
            }
        }, dbExecutor);
    }

    /**
     * Every snapshot of the player, newest first. A failed query is logged and gives an empty list,
     * so callers waiting on the result (such as the join handler that unfreezes the player) still
     * run.
     */
    public CompletableFuture<List<InventorySnapshot>> getPlayerSnapshots(UUID playerUuid) {
        return CompletableFuture.supplyAsync(() -> {
            ensureConnection();
            List<InventorySnapshot> snapshots = new ArrayList<>();
            // id DESC breaks ties between rows saved in the same millisecond, putting the later
            // insert first. OfflineEnderCheckCommand takes the first matching ender chest row, so
            // this order makes that the newest.
            String sql = "SELECT * FROM player_inventory_snapshots WHERE player_uuid = ? ORDER BY timestamp DESC, id DESC";
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, playerUuid.toString());
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        // A malformed stored UUID makes UUID.fromString throw
                        // IllegalArgumentException, which the SQLException catch does not handle,
                        // so the future fails instead of returning a list.
                        snapshots.add(new InventorySnapshot(
                                rs.getInt("id"),
                                UUID.fromString(rs.getString("player_uuid")),
                                rs.getString("player_name"),
                                rs.getLong("timestamp"),
                                rs.getString("snapshot_type"),
                                rs.getString("inventory_data"),
                                rs.getString("armor_data"),
                                rs.getString("offhand_data"),
                                rs.getString("world_name")
                        ));
                    }
                }
            } catch (SQLException e) {
                // Rows read before the error stay in the list that is returned.
                plugin.getLogger().severe("Database error fetching snapshots: " + e.getMessage());
            }
            return snapshots;
        }, dbExecutor);
    }

    public CompletableFuture<Void> deleteSnapshot(int id) {
        return CompletableFuture.runAsync(() -> {
            ensureConnection();
            // An unknown id deletes nothing and is not reported; errors are only logged, so the
            // future still completes normally.
            try (PreparedStatement pstmt = connection.prepareStatement("DELETE FROM player_inventory_snapshots WHERE id = ?")) {
                pstmt.setInt(1, id);
                pstmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().warning("Database error deleting snapshot #" + id + ": " + e.getMessage());
            }
        }, dbExecutor);
    }

    /**
     * The UUID of the newest snapshot saved under this name, ignoring case; null when there is none
     * or the query fails.
     */
    public CompletableFuture<UUID> getUUIDByName(String name) {
        return CompletableFuture.supplyAsync(() -> {
            ensureConnection();
            // LOWER on both sides makes the match ignore case. When one name has rows under
            // several UUIDs, the UUID of the latest row wins; rows with equal timestamps have no
            // fixed order here.
            String sql = "SELECT player_uuid FROM player_inventory_snapshots WHERE LOWER(player_name) = LOWER(?) "
                    + "ORDER BY timestamp DESC LIMIT 1";
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, name);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        return UUID.fromString(rs.getString("player_uuid"));
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("Database error looking up " + name + ": " + e.getMessage());
            }
            return null;
        }, dbExecutor);
    }
}
