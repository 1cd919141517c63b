// Stand-in for the server: the line console that plays the players (grammar in shared/console.md).
// Every line runs on the main thread; "wait" and "stop" are handled by StandInServer.run.
package standin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

final class Console {
    private final StandInServer server;

    Console(StandInServer server) {
        this.server = server;
    }

    /** Thrown for a line that cannot be carried out; its message is printed. */
    private static final class BadLine extends RuntimeException {
        BadLine(String message) {
            super(message);
        }
    }

    void execute(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        try {
            String[] w = line.split("\\s+");
            if (w[0].endsWith(":") && w[0].length() > 1) {
                chat(online(w[0].substring(0, w[0].length() - 1)), afterColon(raw));
                return;
            }
            if (line.startsWith("/")) {
                // Console commands go straight to dispatch, whereas a server first fires
                // ServerCommandEvent.
                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), line.substring(1));
                return;
            }
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "join" -> join(arg(w, 1), w.length > 2 && w[2].equalsIgnoreCase("op"));
                case "quit" -> quit(online(arg(w, 1)));
                case "op", "deop" -> server.known(arg(w, 1), true).setOp(w[0].equalsIgnoreCase("op"));
                case "perm" -> server.known(arg(w, 1), true).setPermission(arg(w, 2), Boolean.parseBoolean(arg(w, 3)));
                case "world" -> server.worldNamed(arg(w, 1), true);
                case "tp" -> teleport(online(arg(w, 1)), world(arg(w, 2)));
                case "tab" -> tab(online(arg(w, 1).replaceAll(":$", "")), afterColon(raw));
                case "give" -> known(arg(w, 1)).getInventory().setItem(slot(w, 2, 41), item(w, 3));
                case "ec" -> known(arg(w, 1)).getEnderChest().setItem(slot(w, 2, 27), item(w, 3));
                case "vault" -> vault(w);
                case "backpack" -> backpack(w);
                case "cursor" -> online(arg(w, 1)).setItemOnCursor(item(w, 2));
                case "show" -> show(known(arg(w, 1)), arg(w, 2).toLowerCase(Locale.ROOT));
                case "click" -> click(online(arg(w, 1)), number(arg(w, 2)), w.length > 3 ? w[3] : "left");
                case "drag" -> drag(online(arg(w, 1)), w);
                case "close" -> online(arg(w, 1)).closeInventory();
                case "die" -> die(online(arg(w, 1)));
                case "dropitem" -> dropItem(online(arg(w, 1)));
                case "pickup" -> pickup(online(arg(w, 1)));
                case "break" -> {
                    Player p = online(arg(w, 1));
                    report("break", p, call(new BlockBreakEvent(p)));
                }
                case "place" -> place(online(arg(w, 1)), slot(w, 2, 41));
                default -> throw new BadLine("unknown line: " + line);
            }
        } catch (BadLine e) {
            StandInServer.print(e.getMessage());
        }
    }

    // ---- players ---------------------------------------------------------------------------

    private void join(String name, boolean op) {
        Player p = server.known(name, true);
        if (p.isOnline()) throw new BadLine(p.getName() + " is already online");
        if (op) p.setOp(true);
        p.setWorld(server.worldNamed("world", true));
        p.setOnline(true);
        PlayerJoinEvent event = call(new PlayerJoinEvent(p, ChatColor.YELLOW + p.getName() + " joined the game"));
        p.setPlayedBefore(true);
        if (event.getJoinMessage() != null) StandInServer.print(ChatColor.stripColor(event.getJoinMessage()));
    }

    private void quit(Player p) {
        p.closeInventory();
        PlayerQuitEvent event = call(new PlayerQuitEvent(p, ChatColor.YELLOW + p.getName() + " left the game"));
        p.setOnline(false);
        if (event.getQuitMessage() != null) StandInServer.print(ChatColor.stripColor(event.getQuitMessage()));
    }

    private void teleport(Player p, World to) {
        World from = p.getWorld();
        PlayerTeleportEvent event = call(new PlayerTeleportEvent(p, p.getLocation(), to.getSpawnLocation(),
                PlayerTeleportEvent.TeleportCause.COMMAND));
        if (event.isCancelled()) {
            StandInServer.print("tp " + p.getName() + ": cancelled");
            return;
        }
        World target = event.getTo() != null && event.getTo().getWorld() != null ? event.getTo().getWorld() : to;
        p.setWorld(target);
        if (target != from) call(new PlayerChangedWorldEvent(p, from));
    }

    private void chat(Player p, String text) {
        if (text.startsWith("/")) {
            PlayerCommandPreprocessEvent event = call(new PlayerCommandPreprocessEvent(p, text));
            if (!event.isCancelled()) {
                String message = event.getMessage();
                Bukkit.getServer().dispatchCommand(p, message.startsWith("/") ? message.substring(1) : message);
            }
        } else {
            // Plain chat is only printed here; a server would fire a chat event first, so chat
            // listeners never see it in this stub.
            StandInServer.print("<" + p.getName() + "> " + text);
        }
    }

    private void tab(Player p, String text) {
        if (!text.startsWith("/")) throw new BadLine("tab needs a command starting with /");
        String commandLine = text.substring(1);
        int space = commandLine.indexOf(' ');
        List<String> completions = new ArrayList<>();
        if (space < 0) {
            String partial = commandLine.toLowerCase(Locale.ROOT);
            for (String label : server.commandMap().keySet()) {
                if (!label.contains(":") && label.startsWith(partial)) completions.add("/" + label);
            }
        } else {
            String label = commandLine.substring(0, space).toLowerCase(Locale.ROOT);
            PluginCommand command = server.commandMap().get(label);
            if (command != null) {
                List<String> result = command.tabComplete(p, label, commandLine.substring(space + 1).split(" ", -1));
                if (result != null) completions.addAll(result);
            }
        }
        StandInServer.print("[tab " + p.getName() + "] " + (completions.isEmpty() ? "(none)" : String.join(", ", completions)));
    }

    private void die(Player p) {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack i : p.getInventory().getContents()) if (i != null) drops.add(i.clone());
        PlayerDeathEvent event = call(new PlayerDeathEvent(p, drops, 0, p.getName() + " died"));
        if (event.getDeathMessage() != null) StandInServer.print(ChatColor.stripColor(event.getDeathMessage()));
        // The player's health and position are untouched and no respawn follows, unlike a server
        // death.
        if (!event.getKeepInventory()) {
            p.getInventory().clear();
            for (ItemStack drop : event.getDrops()) {
                if (drop != null && !drop.getType().isAir()) p.getWorld().dropItemNaturally(p.getLocation(), drop);
            }
        }
    }

    private void dropItem(Player p) {
        ItemStack hand = p.getInventory().getItem(0);
        // Slot 0 stands for the held item; with it empty this stub still drops one stone, and slot
        // 0 keeps its items even when the drop is allowed, unlike a server, which removes what is
        // dropped.
        ItemStack dropped = hand != null ? hand.clone() : new ItemStack(Material.STONE);
        dropped.setAmount(1);
        report("dropitem", p, call(new PlayerDropItemEvent(p, new Item(p.getLocation(), dropped))));
    }

    private void pickup(Player p) {
        // The picked-up item is always one stone and nothing enters the inventory even when
        // allowed, unlike a server.
        report("pickup", p, call(new EntityPickupItemEvent(p, new Item(p.getLocation(), new ItemStack(Material.STONE)), 0)));
    }

    private void place(Player p, int slot) {
        ItemStack item = p.getInventory().getItem(slot);
        if (item == null) throw new BadLine("place " + p.getName() + ": slot " + slot + " is empty");
        BlockPlaceEvent event = call(new BlockPlaceEvent(p, item));
        report("place", p, event);
        if (!event.isCancelled()) {
            ItemStack now = p.getInventory().getItem(slot);
            if (now != null) {
                // A server also puts the block in the world; here only the slot count drops by
                // one, and a cancelled place leaves the slot as it was.
                if (now.getAmount() > 1) now.setAmount(now.getAmount() - 1);
                else p.getInventory().setItem(slot, null);
            }
        }
    }

    private void report(String what, Player p, org.bukkit.event.Cancellable event) {
        StandInServer.print(what + " " + p.getName() + ": " + (event.isCancelled() ? "cancelled" : "allowed"));
    }

    // ---- views -----------------------------------------------------------------------------

    private void click(Player p, int raw, String type) {
        InventoryView view = p.getOpenInventory();
        if (raw != InventoryView.OUTSIDE && (raw < 0 || raw >= view.countSlots())) {
            throw new BadLine("click " + p.getName() + ": no raw slot " + raw + " in the open view");
        }
        ClickType click;
        try {
            click = ClickType.valueOf(type.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new BadLine("click type must be left, right, shift_left or shift_right: " + type);
        }
        InventoryType.SlotType slotType = view.getSlotType(raw);
        ItemStack current = view.getItem(raw);
        boolean cursorEmpty = p.getItemOnCursor().getType().isAir();
        InventoryAction action;
        // Putting a cursor onto a matching stack is classed as SWAP_WITH_CURSOR here, where a
        // server would merge with PLACE_ALL or PLACE_SOME.
        if (slotType == InventoryType.SlotType.OUTSIDE) action = InventoryAction.NOTHING;
        else if (click.isShiftClick()) action = current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        else if (current == null) action = cursorEmpty ? InventoryAction.NOTHING : click.isRightClick() ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
        else if (cursorEmpty) action = click.isRightClick() ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        else action = InventoryAction.SWAP_WITH_CURSOR;
        InventoryClickEvent event = call(new InventoryClickEvent(view, slotType, raw, click, action));
        // Every allowed click swaps slot and cursor whole, whatever the action: unlike a server,
        // PICKUP_HALF takes all, PLACE_ONE places the full cursor, and a shift-click puts the item
        // on the cursor instead of moving it across.
        if (!event.isCancelled() && slotType != InventoryType.SlotType.OUTSIDE) {
            ItemStack inSlot = view.getItem(raw);
            ItemStack onCursor = p.getItemOnCursor();
            view.setItem(raw, onCursor);
            p.setItemOnCursor(inSlot);
        }
    }

    private void drag(Player p, String[] w) {
        InventoryView view = p.getOpenInventory();
        ItemStack cursor = p.getItemOnCursor();
        if (cursor.getType().isAir()) throw new BadLine("drag " + p.getName() + ": the cursor is empty");
        List<Integer> slots = new ArrayList<>();
        for (int i = 2; i < w.length; i++) {
            int raw = number(w[i]);
            if (raw < 0 || raw >= view.countSlots()) throw new BadLine("drag " + p.getName() + ": no raw slot " + raw + " in the open view");
            ItemStack there = view.getItem(raw);
            if ((there == null || there.isSimilar(cursor)) && !slots.contains(raw)) slots.add(raw);
        }
        if (slots.isEmpty()) throw new BadLine("drag " + p.getName() + ": no slot to drag over");
        // Amounts are split with no cap at the material's maximum stack size, unlike a server; for
        // example 64 over 2 slots already holding 40 gives 72 in each.
        int each = Math.max(1, cursor.getAmount() / slots.size());
        Map<Integer, ItemStack> added = new LinkedHashMap<>();
        int left = cursor.getAmount();
        for (int raw : slots) {
            if (left < each) break;
            ItemStack there = view.getItem(raw);
            ItemStack put = cursor.clone();
            put.setAmount((there == null ? 0 : there.getAmount()) + each);
            added.put(raw, put);
            left -= each;
        }
        ItemStack newCursor = null;
        if (left > 0) {
            newCursor = cursor.clone();
            newCursor.setAmount(left);
        }
        InventoryDragEvent event = call(new InventoryDragEvent(view, newCursor, cursor.clone(), false, added));
        if (!event.isCancelled()) {
            for (Map.Entry<Integer, ItemStack> e : added.entrySet()) view.setItem(e.getKey(), e.getValue());
            p.setItemOnCursor(event.getCursor());
        }
    }

    private void show(Player p, String what) {
        switch (what) {
            case "inv" -> list(p.getInventory());
            case "ec" -> list(p.getEnderChest());
            case "view" -> {
                if (!p.hasOpenView()) {
                    StandInServer.print(p.getName() + " has no open view");
                    return;
                }
                InventoryView view = p.getOpenInventory();
                StandInServer.print(ChatColor.stripColor(view.getTitle()));
                list(view.getTopInventory());
            }
            case "cursor" -> {
                ItemStack c = p.getItemOnCursor();
                StandInServer.print("cursor: " + (c.getType().isAir() ? "empty" : describe(c)));
            }
            default -> throw new BadLine("show needs inv, ec, view or cursor");
        }
    }

    private static void list(Inventory inv) {
        boolean any = false;
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item != null) {
                StandInServer.print(i + ": " + describe(item));
                any = true;
            }
        }
        if (!any) StandInServer.print("(empty)");
    }

    /** "<MATERIAL> x<amount> '<name>' [lore]", name and lore only when present, colours removed. */
    static String describe(ItemStack item) {
        StringBuilder sb = new StringBuilder(item.getType() + " x" + item.getAmount());
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) sb.append(" '").append(ChatColor.stripColor(meta.getDisplayName())).append("'");
            if (meta.hasLore()) {
                List<String> lore = new ArrayList<>();
                for (String l : meta.getLore()) lore.add(ChatColor.stripColor(l));
                sb.append(" ").append(lore);
            }
        }
        return sb.toString();
    }

    // ---- stand-in plug-ins -------------------------------------------------------------------

    private void vault(String[] w) {
        JavaPlugin plugin = standIn("PriVault");
        UUID owner = uuidOf(arg(w, 1));
        int number = number(arg(w, 2));
        try {
            Object manager = plugin.getClass().getMethod("getVaultManager").invoke(plugin);
            Method getVault = manager.getClass().getMethod("getVault", UUID.class, int.class);
            Inventory vault = (Inventory) getVault.invoke(manager, owner, number);
            vault.setItem(slot(w, 3, vault.getSize()), item(w, 4));
            manager.getClass().getMethod("saveVault", UUID.class, int.class).invoke(manager, owner, number);
        } catch (ReflectiveOperationException e) {
            throw new BadLine("vault: the PriVault stand-in failed: " + (e.getCause() != null ? e.getCause() : e));
        }
    }

    private void backpack(String[] w) {
        JavaPlugin plugin = standIn("SmartBackpackX");
        UUID owner = uuidOf(arg(w, 1));
        int size = number(arg(w, 2));
        String name = w.length > 3 ? String.join(" ", java.util.Arrays.copyOfRange(w, 3, w.length)) : null;
        try {
            plugin.getClass().getMethod("addBackpack", UUID.class, int.class, String.class).invoke(plugin, owner, size, name);
        } catch (ReflectiveOperationException e) {
            throw new BadLine("backpack: the SmartBackpackX stand-in failed: " + (e.getCause() != null ? e.getCause() : e));
        }
    }

    private JavaPlugin standIn(String name) {
        JavaPlugin plugin = server.plugin(name);
        if (plugin == null) throw new BadLine("the " + name + " stand-in is not present (start with --with " + name + ")");
        return plugin;
    }

    private UUID uuidOf(String name) {
        Player p = server.known(name, false);
        return p != null ? p.getUniqueId() : new Player(name).getUniqueId();
    }

    // ---- parsing ---------------------------------------------------------------------------

    private Player known(String name) {
        Player p = server.known(name, false);
        if (p == null) throw new BadLine("unknown player: " + name);
        return p;
    }

    private Player online(String name) {
        Player p = known(name);
        if (!p.isOnline()) throw new BadLine(p.getName() + " is not online");
        return p;
    }

    private World world(String name) {
        World w = server.worldNamed(name, false);
        if (w == null) throw new BadLine("unknown world: " + name + " (create it with: world " + name + ")");
        return w;
    }

    private static String arg(String[] w, int i) {
        if (i >= w.length) throw new BadLine("missing argument " + i + " in: " + String.join(" ", w));
        return w[i];
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new BadLine("not a number: " + s);
        }
    }

    private static int slot(String[] w, int i, int size) {
        int slot = number(arg(w, i));
        if (slot < 0 || slot >= size) throw new BadLine("slot out of range (0-" + (size - 1) + "): " + slot);
        return slot;
    }

    /** "<MATERIAL> [amount]" from w[i]; amount 0 gives null (empties the slot). */
    private static ItemStack item(String[] w, int i) {
        Material m = Material.getMaterial(arg(w, i));
        if (m == null) throw new BadLine("unknown material: " + w[i]);
        int amount = w.length > i + 1 ? number(w[i + 1]) : 1;
        return amount <= 0 || m.isAir() ? null : new ItemStack(m, amount);
    }

    /** The text after the first ": " of the raw line (trailing spaces kept). */
    private static String afterColon(String raw) {
        int colon = raw.indexOf(':');
        String text = raw.substring(colon + 1).replaceAll("[\r\n]+$", "");
        return text.startsWith(" ") ? text.substring(1) : text;
    }

    private static <E extends Event> E call(E event) {
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }
}
