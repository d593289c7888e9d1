/*
 * Checked exception whose single no-argument constructor sets a fixed stream-limit message.
 */
package com.brivetor.player.data;

public final class StreamLimitException extends Exception {
    public StreamLimitException() {
        super("Stream limit reached. Aynı anda başka bir cihazdan yayın başlatıldı.");
    }
}
