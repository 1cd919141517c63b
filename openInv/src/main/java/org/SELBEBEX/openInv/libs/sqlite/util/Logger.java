package org.SELBEBEX.openInv.libs.sqlite.util;

import java.util.function.Supplier;

/**
 * Messages arrive as Suppliers, so an implementation can skip building the text when that level is
 * not logged.
 */
public interface Logger {
    /**
     * Logs a message at trace log-level.
     *
     * @param msg The message
     */
    void trace(Supplier<String> msg);

    /**
     * Logs a message at info log-level.
     *
     * @param msg The message
     */
    void info(Supplier<String> msg);

    /**
     * Logs a message at warn log-level.
     *
     * @param msg The message
     */
    void warn(Supplier<String> msg);

    /**
     * Logs a message at error log-level.
     *
     * @param msg The message
     * @param t The cause
     */
    void error(Supplier<String> msg, Throwable t);
}
