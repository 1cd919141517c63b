/*
 * Lets a staff member open a shulker box item from another player's inventory or ender chest, edit
 * its 27 slots in a 36-slot chest view, and write the result back. openShulker unwraps any preview
 * item with restoreOriginal, copies the box contents into the view and records a
 * ShulkerEditContext under the editor's UUID. saveShulker later removes that context and puts the
 * rebuilt item into an online target's slot, or into a new pending snapshot for an offline target.
 * Preview items carry the serialized original under the original_shulker key, and restoreOriginal
 * reads it back. The editingPlayers map is the state shared by getContext, cancelEditing,
 * getConflictingEditor and saveShulker.
 */
package org.SELBEBEX.openInv.managers;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.utils.MessageUtils;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class ShulkerManager {

    private final OpenInv plugin;
    /**
     * Filled once by the constructor with each Material whose name contains SHULKER_BOX, so the
     * plain box and every coloured variant count as shulker boxes.
     */
    private final Set<Material> shulkerBoxes;

    /**
     * Default title, used when the shulker.title message gives no other value.
     */
    public static final String SHULKER_VIEW_TITLE = "§8Shulker Viewer";

    /**
     * Marks inventories built by createAndOpenView, so isShulkerGui can recognise the editor by
     * holder type alone.
     */
    public static class ShulkerHolder implements org.bukkit.inventory.InventoryHolder {
        private org.bukkit.inventory.Inventory inventory;

        @Override
        public org.bukkit.inventory.Inventory getInventory() {
            return inventory;
        }

        /**
         * Called right after Bukkit.createInventory, because the holder has to exist before the
         * inventory that points back to it.
         */
        public void setInventory(org.bukkit.inventory.Inventory inv) {
            this.inventory = inv;
        }
    }

    public ShulkerManager(OpenInv plugin) {
        this.plugin = plugin;
        this.shulkerBoxes = new HashSet<>();
        loadShulkerMaterials();
    }

    private void loadShulkerMaterials() {
        for (Material m : Material.values()) {
            if (m.name().contains("SHULKER_BOX")) {
                shulkerBoxes.add(m);
            }
        }
    }

    public boolean isShulkerBox(ItemStack item) {
        return item != null && shulkerBoxes.contains(item.getType());
    }

    /**
     * Holds at most one context per editor UUID, and a new put replaces any earlier context for
     * the same editor.
     */
    private final Map<UUID, ShulkerEditContext> editingPlayers = new HashMap<>();

    /**
     * Stores the unwrapped original item rather than a preview, the slot it came from, whether
     * that slot is in the ender chest, and the owner's UUID. saveShulker needs all four to write
     * the edit back.
     */
    public static class ShulkerEditContext {
        public final ItemStack shulkerItem;
        public final int slot;
        public final boolean isEnderChest;
        public final UUID targetUuid;

        public ShulkerEditContext(ItemStack item, int slot, boolean ender, UUID target) {
            this.shulkerItem = item;
            this.slot = slot;
            this.isEnderChest = ender;
            this.targetUuid = target;
        }
    }

    public ShulkerEditContext getContext(Player player) {
        return editingPlayers.get(player.getUniqueId());
    }

    /**
     * Does nothing when the admin has no open edit. Otherwise the context is removed before the
     * view closes, so a later saveShulker for this admin returns at once and writes nothing over
     * the owner's changed box.
     */
    public void cancelEditing(Player admin) {
        if (editingPlayers.containsKey(admin.getUniqueId())) {
            editingPlayers.remove(admin.getUniqueId());
            admin.closeInventory();
            MessageUtils.sendConfigMessage(admin, "shulker.modified-cancelled",
                    "&cShulker Box modified/moved by owner. Editing cancelled.");
        }
    }

    /**
     * Returns the first other editor whose context has the same target and an item that isSimilar
     * to checkItem, meaning same type and meta with amount ignored. Returns null when none
     * matches, and also when the matching editor is offline.
     */
    public Player getConflictingEditor(UUID targetUuid, ItemStack checkItem) {
        for (Map.Entry<UUID, ShulkerEditContext> entry : editingPlayers.entrySet()) {
            ShulkerEditContext ctx = entry.getValue();
            if (ctx.targetUuid.equals(targetUuid) && checkItem.isSimilar(ctx.shulkerItem)) {
                return Bukkit.getPlayer(entry.getKey());
            }
        }
        return null;
    }

    /**
     * slot and isEnderChest are stored unchanged and later used as indexes into the target's ender
     * chest or player inventory.
     */
    public void openShulker(Player player, ItemStack shulkerItem, int slot, boolean isEnderChest, UUID targetUuid) {
        if (!isShulkerBox(shulkerItem)) {
            MessageUtils.sendConfigMessage(player, "shulker.not-a-shulker", "&cThat is not a shulker box!");
            return;
        }

        // A preview item keeps its real contents only in the serialized copy, so it is unwrapped
        // first; a plain item comes back unchanged.
        ItemStack original = restoreOriginal(shulkerItem);

        if (!(original.getItemMeta() instanceof BlockStateMeta)) {
            MessageUtils.sendConfigMessage(player, "shulker.corrupted", "&cCorrupted shulker box data.");
            return;
        }

        BlockStateMeta meta = (BlockStateMeta) original.getItemMeta();
        // A box item with no shulker block state gets an empty editor, and no context is stored,
        // so saveShulker will write nothing for that view.
        if (!(meta.getBlockState() instanceof ShulkerBox)) {
            createAndOpenView(player, new ItemStack[0]);
            return;
        }

        ShulkerBox shulker = (ShulkerBox) meta.getBlockState();
        ItemStack[] contents = shulker.getInventory().getContents();

        createAndOpenView(player, contents);

        // The unwrapped original is stored rather than the argument, so the save edits the item
        // with its real meta.
        editingPlayers.put(player.getUniqueId(),
                new ShulkerEditContext(original, slot, isEnderChest, targetUuid));

        if (plugin.getConfig().getBoolean("debug", false)) {
            MessageUtils.sendConfigMessage(player, "shulker.debug-opening", "&aOpening shulker box editor...");
        }
    }

    /**
     * Read from config on each call, so a changed message applies to views opened after the
     * change.
     */
    public String getExpectedGuiTitle() {
        return MessageUtils.colorize(plugin.getConfigUtils().getMessage("shulker.title", SHULKER_VIEW_TITLE));
    }

    /**
     * Checks the holder type rather than the title, so a configured title does not affect
     * detection.
     */
    public boolean isShulkerGui(org.bukkit.inventory.InventoryView view) {
        if (view == null)
            return false;
        if (view.getTopInventory().getHolder() instanceof ShulkerHolder) {
            return true;
        }
        return false;
    }

    /**
     * Slots 0-26 get copies of the box contents and slots 27-35 get filler panes. The
     * save-and-back arrow goes in slot 30 and the save-and-close barrier in slot 32. Entries past
     * index 26 are dropped, and cloning keeps the caller's item objects apart from the view.
     */
    private void createAndOpenView(Player player, ItemStack[] contents) {
        String title = getExpectedGuiTitle();
        ShulkerHolder holder = new ShulkerHolder();
        org.bukkit.inventory.Inventory view = Bukkit.createInventory(holder, 36, title);
        holder.setInventory(view);

        if (contents != null) {
            for (int i = 0; i < contents.length; i++) {
                if (i < 27) {
                    view.setItem(i, contents[i] != null ? contents[i].clone() : null);
                }
            }
        }

        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        org.bukkit.inventory.meta.ItemMeta fillerMeta = filler.getItemMeta();
        // A blank display name hides the pane's default name when hovered.
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);

        for (int i = 27; i < 36; i++) {
            view.setItem(i, filler);
        }

        ItemStack back = new ItemStack(Material.ARROW);
        org.bukkit.inventory.meta.ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName(
                MessageUtils.colorize(plugin.getConfigUtils().getMessage("shulker.save-back", "&aSave & Go Back")));
        back.setItemMeta(backMeta);
        view.setItem(30, back);

        ItemStack close = new ItemStack(Material.BARRIER);
        org.bukkit.inventory.meta.ItemMeta closeMeta = close.getItemMeta();
        closeMeta.setDisplayName(
                MessageUtils.colorize(plugin.getConfigUtils().getMessage("shulker.save-close", "&cSave & Close")));
        close.setItemMeta(closeMeta);
        view.setItem(32, close);

        player.openInventory(view);
    }

    /**
     * Returns at once when the player has no context, so only the first call after an open does
     * anything. Only view slots 0-26 are copied, so the filler and the buttons in 27-35 never
     * reach the box.
     */
    public void saveShulker(Player player, org.bukkit.inventory.Inventory view) {
        if (!editingPlayers.containsKey(player.getUniqueId()))
            return;

        // The context is removed before writing, so a second call for the same edit finds nothing
        // and returns.
        ShulkerEditContext context = editingPlayers.remove(player.getUniqueId());
        ItemStack shulkerItem = context.shulkerItem;

        // These casts depend on openShulker storing a context only after it has confirmed a
        // shulker block state.
        BlockStateMeta meta = (BlockStateMeta) shulkerItem.getItemMeta();
        ShulkerBox box = (ShulkerBox) meta.getBlockState();

        ItemStack[] currentContents = view.getContents();
        ItemStack[] shulkerContents = new ItemStack[27];

        for (int i = 0; i < 27; i++) {
            if (i < currentContents.length) {
                shulkerContents[i] = currentContents[i];
            }
        }

        box.getInventory().setContents(shulkerContents);
        // The new contents reach the item only after the state is set back into the meta and the
        // meta back into the item.
        meta.setBlockState(box);
        shulkerItem.setItemMeta(meta);

        Player target = Bukkit.getPlayer(context.targetUuid);

        // There are three cases. An online target gets the item straight into the recorded slot.
        // An offline target with a UUID has a stored snapshot patched asynchronously. With no
        // UUID, nothing is written.
        if (target != null && target.isOnline()) {
            if (context.isEnderChest) {
                target.getEnderChest().setItem(context.slot, shulkerItem);
            } else {
                target.getInventory().setItem(context.slot, shulkerItem);
            }
            MessageUtils.sendConfigMessage(player, "shulker.saved", "&aShulker box saved to {player}.", "player",
                    target.getName());
        } else if (context.targetUuid != null) {
            // The callback runs when the database future completes, after saveShulker has
            // returned, and all of its feedback is sent only in debug mode.
            plugin.getDatabaseManager().getPlayerSnapshots(context.targetUuid).thenAccept(snapshots -> {
                if (snapshots == null || snapshots.isEmpty()) {
                    if (plugin.getConfig().getBoolean("debug", false)) {
                        plugin.getLogger().warning("[OpenInv Debug] Offline Save: No snapshots found.");
                    }
                    return;
                }

                org.SELBEBEX.openInv.data.InventorySnapshot latest = null;

                for (org.SELBEBEX.openInv.data.InventorySnapshot s : snapshots) {
                    // Types ending in _EC are ender chest snapshots. The loop keeps the first
                    // snapshot in the returned list of the same kind as the edited slot. For
                    // example, an ender chest edit skips a leading PENDING entry and takes a later
                    // PENDING_EC one.
                    boolean snapshotIsEc = s.getSnapshotType() != null && s.getSnapshotType().endsWith("_EC");

                    if (context.isEnderChest == snapshotIsEc) {
                        latest = s;
                        break;
                    }
                }

                if (latest != null) {
                    ItemStack[] contents = latest.getInventory();
                    ItemStack[] armor = latest.getArmor();
                    ItemStack offhand = latest.getOffhand();

                    // Inventory slots 36-39 are the armour, boots first, and 40 the off-hand. Any
                    // other slot outside the snapshot array is rejected, and nothing is written.
                    boolean isEquipment = !context.isEnderChest && context.slot >= 36 && context.slot <= 40;
                    // With a 36-entry contents array, slot 12 goes to contents[12], slot 38 goes
                    // to armor[38 - 36] = armor[2], and slot 40 replaces the off-hand.
                    if (context.slot >= 0 && context.slot < contents.length || isEquipment) {
                        if (context.slot < contents.length) {
                            contents[context.slot] = shulkerItem;
                        } else if (context.slot < 40) {
                            armor[context.slot - 36] = shulkerItem;
                        } else {
                            offhand = shulkerItem;
                        }

                        // A new snapshot typed PENDING or PENDING_EC is saved rather than changing
                        // the matched one, and it copies that snapshot's player, name and world.
                        org.SELBEBEX.openInv.data.InventorySnapshot newSnapshot = new org.SELBEBEX.openInv.data.InventorySnapshot(
                                latest.getPlayerUuid(),
                                latest.getPlayerName(),
                                contents,
                                armor,
                                offhand,
                                context.isEnderChest ? "PENDING_EC" : "PENDING",
                                latest.getWorldName());

                        plugin.getDatabaseManager().saveInventorySnapshot(newSnapshot).thenRun(() -> {
                            if (plugin.getConfig().getBoolean("debug", false)) {
                                MessageUtils.sendConfigMessage(player, "shulker.saved-offline",
                                        "&aShulker box saved to offline data.");
                            }
                        });
                    } else {
                        if (plugin.getConfig().getBoolean("debug", false)) {
                            plugin.getLogger()
                                    .warning("[OpenInv Debug] Offline Save: Slot " + context.slot + " invalid.");
                        }
                    }
                } else {
                    if (plugin.getConfig().getBoolean("debug", false)) {
                        plugin.getLogger()
                                .warning("[OpenInv Debug] Offline Save: No matching snapshot found (EC="
                                        + context.isEnderChest + ")");
                    }
                }
            });
        } else {
            if (plugin.getConfig().getBoolean("debug", false)) {
                MessageUtils.sendConfigMessage(player, "shulker.saved-preview", "&aShulker box saved (Preview).");
            }
        }
    }

    /**
     * Returns the item unchanged when it is null or not a shulker box. It is also unchanged when a
     * given viewer is neither op nor holds openinv.shulker.preview. A null viewer always gets the
     * preview.
     */
    public ItemStack getPreviewItem(ItemStack item, Player viewer) {
        if (item == null || !isShulkerBox(item))
            return item;

        if (viewer != null && !viewer.isOp() && !viewer.hasPermission("openinv.shulker.preview")) {
            return item;
        }

        return createPlaceholderPreview(item);
    }

    public ItemStack getPreviewItem(ItemStack item) {
        return getPreviewItem(item, null);
    }

    private ItemStack createBundlePreview(ItemStack shulkerItem) {
        if (!(shulkerItem.getItemMeta() instanceof BlockStateMeta))
            return shulkerItem;

        BlockStateMeta meta = (BlockStateMeta) shulkerItem.getItemMeta();
        if (!(meta.getBlockState() instanceof ShulkerBox))
            return shulkerItem;

        ShulkerBox box = (ShulkerBox) meta.getBlockState();

        java.util.List<ItemStack> contents = new java.util.ArrayList<>();
        for (ItemStack item : box.getInventory().getContents()) {
            if (item != null && item.getType() != Material.AIR) {
                contents.add(item);
            }
        }

        contents.sort((a, b) -> {
            String nameA = (a.hasItemMeta() && a.getItemMeta().hasDisplayName()) ? a.getItemMeta().getDisplayName()
                    : a.getType().name();
            String nameB = (b.hasItemMeta() && b.getItemMeta().hasDisplayName()) ? b.getItemMeta().getDisplayName()
                    : b.getType().name();
            return nameA.compareTo(nameB);
        });

        ItemStack bundle = org.SELBEBEX.openInv.utils.BundleUtils.createBundle(contents);

        if (bundle == null)
            return shulkerItem;

        ItemMeta bundleMeta = bundle.getItemMeta();
        if (meta.hasDisplayName()) {
            bundleMeta.setDisplayName(meta.getDisplayName());
        } else {
            bundleMeta.setDisplayName(createName(shulkerItem.getType()));
        }
        if (meta.hasLore())
            bundleMeta.setLore(meta.getLore());

        PersistentDataContainer data = bundleMeta.getPersistentDataContainer();
        NamespacedKey key = new NamespacedKey(plugin, "original_shulker");

        try {
            java.io.ByteArrayOutputStream io = new java.io.ByteArrayOutputStream();
            org.bukkit.util.io.BukkitObjectOutputStream os = new org.bukkit.util.io.BukkitObjectOutputStream(io);
            os.writeObject(shulkerItem);
            os.flush();
            data.set(key, PersistentDataType.BYTE_ARRAY, io.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }

        bundle.setItemMeta(bundleMeta);
        return bundle;
    }

    /**
     * Produces a copy whose shown box is empty and whose lore is removed, with the full original
     * serialized into the copy's persistent data for restoreOriginal. If serialization fails the
     * untouched item is returned, so this method never returns an emptied box without its stored
     * original.
     */
    private ItemStack createPlaceholderPreview(ItemStack item) {
        if (!isShulkerBox(item))
            return item;

        ItemStack clone = item.clone();
        if (!(clone.getItemMeta() instanceof BlockStateMeta))
            return clone;

        BlockStateMeta meta = (BlockStateMeta) clone.getItemMeta();
        ShulkerBox box = (ShulkerBox) meta.getBlockState();

        PersistentDataContainer data = meta.getPersistentDataContainer();
        NamespacedKey key = new NamespacedKey(plugin, "original_shulker");
        try {
            java.io.ByteArrayOutputStream io = new java.io.ByteArrayOutputStream();
            org.bukkit.util.io.BukkitObjectOutputStream os = new org.bukkit.util.io.BukkitObjectOutputStream(io);
            os.writeObject(item);
            os.flush();
            data.set(key, PersistentDataType.BYTE_ARRAY, io.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            return item;
        }

        box.getInventory().clear();
        meta.setBlockState(box);

        meta.setLore(null);

        clone.setItemMeta(meta);
        return clone;
    }

    /**
     * Null stays null, and an item without meta or without original_shulker bytes is returned as
     * is. When the bytes are present the deserialized original is returned. If reading fails the
     * stack trace is printed and the given item is returned instead.
     */
    public ItemStack restoreOriginal(ItemStack item) {
        if (item == null)
            return null;
        if (!item.hasItemMeta())
            return item;

        PersistentDataContainer data = item.getItemMeta().getPersistentDataContainer();
        NamespacedKey key = new NamespacedKey(plugin, "original_shulker");

        if (data.has(key, PersistentDataType.BYTE_ARRAY)) {
            byte[] raw = data.get(key, PersistentDataType.BYTE_ARRAY);

            try {
                ByteArrayInputStream in = new ByteArrayInputStream(raw);
                org.bukkit.util.io.BukkitObjectInputStream is = new org.bukkit.util.io.BukkitObjectInputStream(in);
                // The bytes travel with the item, so only item classes and the plain Java types
                // they are made of may be read back.
                is.setObjectInputFilter(java.io.ObjectInputFilter.Config.createFilter(
                        "org.bukkit.**;com.google.common.collect.*;java.lang.*;java.util.*;!*"));
                return (ItemStack) is.readObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return item;
    }

    /**
     * Two nulls match, while one null does not. The GUI item is unwrapped before comparing, and
     * equals also checks the amount, unlike isSimilar.
     */
    public boolean matches(ItemStack playerItem, ItemStack guiItem) {
        if (playerItem == null && guiItem == null)
            return true;
        if (playerItem == null || guiItem == null)
            return false;

        ItemStack restoredGui = restoreOriginal(guiItem);

        return playerItem.equals(restoredGui);
    }

    /**
     * Turns an enum name into title case one word at a time, so LIGHT_BLUE_SHULKER_BOX becomes
     * Light Blue Shulker Box.
     */
    private String createName(Material mat) {
        String[] parts = mat.name().split("_");
        StringBuilder sb = new StringBuilder();
        for (String s : parts) {
            sb.append(s.charAt(0)).append(s.substring(1).toLowerCase()).append(" ");
        }
        return sb.toString().trim();
    }
}
