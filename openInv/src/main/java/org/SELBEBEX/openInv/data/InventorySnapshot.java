package org.SELBEBEX.openInv.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * One stored copy of a player's items, kept as text: each item array is the Base64 of a
 * BukkitObjectOutputStream holding its length and then every slot, empty slots included. The
 * off-hand item is stored as an array of one. Getters decode a fresh copy on every call.
 */
public class InventorySnapshot {
    private final int id;
    private final UUID playerUuid;
    private final String playerName;
    private final long timestamp;
    private final String snapshotType;
    private final String inventoryData;
    private final String armorData;
    private final String offhandData;
    private final String worldName;

    /**
     * Captures the given items now; the snapshot has no id until it is read back from the
     * database.
     */
    public InventorySnapshot(UUID playerUuid, String playerName, ItemStack[] inventory, ItemStack[] armor,
                             ItemStack offhand, String snapshotType, String worldName) {
        this(0, playerUuid, playerName, System.currentTimeMillis(), snapshotType, toBase64(inventory),
                toBase64(armor), toBase64(new ItemStack[]{offhand}), worldName);
    }

    /**
     * Rebuilds a snapshot from a database row that was read without its world.
     */
    public InventorySnapshot(int id, UUID playerUuid, String playerName, long timestamp, String snapshotType,
                             String inventoryData, String armorData, String offhandData) {
        this(id, playerUuid, playerName, timestamp, snapshotType, inventoryData, armorData, offhandData, null);
    }

    public InventorySnapshot(int id, UUID playerUuid, String playerName, long timestamp, String snapshotType,
                             String inventoryData, String armorData, String offhandData, String worldName) {
        this.id = id;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.timestamp = timestamp;
        this.snapshotType = snapshotType;
        this.inventoryData = inventoryData;
        this.armorData = armorData;
        this.offhandData = offhandData;
        this.worldName = worldName;
    }

    public int getId() {
        return id;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getFormattedTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp));
    }

    public String getSnapshotType() {
        return snapshotType;
    }

    public String getWorldName() {
        return worldName;
    }

    public String getInventoryData() {
        return inventoryData;
    }

    public String getArmorData() {
        return armorData;
    }

    public String getOffhandData() {
        return offhandData;
    }

    public ItemStack[] getInventory() {
        return fromBase64(inventoryData);
    }

    public ItemStack[] getArmor() {
        return fromBase64(armorData);
    }

    /**
     * Null when the snapshot was captured with a null off-hand item or stores none.
     */
    public ItemStack getOffhand() {
        ItemStack[] offhand = fromBase64(offhandData);
        return offhand.length > 0 ? offhand[0] : null;
    }

    private static String toBase64(ItemStack[] items) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the object stream flushes it, so the bytes are read only after the try block.
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeInt(items.length);
            for (ItemStack item : items) {
                out.writeObject(item);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unable to serialize items", e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * Missing data gives an empty array.
     */
    private static ItemStack[] fromBase64(String data) {
        if (data == null || data.isEmpty()) {
            return new ItemStack[0];
        }
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(
                new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            ItemStack[] items = new ItemStack[in.readInt()];
            for (int i = 0; i < items.length; i++) {
                items[i] = (ItemStack) in.readObject();
            }
            return items;
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Unable to deserialize items", e);
        }
    }
}
