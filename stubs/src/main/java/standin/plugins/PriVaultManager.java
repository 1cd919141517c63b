// Stands in for PriVault's vault manager: one chest inventory per player and vault number, kept
// for the server's life; saveVault stores a copy of its contents, from which getVault fills a
// vault it has to create again.
package standin.plugins;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class PriVaultManager {

    private static final int VAULT_SIZE = 54;

    private final Map<UUID, Map<Integer, Inventory>> playerVaults = new ConcurrentHashMap<>();
    private final Map<UUID, Map<Integer, ItemStack[]>> savedVaults = new ConcurrentHashMap<>();

    public Inventory getVault(UUID player, int vaultNumber) {
        return playerVaults.computeIfAbsent(player, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(vaultNumber, n -> {
                    Inventory inv = Bukkit.createInventory(null, VAULT_SIZE, "Vault #" + n);
                    ItemStack[] saved = savedVaults.getOrDefault(player, Map.of()).get(n);
                    if (saved != null) {
                        inv.setContents(copy(saved));
                    }
                    return inv;
                });
    }

    public void saveVault(UUID player, int vaultNumber) {
        savedVaults.computeIfAbsent(player, k -> new ConcurrentHashMap<>())
                .put(vaultNumber, copy(getVault(player, vaultNumber).getContents()));
    }

    private static ItemStack[] copy(ItemStack[] contents) {
        ItemStack[] out = new ItemStack[contents.length];
        for (int i = 0; i < contents.length; i++) {
            out[i] = contents[i] == null ? null : contents[i].clone();
        }
        return out;
    }
}
