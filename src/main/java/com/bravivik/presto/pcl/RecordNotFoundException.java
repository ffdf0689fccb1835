/*
 * A checked exception offering constructors with no arguments, a message, or a message and a
 * cause.
 */
package com.bravivik.presto.pcl;

public class RecordNotFoundException extends Exception {
    public RecordNotFoundException() {}

    public RecordNotFoundException(String message) {
       super(message);
    }

    public RecordNotFoundException(String message, Throwable cause) {
       super(message, cause);
    }
}
