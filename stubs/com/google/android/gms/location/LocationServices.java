// Stand-in for Google Play services' LocationServices entry point.
package com.google.android.gms.location;

public class LocationServices {
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();
}
