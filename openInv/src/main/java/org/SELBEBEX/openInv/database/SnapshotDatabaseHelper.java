/*
 * Reads and prunes rows of the player_inventory_snapshots table over one JDBC connection that is
 * fixed at construction. Each method hands its work to the database manager's executor and asks
 * the manager to ensure the connection before preparing a statement. Both read paths build
 * InventorySnapshot objects from the same columns, in the same order. Failures are handled
 * differently: the type lookup completes its future exceptionally, the delete only logs, and the
 * id lookup logs and yields null.
 */
package org.SELBEBEX.openInv.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.data.InventorySnapshot;

public class SnapshotDatabaseHelper {

    /**
     * Shared by all three methods; none of them closes it, only the statements they prepare.
     */
    private final Connection connection;
    private final OpenInv plugin;

    public SnapshotDatabaseHelper(Connection connection, OpenInv plugin) {
        this.connection = connection;
        this.plugin = plugin;
    }

    public CompletableFuture<List<InventorySnapshot>> getPlayerSnapshotsByType(UUID playerUuid, String snapshotType) {
        // A null argument returns an already-completed empty list without submitting any task to
        // the executor.
        if (playerUuid == null || snapshotType == null) {
            return CompletableFuture.completedFuture(new ArrayList<>());
        }

        return CompletableFuture.supplyAsync(() -> {
            // Ensure the connection is fresh
            plugin.getDatabaseManager().ensureConnection();

            List<InventorySnapshot> snapshots = new ArrayList<>();
            String sql = "SELECT * FROM player_inventory_snapshots WHERE player_uuid = ? AND snapshot_type = ? ORDER BY timestamp DESC";

            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, playerUuid.toString());
                // The type is upper-cased before binding, so "death" and "DEATH" both query for
                // "DEATH".
                pstmt.setString(2, snapshotType.toUpperCase());
                // The result set is not in the try header, but JDBC closes it when the enclosing
                // statement closes.
                ResultSet rs = pstmt.executeQuery();

                while (rs.next()) {
                    snapshots.add(new InventorySnapshot(
                            rs.getInt("id"),
                            UUID.fromString(rs.getString("player_uuid")),
                            rs.getString("player_name"),
                            rs.getLong("timestamp"),
                            rs.getString("snapshot_type"),
                            rs.getString("inventory_data"),
                            rs.getString("armor_data"),
                            rs.getString("offhand_data")
                    ));
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Database error fetching " + snapshotType + " snapshots: " + e.getMessage());
                // Rethrowing makes the returned future complete exceptionally, so callers see the
                // failure instead of an empty list.
                throw new RuntimeException("Database error: " + e.getMessage(), e);
            }
            return snapshots;
        }, plugin.getDatabaseManager().getDbExecutor());
    }

    /**
     * Keeps the newest maxSnapshots rows of one type for one player and deletes the rest; with 8
     * rows and maxSnapshots 5, the inner query picks the 5 newest ids and the outer delete removes
     * the other 3, while maxSnapshots 0 keeps none.
     */
    public CompletableFuture<Void> deleteOldSnapshotsByType(UUID playerUuid, String snapshotType, int maxSnapshots) {
        return CompletableFuture.runAsync(() -> {
            plugin.getDatabaseManager().ensureConnection();
            // The inner select is wrapped in the keep_snapshots derived table, so the LIMIT
            // applies to a materialised id list rather than sitting directly inside NOT IN.
            String sql = "DELETE FROM player_inventory_snapshots WHERE player_uuid = ? AND snapshot_type = ? AND id NOT IN (" +
                    "  SELECT id FROM (" +
                    "    SELECT id FROM player_inventory_snapshots " +
                    "    WHERE player_uuid = ? AND snapshot_type = ? " +
                    "    ORDER BY timestamp DESC LIMIT ?" +
                    "  ) AS keep_snapshots" +
                    ")";
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, playerUuid.toString());
                // Unlike the lookup above, the type is bound as given, without upper-casing.
                pstmt.setString(2, snapshotType);
                pstmt.setString(3, playerUuid.toString());
                pstmt.setString(4, snapshotType);
                pstmt.setInt(5, maxSnapshots);
                pstmt.executeUpdate();
            } catch (SQLException e) {
                // Errors are only logged, so the returned future still completes normally.
                plugin.getLogger().warning("Error deleting old snapshots: " + e.getMessage());
                e.printStackTrace();
            }
        }, plugin.getDatabaseManager().getDbExecutor());
    }

    public CompletableFuture<InventorySnapshot> getSnapshotById(int id) {
        return CompletableFuture.supplyAsync(() -> {
            plugin.getDatabaseManager().ensureConnection();
            String sql = "SELECT * FROM player_inventory_snapshots WHERE id = ?";
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setInt(1, id);
                ResultSet rs = pstmt.executeQuery();
                // Only the first row is read; a missing id falls through to null.
                if (rs.next()) {
                    return new InventorySnapshot(
                            rs.getInt("id"),
                            UUID.fromString(rs.getString("player_uuid")),
                            rs.getString("player_name"),
                            rs.getLong("timestamp"),
                            rs.getString("snapshot_type"),
                            rs.getString("inventory_data"),
                            rs.getString("armor_data"),
                            rs.getString("offhand_data")
                    );
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Database error fetching snapshot by ID: " + e.getMessage());
            }
            // Reached both when no row matches and after a logged SQLException, so callers cannot
            // tell the two apart.
            return null;
        }, plugin.getDatabaseManager().getDbExecutor());
    }
}
