/*
 * Lets a player view and edit the saved ender chest of a player who is offline, or online in a
 * different world. It follows the same path as the inventory command: a permission check, an async
 * target lookup and exemption check, a snapshot choice, then a main-thread GUI build and session
 * registration. It differs in three ways. It only accepts snapshot types ending in _EC. It builds
 * a 36-slot GUI with up to 27 items and a close button. When LuckPerms is absent, an op target
 * cannot be opened without openinv.override.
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

public class OfflineEnderCheckCommand implements SubCommand {

  /**
   * Gives access to the scheduler, config, database manager and inventory manager.
   */
  private final OpenInv plugin;

  public OfflineEnderCheckCommand(OpenInv plugin) {
    this.plugin = plugin;
  }

  @Override
  public String getHelp() {
    return OpenInv.getInstance().getConfigUtils().getMessage("command.offlineecheck.help",
        "&e/openinv offlineec <player> - Edit an offline player's ender chest.");
  }

  @Override
  public boolean execute(Player player, String[] args) {
    // Holding either openinv.offlineecheck or openinv.admin is enough.
    if (!player.hasPermission("openinv.offlineecheck") && !player.hasPermission("openinv.admin")) {
      MessageUtils.sendMessage(player, MessageUtils.NO_PERMISSION);
      return true;
    }
    // The target name is read from args[1], so fewer than two entries means no name was given.
    if (args.length < 2) {
      MessageUtils.sendConfigMessage(player, "command.offlineecheck.usage", "&cUsage: /openinv offlineec <player>");
      return true;
    }

    String targetName = args[1];
    // The optional world name from args[2]; null selects the first non-WORLD_CHANGE_EC ender chest
    // snapshot below.
    final String worldName = args.length > 2 ? args[2] : null;

    // Name resolution and the blocking database join run on an async task.
    plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
      OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
      UUID targetUuid = target.getUniqueId();

      boolean isOnline = target.isOnline();
      // Only an offline player with no local play record falls back to the database name lookup; a
      // null result ends the command.
      if (!isOnline && !target.hasPlayedBefore()) {
        UUID dbUuid = plugin.getDatabaseManager().getUUIDByName(targetName).join();
        if (dbUuid == null) {
          MessageUtils.sendConfigMessage(player, "player-never-played",
              "&cPlayer {player} has never played on this server.", "player", targetName);
          return;
        }
        targetUuid = dbUuid;
      }
      final UUID finalTargetUuid = targetUuid;

      // An online target is refused when no world is given or the given world is their current
      // one; another world falls through to stored data.
      if (isOnline) {
        String currentWorld = target.getPlayer().getWorld().getName();
        if (worldName == null || worldName.equalsIgnoreCase(currentWorld)) {
          MessageUtils.sendConfigMessage(player, "error.offline-online-player", "&cCannot use offlinecheck on an online player in their current world. Use /invec instead.");
          return;
        }
      }

      // Load the target's saved snapshots
      plugin.getDatabaseManager().getPlayerSnapshots(finalTargetUuid).thenAccept(snapshots -> {
         // Declared before the exemption checks, which may return early without ever searching.
         InventorySnapshot foundEc = null;
         
          // With LuckPerms, openinv.exempt blocks viewing unless the viewer has openinv.override,
          // and self-checks are never blocked. The openinv.exempt.modify result is stored for the
          // viewer. Any Exception here is discarded, and the command carries on.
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
            } catch (Exception ignored) {}
         } else if (target.isOp() && !player.hasPermission("openinv.override")) {
              MessageUtils.sendConfigMessage(player, "command.check.exempt", "&cYou cannot check this player's inventory!");
              return;
         }
         // An op target is always marked modify-exempt, replacing any LuckPerms result.
         if (target.isOp()) {
             plugin.getInventoryManager().setOfflineTargetExempt(player, true);
         }

         // Unlike the inventory command, a null snapshot list is tolerated here and leads to the
         // not-found message below.
         if (snapshots != null) {
           for (InventorySnapshot snap : snapshots) {
             String type = snap.getSnapshotType();
             // Only types ending in _EC are ender chest data. With a world, any of them from that
             // world qualifies, including WORLD_CHANGE_EC; the first match in list order wins.
             if (type == null || !type.endsWith("_EC")) continue;

             if (worldName != null) {
               // Specific world: take the first EC snapshot for that world
               if (worldName.equalsIgnoreCase(snap.getWorldName())) {
                 foundEc = snap;
                 break;
               }
             } else {
               // No world: take the first EC snapshot except WORLD_CHANGE_EC
               if (!"WORLD_CHANGE_EC".equals(type)) {
                 foundEc = snap;
                 break;
               }
             }
           }
         }

         // Which message is sent depends on whether a world filter was given.
         if (foundEc == null) {
           if (worldName != null) {
             MessageUtils.sendConfigMessage(player, "error.no-snapshot-world", "&cNo saved Ender Chest data found for world: " + worldName);
           } else {
             MessageUtils.sendConfigMessage(player, "error.no-snapshot-standard", "&cNo saved Ender Chest data found for this player.");
           }
           return;
         }

         final InventorySnapshot ecSnapshot = foundEc;
         // foundEc is non-null past the check above, so this is always the snapshot's world.
         final String finalWorldName = ecSnapshot != null ? ecSnapshot.getWorldName() : worldName;

         MessageUtils.sendConfigMessage(player, "command.open.offline-ender-check", "&aOpened offline ender chest for {player} &7[world: &e" + (ecSnapshot != null ? ecSnapshot.getWorldName() : "unknown") + "&7]&a. Close to save.", "player", targetName);

        // The GUI is built and opened on the main server thread.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            String title = plugin.getConfig().getString("gui-settings.enderchest.title", "§5Ender Chest: §b%player%").replace("%player%", targetName) + " §7[" + (ecSnapshot != null ? ecSnapshot.getWorldName() : "unknown") + "]";
            // 36 slots is four rows; every placement is bounded by gui.getSize().
            Inventory gui = Bukkit.createInventory(null, 36, title);

            // Filler and items are placed only when the slots section exists; otherwise only the
            // close button appears.
            ConfigurationSection slotConfig = plugin.getConfig().getConfigurationSection("gui-settings.enderchest.slots");
            if (slotConfig != null) {
              ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
              ItemMeta fillerMeta = filler.getItemMeta();
              if (fillerMeta != null) {
                fillerMeta.setDisplayName(" ");
                filler.setItemMeta(fillerMeta);
              }
              List<Integer> fillerSlots = slotConfig.getIntegerList("filler");
              for (int s : fillerSlots) {
                if (s >= 0 && s < gui.getSize()) {
                  gui.setItem(s, filler);
                }
              }

              List<Integer> mainSlots = slotConfig.getIntegerList("main");
              
              if (ecSnapshot != null) {
                ItemStack[] contents = ecSnapshot.getInventory();
                // contents[i] goes to mainSlots[i], capped by the smallest of contents length,
                // slot count and 27. Example: 30 items and 28 slots copy 27.
                for (int i = 0; i < Math.min(contents.length, Math.min(mainSlots.size(), 27)); i++) {
                  int s = mainSlots.get(i);
                  if (s >= 0 && s < gui.getSize() && contents[i] != null) {
                    gui.setItem(s, contents[i]);
                  }
                }
              }
            }

            ItemStack closeBtn = new ItemStack(Material.BARRIER);
            ItemMeta closeMeta = closeBtn.getItemMeta();
            if (closeMeta != null) { closeMeta.setDisplayName("§4Close Inventory"); closeBtn.setItemMeta(closeMeta); }
            // The close slot defaults to 31, read by its full config path.
            int closeSlot = plugin.getConfig().getInt("gui-settings.enderchest.buttons.close", 31);
            if (closeSlot >= 0 && closeSlot < gui.getSize()) gui.setItem(closeSlot, closeBtn);

            player.openInventory(gui);

            // Records the viewer's session with the target UUID, typed name and the snapshot's
            // world, after the GUI is open.
            plugin.getInventoryManager().setEditingOffline(player, finalTargetUuid, targetName, finalWorldName);
        });
      });
    });

    return true;
  }

  @Override
  public List<String> tabComplete(CommandSender sender, String[] args) {
    List<String> completions = new ArrayList<>();
    // Case-insensitive prefix matching: offline player names for the name argument, loaded worlds
    // for the world argument, and an empty list otherwise.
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
