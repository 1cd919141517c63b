/*
 * Callback receiving the change kind, database and table names, and row id.
 */
package org.SELBEBEX.openInv.libs.sqlite;

public interface SQLiteUpdateListener {

    enum Type {
        INSERT,
        DELETE,
        UPDATE
    }

    void onUpdate(Type type, String database, String table, long rowId);

}
