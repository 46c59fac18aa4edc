// Stand-in for Play services' location settings response (play-services-location).
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
