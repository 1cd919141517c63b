/*
 * Prints an information panel in chat using BungeeCord text components with hex colours. The panel
 * runs top to bottom: a struck-through border, the title, the version with an update note, the
 * authors, an optional description, a clickable Modrinth link, and the same border again. Version,
 * authors and description come from the plugin's description file, and update status comes from
 * the plugin itself. The command ignores its arguments and offers no tab completions.
 */
package org.SELBEBEX.openInv.commands;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.SELBEBEX.openInv.OpenInv;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command to display plugin information
 */
public class InfoCommand implements SubCommand {
    private final OpenInv plugin;

    public InfoCommand(OpenInv plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean execute(Player player, String[] args) {
        // Colours are kept as hex strings and converted with ChatColor.of at each use. borderHex
        // is used for the rule lines, titleHex for labels, textHex for the description and
        // highlightHex for values.
        String borderHex = "#FCE491";
        String titleHex = "#FCC549";
        String textHex = "#D9D9D9";
        String highlightHex = "#55FF55";

        // Top border
        TextComponent border = new TextComponent("                                                            ");
        // The text is only spaces; with strikethrough on, they render as a horizontal rule, and
        // this same component object is sent again as the bottom border.
        border.setColor(ChatColor.of(borderHex));
        border.setStrikethrough(true);
        player.spigot().sendMessage(border);

        // Title
        TextComponent title = new TextComponent("  OpenInv Information");
        title.setColor(ChatColor.of(titleHex));
        title.setBold(true);
        player.spigot().sendMessage(title);

        // Sending a single space through plain sendMessage produces a blank-looking spacer line
        // between sections.
        player.sendMessage(" ");

        // Version
        TextComponent versionLbl = new TextComponent("  • Version: ");
        versionLbl.setColor(ChatColor.of(titleHex));

        TextComponent versionVal = new TextComponent(plugin.getDescription().getVersion());
        versionVal.setColor(ChatColor.of(highlightHex));

        // The version value gets a grey suffix as a child component, showing either the newer
        // version the plugin reports or the word Latest. The child sets its own colour, so it does
        // not take the green of its parent.
        if (plugin.isUpdateAvailable()) {
            TextComponent updateNotice = new TextComponent(" (New version: " + plugin.getLatestVersion() + ")");
            updateNotice.setColor(ChatColor.of("#AAAAAA"));
            versionVal.addExtra(updateNotice);
        } else {
            TextComponent latestNotice = new TextComponent(" (Latest)");
            latestNotice.setColor(ChatColor.of("#AAAAAA"));
            versionVal.addExtra(latestNotice);
        }
        // Nesting the value under the label sends both as a single chat line with separate
        // colours.
        versionLbl.addExtra(versionVal);
        player.spigot().sendMessage(versionLbl);

        // Author
        List<String> authors = plugin.getDescription().getAuthors();
        // Authors are joined with a comma and space, so two authors print as A, B; a null or empty
        // list falls back to a fixed default name.
        String authorStr = (authors != null && !authors.isEmpty()) ? String.join(", ", authors) : "ExampleDev";

        TextComponent authorLbl = new TextComponent("  • Author: ");
        authorLbl.setColor(ChatColor.of(titleHex));

        TextComponent authorVal = new TextComponent(authorStr);
        authorVal.setColor(ChatColor.of(highlightHex));

        authorLbl.addExtra(authorVal);
        player.spigot().sendMessage(authorLbl);

        // Description (if existing)
        String desc = plugin.getDescription().getDescription();
        // The whole description line is skipped when the description file provides none.
        if (desc != null) {
            TextComponent descLbl = new TextComponent("  • Description: ");
            descLbl.setColor(ChatColor.of(titleHex));
            TextComponent descVal = new TextComponent(desc);
            descVal.setColor(ChatColor.of(textHex));
            descLbl.addExtra(descVal);
            player.spigot().sendMessage(descLbl);
        }

        player.sendMessage(" ");

        // Modrinth
        TextComponent modrinthLbl = new TextComponent("  • Modrinth: ");
        modrinthLbl.setColor(ChatColor.of(titleHex));

        TextComponent modrinthVal = new TextComponent("[Click to Open]");
        modrinthVal.setColor(ChatColor.of("#FFaa00"));
        modrinthVal.setBold(true);
        modrinthVal.setClickEvent(
                new ClickEvent(ClickEvent.Action.OPEN_URL,
                        "https://modrinth.com/user/ExampleDev"));
        // Throwable rather than Exception is caught. That way a missing content-based HoverEvent
        // constructor, which surfaces as a linkage error, also falls through to the older
        // component-array constructor. The hover text uses a legacy section-sign code for grey.
        try {
            // Content-based hover API
            modrinthVal.setHoverEvent(new HoverEvent(
                    HoverEvent.Action.SHOW_TEXT,
                    new Content[] {
                            new Text(new BaseComponent[] {
                                    new TextComponent("§7Click to visit our Modrinth page!")
                            })
                    }));
        } catch (Throwable t) {
            // Fallback to the component-array hover API
            modrinthVal.setHoverEvent(new HoverEvent(
                    HoverEvent.Action.SHOW_TEXT,
                    new BaseComponent[] {
                            new TextComponent("§7Click to visit our Modrinth page!")
                    }));
        }

        modrinthLbl.addExtra(modrinthVal);
        player.spigot().sendMessage(modrinthLbl);

        player.sendMessage(" ");

        // Bottom border
        player.spigot().sendMessage(border);

        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // A fresh empty list is returned each time, so nothing is suggested for any argument.
        return new ArrayList<>();
    }

    @Override
    public String getHelp() {
        return "&e/openinv info &7- Displays plugin information";
    }
}
