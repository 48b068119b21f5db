package com.dorbefen.locationmanager.data.sqlite;

/**
 * The name under which SQLiteLocationDAO calls StringUnlocker.
 */
class GeofenceDAO$GeofenceDAO$StringUnlocker extends StringUnlocker {
}
