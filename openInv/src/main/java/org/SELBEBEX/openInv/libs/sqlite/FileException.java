/*
 * Checked exception that carries only a caller-supplied message string.
 */
package org.SELBEBEX.openInv.libs.sqlite;

public class FileException extends Exception {

    public FileException(String message) {
        super(message);
    }

}
