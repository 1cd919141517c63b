/*
 * Checks MessageUtils' colour codes, placeholders and config messages, with two joined players.
 * printed() records the length of the server output before the calls and returns only what was
 * appended during them.
 */
package org.SELBEBEX.openInv.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.SELBEBEX.openInv.ServerTestBase;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** MessageUtils: colour codes and placeholders. */
class MessageUtilsTest extends ServerTestBase {

    /** What the calls printed, with the stand-in's "[to <player>] " prefixes. */
    private String printed(Runnable calls) {
        int from = server.output().length();
        calls.run();
        return server.output().substring(from);
    }

    @Test
    void coloursAndPlaceholders() {
        start();
        run("join Steve", "join Alex", "wait 20");
        Player steve = Bukkit.getPlayerExact("Steve");
        Player alex = Bukkit.getPlayerExact("Alex");

        // Only valid codes are converted; "&z" has no colour and stays as written, and null gives
        // an empty string.
        assertEquals("§aHi §band &zstays", MessageUtils.colorize("&aHi &band &zstays"));
        assertEquals("", MessageUtils.colorize(null));

        // With a target player, %player% becomes that player's name, but the brace form {player}
        // is left as typed.
        assertEquals("[to Steve] Alex and {player}\n",
                printed(() -> MessageUtils.sendMessage(steve, "&a%player% and {player}", alex)));
        assertEquals("", printed(() -> {
            // An empty or null message sends nothing at all, not even an empty line.
            MessageUtils.sendMessage(steve, "");
            MessageUtils.sendMessage(steve, null);
        }));
        // The path exists in the locale, so its text is used and the "unused" default is ignored;
        // the trailing arguments are key and value pairs.
        assertEquals("[to Steve] No saved inventory data found for Alex\n",
                printed(() -> MessageUtils.sendConfigMessage(steve, "error.no-snapshot", "unused", "player", "Alex")));
        // The path is missing, so the default text is used. "player" fills %player% and "n" fills
        // {n}, while the unpaired "slot" leaves %slot% untouched.
        assertEquals("[to Steve] Alex has 3 in %slot%\n",
                printed(() -> MessageUtils.sendConfigMessage(steve, "no.such.path", "&e%player% has {n} in %slot%",
                        "player", "Alex", "n", 3, "slot")));
        // NO_PERMISSION holds the English text already colourised, with § in place of &.
        assertEquals("§cYou don't have permission to use this command!", MessageUtils.NO_PERMISSION);
    }
}
