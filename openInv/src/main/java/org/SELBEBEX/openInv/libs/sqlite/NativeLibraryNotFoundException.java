/*
 * Checked exception holding just a message; it adds no fields or behavior.
 */
package org.SELBEBEX.openInv.libs.sqlite;

public class NativeLibraryNotFoundException extends Exception {

    public NativeLibraryNotFoundException(String message) {
        super(message);
    }

}
