/*
 * Checked exception that carries only a message string.
 */
package com.prisalor.storage;

public class StorageException extends Exception {
    public StorageException(String message) {
        super(message);
    }
}
