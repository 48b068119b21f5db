package com.dorbefen.locationmanager.logger;

/**
 * Inner step of SqliteLogStore's hidden strings. No decoder of the project stands behind it, so
 * it hands its argument back unchanged.
 */
class TSLog$TSLog {
    static String encoded(String value) {
        return value;
    }
}
