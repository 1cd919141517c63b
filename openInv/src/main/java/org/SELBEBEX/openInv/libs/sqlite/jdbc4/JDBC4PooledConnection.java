package org.SELBEBEX.openInv.libs.sqlite.jdbc4;

import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * JDBC 4 base for pooled connections; statement event listeners are ignored.
 */
public abstract class JDBC4PooledConnection implements PooledConnection {
    /**
     * Listeners are dropped, so no statement closed or error events ever reach them.
     */
    @Override
    public void addStatementEventListener(StatementEventListener listener) {}

    @Override
    public void removeStatementEventListener(StatementEventListener listener) {}
}
