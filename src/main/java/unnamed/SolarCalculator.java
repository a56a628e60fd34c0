/*
 * Computes sunrise and sunset for a moment and a position using an approximate solar-position
 * formula counted in days from J2000. It sets state to 0 when the timestamp falls between sunrise
 * and sunset and to 1 otherwise. getInstance hands out one shared instance, and each calculate
 * call overwrites its fields.
 */
package unnamed;

public class SolarCalculator {
    public long sunrise;
    public long sunset;

    public static SolarCalculator instance;
    public int state;

    /**
     * Creates the shared instance on first call and returns the same one afterwards.
     */
    public static SolarCalculator getInstance() {
        if (SolarCalculator.instance == null) {
            instance = new SolarCalculator();
        }
        return instance;
    }

    // state is 0 while the sun is up, 1 otherwise
    public void calculate(long timestamp, double latitude, double longitude) {
        // 86,400,000 ms per day. daysSince2000 is the number of days since J2000, so one day after it gives
        // 1.0.
        final long MILLISECONDS_PER_DAY = 60 * 60 * 24 * 1000;
        final long MILLISECONDS_AT_J2000 = 946728000000L;

        // Computed in float, so the day count carries float precision.
        float daysSince2000 = (((float) (timestamp - MILLISECONDS_AT_J2000)) / ((float) MILLISECONDS_PER_DAY));
        float meanAnomaly = (0.01720197f * daysSince2000) + 6.24006f;
        double solarLongitude = ((((0.03341960161924362 * Math.sin(meanAnomaly)) + meanAnomaly) + (0.00034906598739326 * Math.sin(2f * meanAnomaly))) + (5.236000106378924E-06 * Math.sin(3f * meanAnomaly))) + 1.796593063 + Math.PI;
        double arcLongitude = (-longitude) / 360.0;
        double solarTransit = Math.round(daysSince2000 - 0.0009f - arcLongitude) + 0.0009f + arcLongitude + (0.0053 * Math.sin(meanAnomaly)) + (-0.0069 * Math.sin(2f * solarLongitude));
        double solarDeclination = Math.asin(Math.sin(solarLongitude) * Math.sin(0.4092797040939331));
        double latitudeRadians = 0.01745329238474369 * latitude;
        double cosHourAngle = (Math.sin(-0.10471975803375244) - (Math.sin(latitudeRadians) * Math.sin(solarDeclination))) / (Math.cos(latitudeRadians) * Math.cos(solarDeclination));
        // acos has no real result outside [-1, 1]. At or above 1, state becomes 1 and both times
        // are -1; at or below -1, state becomes 0 and both times are -1.
        if (cosHourAngle >= 1.0) {
            state = 1;
            sunrise = -1L;
            sunset = -1L;
            return;
        }
        if (cosHourAngle <= -1.0) {
            state = 0;
            sunrise = -1L;
            sunset = -1L;
            return;
        }

        // hourAngle is half the day arc as a fraction of a day.
        float hourAngle = (float) (Math.acos(cosHourAngle) / 6.283185307179586);
        // Sunrise is the transit minus the half arc and sunset is the transit plus it, converted
        // back to epoch ms. For example, hourAngle 0.25 puts sunrise 21,600,000 ms (6 hours)
        // before transit and sunset the same amount after it.
        sunrise = (Math.round((solarTransit - hourAngle) * MILLISECONDS_PER_DAY)) + MILLISECONDS_AT_J2000;
        sunset = (Math.round((solarTransit + hourAngle) * MILLISECONDS_PER_DAY)) + MILLISECONDS_AT_J2000;

        if (sunrise < timestamp && sunset > timestamp) {
            state = 0;
        } else {
            state = 1;
        }
    }
}
