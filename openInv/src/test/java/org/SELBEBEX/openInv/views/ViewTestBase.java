package org.SELBEBEX.openInv.views;

import org.SELBEBEX.openInv.ServerTestBase;

/** Shared start-up and output checks of the view, freeze, search and shulker tests. */
abstract class ViewTestBase extends ServerTestBase {

    /** Starts the server with the players online and their join work (pending-edit lookup) done. */
    protected void startWith(String... joinLines) {
        start();
        run(joinLines);
        run("wait 20");
    }

    /** Whether the output holds this exact line (a slot line of `show`, or a message). */
    protected static boolean hasLine(String out, String line) {
        return out.lines().anyMatch(l -> l.strip().equals(line));
    }

    protected static int count(String out, String text) {
        return out.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    /** The player's open view once it shows the text (offline views open after database work), waiting up to 10 s. */
    protected String viewOnceItShows(String player, String text) {
        String view = run("show " + player + " view");
        for (int i = 0; i < 40 && !view.contains(text); i++) {
            view = run("wait 5", "show " + player + " view");
        }
        return view;
    }
}
