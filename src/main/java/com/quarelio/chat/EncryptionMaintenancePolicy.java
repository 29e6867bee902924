/*
 * Defers maintenance for a local I/O error with status 0 and for statuses 408, 425, 429 and 500
 * up, but never after a security failure.
 */
package com.quarelio.chat;

final class EncryptionMaintenancePolicy {
    private EncryptionMaintenancePolicy() {}

    static boolean defer(int status, boolean localIo, boolean securityFailure) {
        if (securityFailure) return false;
        return (status == 0 && localIo)
            || status == 408
            || status == 425
            || status == 429
            || status >= 500;
    }
}
