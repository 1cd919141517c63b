/*
 * Lets a player view and edit the saved main inventory of a player who is offline, or who is
 * online but in a different world. execute checks permission and arguments on the calling thread.
 * It then resolves the target and its exemptions on an async task and picks one stored snapshot.
 * Finally it returns to the main thread to build a 54-slot GUI laid out from config and registers
 * the edit session with the inventory manager. tabComplete suggests offline player names for the
 * name argument and loaded world names for the world argument.
 */
package org.SELBEBEX.openInv.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.query.QueryOptions;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.data.InventorySnapshot;
import org.SELBEBEX.openInv.utils.GuiClearButtons;
import org.SELBEBEX.openInv.utils.GuiPlaceholders;
import org.SELBEBEX.openInv.utils.MessageUtils;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class OfflineCheckCommand implements SubCommand {

  /**
   * Shared entry point for the scheduler, config, database manager and inventory manager used
   * throughout execute.
   */
  private final OpenInv plugin;

  public OfflineCheckCommand(OpenInv plugin) {
    this.plugin = plugin;
  }

  @Override
  public String getHelp() {
    // Falls back to the built-in help line when the messages config has no value for this key.
    return OpenInv.getInstance().getConfigUtils().getMessage("command.offlinecheck.help",
        "&e/openinv offlineinv <player> - Edit an offline player's inventory.");
  }

  @Override
  public boolean execute(Player player, String[] args) {
    // Holding either openinv.offlinecheck or openinv.admin is enough; the method returns after
    // sending the denial.
    if (!player.hasPermission("openinv.offlinecheck") && !player.hasPermission("openinv.admin")) {
      MessageUtils.sendMessage(player, MessageUtils.NO_PERMISSION);
      return true;
    }
    // The target name is read from args[1], so fewer than two entries means no name was given.
    if (args.length < 2) {
      MessageUtils.sendConfigMessage(player, "command.offlinecheck.usage", "&cUsage: /openinv offlineinv <player>");
      return true;
    }

    String targetName = args[1];
    // The optional third argument names a world; null means no world filter, which changes both
    // the online check and the snapshot choice below.
    final String worldName = args.length > 2 ? args[2] : null;

    // Name lookup and the blocking database join run off the main thread; every exit path inside
    // only sends a message and returns.
    plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
      OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
      UUID targetUuid = target.getUniqueId();

      boolean isOnline = target.isOnline();
      // The database name lookup is consulted only for an offline player with no local play
      // record; join blocks this async task until it completes, and a null result ends the
      // command.
      if (!isOnline && !target.hasPlayedBefore()) {
        UUID dbUuid = plugin.getDatabaseManager().getUUIDByName(targetName).join();
        if (dbUuid == null) {
          MessageUtils.sendConfigMessage(player, "player-never-played",
              "&cPlayer {player} has never played on this server.", "player", targetName);
          return;
        }
        targetUuid = dbUuid;
      }

      // An online target is refused when no world is given or the given world is the one they
      // stand in. Example: target in "world", argument "world_nether" passes on to the stored
      // snapshot.
      if (isOnline) {
        String currentWorld = target.getPlayer().getWorld().getName();
        if (worldName == null || worldName.equalsIgnoreCase(currentWorld)) {
          MessageUtils.sendConfigMessage(player, "error.online-warning", "&eWarning: Player is online in that world. Use /openinv check for live editing.");
          return;
        }
      }

      // The lambdas below need an effectively final copy, because targetUuid may be reassigned by
      // the database fallback.
      final UUID finalTargetUuid = targetUuid;

      // Load the target's saved snapshots
      plugin.getDatabaseManager().getPlayerSnapshots(finalTargetUuid).thenAccept(snapshots -> {
        // A null list and an empty list both stop here, before any exemption check.
        if (snapshots == null || snapshots.isEmpty()) {
          MessageUtils.sendConfigMessage(player, "error.no-snapshot", "&cNo saved inventory data found for {player}", "player", targetName);
          return;
        }

        // With LuckPerms, the target's permissions are loaded even when offline and checked
        // without context. openinv.exempt blocks viewing unless the viewer has openinv.override,
        // and checking yourself is never blocked. The modify-exemption result is stored for the
        // viewer. Anything thrown in this block is discarded, and the command carries on.
        if (Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) {
            try {
                LuckPerms api = LuckPermsProvider.get();
                User user = api.getUserManager().loadUser(finalTargetUuid).join();
                if (user != null) {
                    QueryOptions queryOptions = QueryOptions.nonContextual();
                    CachedPermissionData data = user.getCachedData().getPermissionData(queryOptions);
                    
                    boolean isExempt = data.checkPermission("openinv.exempt").asBoolean();
                    if (player.getUniqueId().equals(finalTargetUuid)) isExempt = false;
                    if (isExempt && !player.hasPermission("openinv.override")) {
                        MessageUtils.sendConfigMessage(player, "command.check.exempt", "&cYou cannot check this player's inventory!");
                        return;
                    }

                    boolean isModifyExempt = data.checkPermission("openinv.exempt.modify").asBoolean();
                    plugin.getInventoryManager().setOfflineTargetExempt(player, isModifyExempt);
                }
            } catch (Throwable ignored) {}
        }
        // An op target is always marked modify-exempt, replacing any LuckPerms result; this runs
        // whether or not LuckPerms is present.
        if (target.isOp()) {
            plugin.getInventoryManager().setOfflineTargetExempt(player, true);
        }


        // Find the first snapshot that matches the requirements
        InventorySnapshot foundLatest = null;
        // The first match in list order wins, so the order returned by getPlayerSnapshots decides
        // which snapshot opens. Types ending in _EC hold ender chest data and are skipped.
        for (InventorySnapshot snap : snapshots) {
          String type = snap.getSnapshotType();
          if (type == null) continue;
          // Never treat an Ender Chest-only snapshot as a standard inventory
          if (type.endsWith("_EC")) continue;

          // With a world, a WORLD_CHANGE snapshot from that world qualifies; without one,
          // WORLD_CHANGE is skipped. Example: [WORLD_CHANGE, then a regular snapshot] with no
          // world picks the second.
          if (worldName != null) {
            // Specific-world mode: accept regular snapshots belonging to that world
            // (WORLD_CHANGE included)
            if (worldName.equalsIgnoreCase(snap.getWorldName())) {
              foundLatest = snap;
              break;
            }
          } else {
            // No world specified: take any snapshot except WORLD_CHANGE
            if (!"WORLD_CHANGE".equals(type)) {
              foundLatest = snap;
              break;
            }
          }
        }

        if (foundLatest == null) {
          if (worldName != null) {
            MessageUtils.sendConfigMessage(player, "error.no-snapshot-world", "&cNo saved inventory data found for world '" + worldName + "'. Make sure the player visited that world.");
          } else {
            MessageUtils.sendConfigMessage(player, "error.no-snapshot-standard", "&cNo saved standard inventory data found.");
          }
          return;
        }

        final InventorySnapshot latest = foundLatest;

        // Sent from the database callback, before the GUI exists.
        MessageUtils.sendConfigMessage(player, "command.open.offline-check", "&aOpened offline inventory for {player} &7[world: &e" + latest.getWorldName() + "&7]&a. Close to save.", "player", targetName);

        // Building and opening the inventory is scheduled back onto the main server thread.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Reconstruct target GUI
            ItemStack[] contents = latest.getInventory();
            ItemStack[] armor = latest.getArmor();
            ItemStack offhand = latest.getOffhand();

            // The configured title has %player% replaced with the typed name, and the snapshot's
            // world is appended in brackets.
            String title = plugin.getConfig().getString("gui-settings.inventory.title", "§eEditing: §b%player%").replace("%player%", targetName) + " §7[" + latest.getWorldName() + "]";
            // 54 slots is six rows; every later placement is bounded by gui.getSize().
            Inventory gui = Bukkit.createInventory(null, 54, title);

            ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta fillerMeta = filler.getItemMeta();
            if (fillerMeta != null) {
              fillerMeta.setDisplayName(" ");
              filler.setItemMeta(fillerMeta);
            }

            // If the slots section is missing, no filler, items, armor or offhand are placed; only
            // the buttons below appear.
            ConfigurationSection slotConfig = plugin.getConfig().getConfigurationSection("gui-settings.inventory.slots");
            if (slotConfig != null) {
              // Filler goes in first, so any item placed later on the same slot replaces it.
              List<Integer> fillerSlots = slotConfig.getIntegerList("filler");
              for (int s : fillerSlots) {
                if (s >= 0 && s < gui.getSize()) {
                  gui.setItem(s, filler);
                }
              }

              List<Integer> mainSlots = slotConfig.getIntegerList("main");
              // contents[i] goes to mainSlots[i], capped by the smaller of contents length, slot
              // count and 36. Example: 41 items and 40 slots copy 36. Null entries leave the slot
              // as filler or empty.
              for (int i = 0; i < Math.min(contents.length, Math.min(mainSlots.size(), 36)); i++) {
                int s = mainSlots.get(i);
                if (s >= 0 && s < gui.getSize() && contents[i] != null) {
                  gui.setItem(s, contents[i]);
                }
              }

              List<Integer> armorSlots = slotConfig.getIntegerList("armor");
              // The armor array runs boots to helmet, so armor[3] (helmet) goes to the first
              // configured slot. Both arrays need at least four entries, otherwise no armor or
              // placeholders are placed.
              if (armor.length >= 4 && armorSlots.size() >= 4) {
                gui.setItem(armorSlots.get(0), armor[3] != null ? armor[3] : GuiPlaceholders.createEquipmentPlaceholder(plugin, "§7Empty Helmet Slot"));
                gui.setItem(armorSlots.get(1), armor[2] != null ? armor[2] : GuiPlaceholders.createEquipmentPlaceholder(plugin, "§7Empty Chestplate Slot"));
                gui.setItem(armorSlots.get(2), armor[1] != null ? armor[1] : GuiPlaceholders.createEquipmentPlaceholder(plugin, "§7Empty Leggings Slot"));
                gui.setItem(armorSlots.get(3), armor[0] != null ? armor[0] : GuiPlaceholders.createEquipmentPlaceholder(plugin, "§7Empty Boots Slot"));
              }

              // The offhand slot defaults to 49; an AIR item is shown as the empty placeholder.
              int offhandSlot = slotConfig.getInt("offhand", 49);
              if (offhandSlot >= 0 && offhandSlot < gui.getSize()) {
                if (offhand != null && offhand.getType() != Material.AIR) {
                  gui.setItem(offhandSlot, offhand);
                } else {
                  gui.setItem(offhandSlot, GuiPlaceholders.createEquipmentPlaceholder(plugin, "§7Empty Offhand Slot"));
                }
              }
            }

            ConfigurationSection buttonConfig = plugin.getConfig().getConfigurationSection("gui-settings.inventory.buttons");
            // Button slots default to 51, 52 and 53 when the section or key is absent; placed
            // last, they overwrite anything in those slots.
            int ecSlot = buttonConfig != null ? buttonConfig.getInt("enderchest", 51) : 51;
            int clearSlot = buttonConfig != null ? buttonConfig.getInt("clear", 52) : 52;
            int closeSlot = buttonConfig != null ? buttonConfig.getInt("close", 53) : 53;

            // Open Ender Chest button
            ItemStack ecBtn = new ItemStack(Material.ENDER_CHEST);
            ItemMeta ecMeta = ecBtn.getItemMeta();
            if (ecMeta != null) { ecMeta.setDisplayName("§dOpen Ender Chest"); ecBtn.setItemMeta(ecMeta); }
            if (ecSlot >= 0 && ecSlot < gui.getSize()) gui.setItem(ecSlot, ecBtn);

            // Clear Inventory button
            if (clearSlot >= 0 && clearSlot < gui.getSize()) gui.setItem(clearSlot, GuiClearButtons.createClearButton(plugin, GuiClearButtons.Kind.INVENTORY));

            // Close button
            ItemStack closeBtn = new ItemStack(Material.BARRIER);
            ItemMeta closeMeta = closeBtn.getItemMeta();
            if (closeMeta != null) { closeMeta.setDisplayName("§4Close Inventory"); closeBtn.setItemMeta(closeMeta); }
            if (closeSlot >= 0 && closeSlot < gui.getSize()) gui.setItem(closeSlot, closeBtn);

            // The session is registered with the target UUID, typed name and the chosen snapshot's
            // world only after the GUI opens.
            player.openInventory(gui);

            // In debug mode a second open message is sent from the main thread.
            if (plugin.getConfig().getBoolean("debug", false)) {
              MessageUtils.sendConfigMessage(player, "command.open.offline-check", "&aOpened offline inventory for {player}. Close to save.", "player", targetName);
            }
            plugin.getInventoryManager().setEditingOffline(player, finalTargetUuid, targetName, latest.getWorldName());
        });
      });
    });

    // Returns at once; all results reach the player later from the scheduled tasks.
    return true;
  }

  @Override
  public List<String> tabComplete(CommandSender sender, String[] args) {
    List<String> completions = new ArrayList<>();
    // Matching is a case-insensitive prefix test. Offline players with a null name are skipped,
    // and any other argument count yields an empty list.
    if (args.length == 2) {
      String input = args[1].toLowerCase();
      for (OfflinePlayer p : Bukkit.getOfflinePlayers()) {
        if (p.getName() != null && !p.isOnline() && p.getName().toLowerCase().startsWith(input)) {
          completions.add(p.getName());
        }
      }
    } else if (args.length == 3) {
      String input = args[2].toLowerCase();
      for (World world : Bukkit.getWorlds()) {
        if (world.getName().toLowerCase().startsWith(input)) {
          completions.add(world.getName());
        }
      }
    }
    return completions;
  }
}
