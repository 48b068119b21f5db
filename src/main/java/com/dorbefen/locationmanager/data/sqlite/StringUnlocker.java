/*
 * Package-private helper whose single static method returns the string it receives.
 */
package com.dorbefen.locationmanager.data.sqlite;

/**
 * Inner step of the SQLite classes' hidden strings. No decoder of the project stands behind it,
 * so it hands its argument back unchanged.
 */
class StringUnlocker {
    static String unlock(String value) {
        return value;
    }
}
