package com.pelvovel.cameraplus.sdk.common;

/**
 * Finds a time zone id for coordinates without network: the zone of the nearest city in a small
 * table of one or more cities per zone. Near a zone border it can pick the neighbour's zone. Farther
 * than 1500 km from every listed city (open sea), it gives the nautical zone of the longitude,
 * e.g. "Etc/GMT+5" for 75 degrees west. The ids are ones java.util.TimeZone knows.
 */
public class TimeZoneMapper {

    private static final String[] ZONES = {
            "America/New_York", "America/Chicago", "America/Denver", "America/Phoenix",
            "America/Los_Angeles", "America/Anchorage", "Pacific/Honolulu", "America/Toronto",
            "America/Vancouver", "America/Edmonton", "America/Winnipeg", "America/Halifax",
            "America/St_Johns", "America/Mexico_City", "America/Havana", "America/Bogota",
            "America/Lima", "America/Caracas", "America/Santiago", "America/Argentina/Buenos_Aires",
            "America/Sao_Paulo", "America/Manaus", "Atlantic/Reykjavik", "Europe/London",
            "Europe/Dublin", "Europe/Lisbon", "Europe/Madrid", "Europe/Paris",
            "Europe/Berlin", "Europe/Rome", "Europe/Stockholm", "Europe/Warsaw",
            "Europe/Athens", "Europe/Helsinki", "Europe/Kiev", "Europe/Istanbul",
            "Europe/Moscow", "Africa/Cairo", "Africa/Lagos", "Africa/Nairobi",
            "Africa/Johannesburg", "Africa/Casablanca", "Asia/Dubai", "Asia/Tehran",
            "Asia/Karachi", "Asia/Kolkata", "Asia/Dhaka", "Asia/Bangkok",
            "Asia/Jakarta", "Asia/Shanghai", "Asia/Hong_Kong", "Asia/Singapore",
            "Asia/Manila", "Asia/Tokyo", "Asia/Seoul", "Asia/Yekaterinburg",
            "Asia/Novosibirsk", "Asia/Vladivostok", "Australia/Perth", "Australia/Adelaide",
            "Australia/Darwin", "Australia/Brisbane", "Australia/Sydney", "Pacific/Auckland",
            "America/Chicago", "America/Los_Angeles", "America/New_York", "Asia/Shanghai",
    };

    // Latitude and longitude of a city in each zone above, in the same order.
    private static final double[] CITIES = {
            40.71, -74.01, 41.88, -87.63, 39.74, -104.99, 33.45, -112.07,
            34.05, -118.24, 61.22, -149.90, 21.31, -157.86, 43.65, -79.38,
            49.28, -123.12, 53.55, -113.49, 49.90, -97.14, 44.65, -63.57,
            47.56, -52.71, 19.43, -99.13, 23.11, -82.37, 4.71, -74.07,
            -12.05, -77.04, 10.49, -66.88, -33.45, -70.67, -34.60, -58.38,
            -23.55, -46.63, -3.12, -60.02, 64.15, -21.94, 51.51, -0.13,
            53.35, -6.26, 38.72, -9.14, 40.42, -3.70, 48.86, 2.35,
            52.52, 13.40, 41.90, 12.50, 59.33, 18.07, 52.23, 21.01,
            37.98, 23.73, 60.17, 24.94, 50.45, 30.52, 41.01, 28.98,
            55.76, 37.62, 30.04, 31.24, 6.52, 3.38, -1.29, 36.82,
            -26.20, 28.05, 33.57, -7.59, 25.20, 55.27, 35.69, 51.39,
            24.86, 67.01, 28.61, 77.21, 23.81, 90.41, 13.76, 100.50,
            -6.21, 106.85, 39.90, 116.41, 22.32, 114.17, 1.35, 103.82,
            14.60, 120.98, 35.68, 139.69, 37.57, 126.98, 56.84, 60.61,
            55.01, 82.93, 43.12, 131.89, -31.95, 115.86, -34.93, 138.60,
            -12.46, 130.84, -27.47, 153.03, -33.87, 151.21, -36.85, 174.76,
            29.76, -95.37, 37.77, -122.42, 25.76, -80.19, 30.57, 104.07,
    };

    private static final double MAX_DISTANCE_KM = 1500;

    public static String fromLocation(double latitude, double longitude) {
        int nearest = 0;
        double nearestKm = Double.MAX_VALUE;
        for (int i = 0; i < ZONES.length; i++) {
            double km = distanceKm(latitude, longitude, CITIES[2 * i], CITIES[2 * i + 1]);
            if (km < nearestKm) {
                nearestKm = km;
                nearest = i;
            }
        }
        if (nearestKm <= MAX_DISTANCE_KM) {
            return ZONES[nearest];
        }
        // Etc/GMT ids count the other way round: Etc/GMT-3 is three hours ahead of UTC.
        long hours = Math.round(longitude / 15.0);
        return hours == 0 ? "Etc/GMT" : hours > 0 ? "Etc/GMT-" + hours : "Etc/GMT+" + (-hours);
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
