/*
 * Checks the tab completions of the /openinv sub-commands and of the alias commands against three
 * joined players. tab() sends a "tab" line and turns the printed reply into a sorted set that the
 * assertions compare whole.
 */
package org.SELBEBEX.openInv.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.SELBEBEX.openInv.ServerTestBase;
import org.junit.jupiter.api.Test;

/** Job 31: tab completion. */
class TabCompletionTest extends ServerTestBase {

    /** The completions printed for that tab line, as a set ("(none)" gives an empty set). */
    private Set<String> tab(String line) {
        String out = run("tab " + line).trim();
        // Keeps everything after the first "] ", which closes the recipient prefix; for example
        // "[to Admin] check, clear" gives "check, clear".
        String list = out.substring(out.indexOf("] ") + 2);
        // "(none)" is how an empty completion list is printed, so it maps to an empty set rather
        // than a one-element set.
        return list.equals("(none)") ? Set.of() : new TreeSet<>(Arrays.asList(list.split(", ")));
    }

    @Test
    void completionsPerSubCommand() {
        start();
        run("join Admin op", "join Steve", "join Bob", "wait 20");

        assertEquals(Set.of("check", "clear"), tab("Admin: /openinv c"));
        // An empty argument offers 15 entries, so adding or removing an offered sub-command
        // changes this count.
        assertEquals(15, tab("Admin: /openinv ").size());
        assertEquals(Set.of("Admin", "Bob", "Steve"), tab("Admin: /openinv check "));
        // freeze leaves out the sender, and with nobody frozen yet, unfreeze offers no names.
        assertEquals(Set.of("Bob", "Steve"), tab("Admin: /openinv freeze "));
        assertEquals(Set.of(), tab("Admin: /openinv unfreeze "));
        assertEquals(Set.of("all", "Admin", "Bob", "Steve"), tab("Admin: /openinv clear "));
        assertEquals(Set.of("inventory", "enderchest", "armor", "all", "noadmin"), tab("Admin: /openinv clear Steve "));
        assertEquals(Set.of("inventory", "enderchest", "both", "noadmin"), tab("Admin: /openinv drop Steve all "));
        assertTrue(tab("Admin: /openinv search dia").contains("diamond"));
        assertEquals(Set.of("Steve"), tab("Admin: /invec St"));
        // /offlineinv completes only offline players: nobody while all three are online, then Bob
        // once he quits.
        assertEquals(Set.of(), tab("Admin: /offlineinv "));
        run("quit Bob");
        assertEquals(Set.of("Bob"), tab("Admin: /offlineinv "));
        assertEquals(Set.of(), tab("Admin: /openinv info "));
    }
}
