/*
 * Checked exception whose single no-argument constructor sets a fixed license-revoked message.
 */
package com.brivetor.player.data;

public final class LicenseRevokedException extends Exception {
    public LicenseRevokedException() {
        super("License revoked. Geçersiz cihaz veya abonelik.");
    }
}
