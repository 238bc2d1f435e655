/*
 * Checked exception with an optional message and no added state.
 */
package com.norberen.ud.security;

public class CustomeException extends Exception {

    public CustomeException() {

    }

    public CustomeException(String message) {
        super(message);
    }

}
