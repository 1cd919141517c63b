/*
 * Picks at most one external vault provider at startup and tracks which vault each admin is
 * editing. The constructor calls initProvider once, which leaves vaultProvider null when no hook
 * succeeds, so callers check isVaultSystemAvailable before using getProvider. Sessions are kept
 * per admin UUID and go through addEditor, getSession and removeEditor.
 */
package org.SELBEBEX.openInv.managers;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.SELBEBEX.openInv.OpenInv;
import org.bukkit.Bukkit;

public class VaultManager {
    private final OpenInv plugin;
    /**
     * Stays null when vaults are disabled, when neither PriVault nor SmartBackpackX is present and
     * enabled, or when the hook fails. PriVault is preferred when both are there.
     */
    private org.SELBEBEX.openInv.providers.VaultProvider vaultProvider; // PriVault or SmartBackpackX integration

    /**
     * Records which player's vault, by number, an admin has open.
     */
    public static class VaultSession {
        public final UUID targetUUID;
        public final String targetName;
        public final int vaultNumber;

        public VaultSession(UUID targetUUID, String targetName, int vaultNumber) {
            this.targetUUID = targetUUID;
            this.targetName = targetName;
            this.vaultNumber = vaultNumber;
        }
    }

    /**
     * One session per admin, and a new addEditor replaces the old one. The concurrent map allows
     * reads and changes from more than one thread.
     */
    private final ConcurrentHashMap<UUID, VaultSession> activeVaultEditors = new ConcurrentHashMap<>();

    public VaultManager(OpenInv plugin) {
        this.plugin = plugin;
        initProvider();
    }

    private void initProvider() {
        // The setting defaults to true, so providers are tried unless vaults are turned off.
        if (!plugin.getConfigUtils().getConfig().getBoolean("vaults.enabled", true))
            return;

        if (Bukkit.getPluginManager().getPlugin("PriVault") != null
                && Bukkit.getPluginManager().getPlugin("PriVault").isEnabled()) {
            vaultProvider = new org.SELBEBEX.openInv.providers.PriVaultProvider();
            // Finding the plugin is not enough: the provider must also report itself available, or
            // it is dropped.
            if (!vaultProvider.isAvailable()) {
                plugin.getLogger().log(java.util.logging.Level.WARNING,
                        "Found PriVault but failed to hook using Reflection.");
                vaultProvider = null;
            }
        } else if (Bukkit.getPluginManager().isPluginEnabled("SmartBackpackX")) {
            vaultProvider = new org.SELBEBEX.openInv.providers.SmartBackpackXProvider();
            if (!vaultProvider.isAvailable()) {
                plugin.getLogger().log(java.util.logging.Level.WARNING,
                        "Found SmartBackpackX but failed to hook using Reflection.");
                vaultProvider = null;
            }
        }
    }

    public org.SELBEBEX.openInv.providers.VaultProvider getProvider() {
        return vaultProvider;
    }

    /**
     * isAvailable is checked again on each call, so a provider that stops reporting available
     * after startup counts as absent.
     */
    public boolean isVaultSystemAvailable() {
        return vaultProvider != null && vaultProvider.isAvailable();
    }

    public void addEditor(UUID admin, VaultSession session) {
        activeVaultEditors.put(admin, session);
    }

    public void removeEditor(UUID admin) {
        activeVaultEditors.remove(admin);
    }

    public VaultSession getSession(UUID admin) {
        return activeVaultEditors.get(admin);
    }
}
