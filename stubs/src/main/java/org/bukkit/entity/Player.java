// Stand-in for the Bukkit API: org.bukkit.entity.Player. One object per player name for the life of
// the server, online or offline, so inventory, ender chest, op and permissions persist.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player implements HumanEntity, CommandSender, OfflinePlayer {
    private final String name;
    private final UUID uuid;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory enderChest = new Inventory(this, 27, "Ender Chest", InventoryType.ENDER_CHEST);
    private final InventoryView ownView = new InventoryView(this, new Inventory(this, 5, "Crafting", InventoryType.CRAFTING), inventory, "Crafting");
    private final Spigot spigot = new Spigot();
    private volatile boolean op;
    private volatile boolean online;
    private volatile boolean playedBefore;
    private volatile World world;
    private volatile InventoryView openView;
    private volatile ItemStack cursor;

    /** Stand-in constructor: the UUID is the offline-mode one derived from the name. */
    public Player(String name) {
        this(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    /** Stand-in constructor: a player record with a given UUID (name null for an unknown UUID). */
    public Player(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean value) {
        this.op = value;
    }

    /** An unset node is true for operators, false for everyone else. */
    @Override
    public boolean hasPermission(String node) {
        Boolean v = permissions.get(node.toLowerCase(Locale.ROOT));
        return v != null ? v : op;
    }

    public boolean isPermissionSet(String node) {
        return permissions.containsKey(node.toLowerCase(Locale.ROOT));
    }

    /** Stand-in helper: sets a permission node for this player. */
    public void setPermission(String node, boolean value) {
        permissions.put(node.toLowerCase(Locale.ROOT), value);
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /** Stand-in helper: used by the server on join and quit. */
    public void setOnline(boolean online) {
        this.online = online;
    }

    /** Stand-in helper: set by the server once the first join is over. */
    public void setPlayedBefore(boolean playedBefore) {
        this.playedBefore = playedBefore;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public World getWorld() {
        return world;
    }

    /** Stand-in helper: moves the player to a world (the server fires the events). */
    public void setWorld(World world) {
        this.world = world;
    }

    @Override
    public Location getLocation() {
        return world == null ? null : world.getSpawnLocation().standInFrom(name);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    /** Opening a view closes the one open before (firing its close event). */
    @Override
    public InventoryView openInventory(Inventory inv) {
        closeInventory();
        InventoryView view = new InventoryView(this, inv, inventory, inv.getTitle());
        openView = view;
        inv.viewerOpened(this, true);
        return view;
    }

    @Override
    public InventoryView getOpenInventory() {
        InventoryView v = openView;
        return v != null ? v : ownView;
    }

    /** Stand-in helper: true while a container view is open. */
    public boolean hasOpenView() {
        return openView != null;
    }

    @Override
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) return;
        openView = null;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        view.getTopInventory().viewerOpened(this, false);
        ItemStack held = cursor;
        if (held != null) {
            cursor = null;
            for (ItemStack left : inventory.addItem(held).values()) {
                if (world != null) world.dropItemNaturally(getLocation(), left);
            }
        }
    }

    /** An AIR stack, never null, when the cursor is empty. */
    @Override
    public ItemStack getItemOnCursor() {
        ItemStack c = cursor;
        return c != null ? c : new ItemStack(Material.AIR, 0);
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    public void updateInventory() {
    }

    /** Runs a command as this player (no command-preprocess event). */
    public boolean performCommand(String command) {
        return Bukkit.getServer().dispatchCommand(this, command);
    }

    /** Printed as "[to <player>] <text>", colour codes removed; dropped while offline. */
    @Override
    public void sendMessage(String message) {
        if (!online || message == null) return;
        for (String line : message.split("\n", -1)) {
            standin.StandInServer.print("[to " + name + "] " + ChatColor.stripColor(line));
        }
    }

    public Spigot spigot() {
        return spigot;
    }

    /** Stand-in for Player.Spigot: component messages. */
    public class Spigot {
        public void sendMessage(BaseComponent... components) {
            sendMessage(BaseComponent.toPlainText(components));
        }

        private void sendMessage(String text) {
            Player.this.sendMessage(text);
        }
    }

    @Override
    public String toString() {
        return "Player{" + name + "}";
    }
}
