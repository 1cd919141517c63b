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

/**
 * Helper class for specialized snapshot queries.
 * This class provides methods to retrieve snapshots by type and manage old snapshots.
 */
public class SnapshotDatabaseHelper {
    private final Connection connection;
    private final OpenInv plugin;
    
    public SnapshotDatabaseHelper(Connection connection, OpenInv plugin) {
        this.connection = connection;
        this.plugin = plugin;
    }
    
    /**
     * Gets snapshots of a specific type for a player
     * 
     * @param playerUuid The UUID of the player
     * @param snapshotType The type of snapshot to retrieve
     * @return A CompletableFuture that completes with a list of snapshots
     */
    public CompletableFuture<List<InventorySnapshot>> getPlayerSnapshotsByType(
            UUID playerUuid, String snapshotType) {
        if (playerUuid == null || snapshotType == null) {
            return CompletableFuture.completedFuture(new ArrayList<>());
        }
        
        // Ensure connection is valid before performing database operations
        plugin.getDatabaseManager().ensureConnection();
                
        return CompletableFuture.supplyAsync(() -> {
            List<InventorySnapshot> snapshots = new ArrayList<>();
            
            try {
                // Use a new query to get snapshots of a specific type
                String sql = "SELECT * FROM player_inventory_snapshots WHERE player_uuid = ? AND snapshot_type = ? ORDER BY timestamp DESC";
                
                try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                    pstmt.setString(1, playerUuid.toString());
                    pstmt.setString(2, snapshotType.toUpperCase());
                    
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
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Database error fetching " + snapshotType + " snapshots: " + e.getMessage());
                throw new RuntimeException("Database error: " + e.getMessage(), e);
            }
            
            return snapshots;
        });
    }
    
    /**
     * Deletes old snapshots of a specific type for a player, keeping only the most recent ones
     * 
     * @param playerUuid The UUID of the player
     * @param snapshotType The type of snapshot to delete
     * @param maxSnapshots The maximum number of snapshots to keep
     * @return A CompletableFuture that completes when the operation is done
     */
    public CompletableFuture<Void> deleteOldSnapshotsByType(
            UUID playerUuid, String snapshotType, int maxSnapshots) {
        return CompletableFuture.runAsync(() -> {
            String sql = "DELETE FROM player_inventory_snapshots " +
                    "WHERE id IN (" +
                    "SELECT id FROM player_inventory_snapshots " +
                    "WHERE player_uuid = ? AND snapshot_type = ? " +
                    "ORDER BY timestamp DESC LIMIT -1 OFFSET ?" +
                    ")";
            
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setString(1, playerUuid.toString());
                pstmt.setString(2, snapshotType);
                pstmt.setInt(3, maxSnapshots);
                pstmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().warning("Error deleting old snapshots: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }
}
