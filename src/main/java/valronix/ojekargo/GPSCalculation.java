package valronix.ojekargo;

/**
 * Distance between two coordinates.
 */
public class GPSCalculation {

    /**
     * Mean earth radius in meters.
     */
    static final double EARTH_RADIUS = 6371000;

    /**
     * The great-circle (haversine) distance in meters.
     */
    public static Double get_distance(Double lat1, Double lng1, Double lat2, Double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // The atan2 form stays accurate for very short distances. One degree of latitude gives
        // about 111,195 m.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return EARTH_RADIUS * c;
    }
}
