/*
 * Field-less event type; subscribers act on its arrival alone.
 */
package com.dorbefen.locationmanager.event;

public class HeartbeatEvent {
}
