package org.SELBEBEX.openInv.libs.sqlite;

/** A commit/rollback listener for SQLite to react to various transaction events. */
public interface SQLiteCommitListener {
    void onCommit();
    /**
     * Rollback has its own callback, so handlers can tell a discarded transaction from a committed
     * one.
     */
    void onRollback();
}
