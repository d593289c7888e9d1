/*
 * Checked exception whose only constructor always sets the message invalid_credentials.
 */
package com.brivetor.player.data;

public final class InvalidCredentialsException extends Exception {
    public InvalidCredentialsException() {
        super("invalid_credentials");
    }
}
