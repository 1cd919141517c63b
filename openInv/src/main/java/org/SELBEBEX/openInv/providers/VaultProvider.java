package org.SELBEBEX.openInv.providers;

import java.util.UUID;

import org.bukkit.inventory.Inventory;

/**
 * A pluggable vault backend; callers should check isAvailable before relying on persistence.
 */
public interface VaultProvider {
    String getName();
    boolean isAvailable();

    /**
     * Get the max number of vaults for a specific player.
     */
    int getVaultCount(UUID player);

    /**
     * Implementations may return a fresh, unsaved inventory when the backend cannot supply one.
     */
    Inventory getVault(UUID player, int vaultNumber);

    void saveVault(UUID player, int vaultNumber, Inventory inventory);
}
