/*
 * Holds only the base URL of Google's Geocoding JSON web service.
 */
package com.albelia.utils;

public class GeoCoderUtil {
   
    private static final String BASE_URL = "https://maps.googleapis.com/maps/api/geocode/json";
}
