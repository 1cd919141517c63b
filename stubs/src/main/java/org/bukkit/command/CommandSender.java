// Stand-in for the Bukkit API: org.bukkit.command.CommandSender.
package org.bukkit.command;

/**
 * The varargs sendMessage here sends each message in turn, where Bukkit leaves it abstract.
 */
public interface CommandSender {
    void sendMessage(String message);

    default void sendMessage(String... messages) {
        for (String m : messages) sendMessage(m);
    }

    boolean hasPermission(String name);

    boolean isOp();

    String getName();
}
