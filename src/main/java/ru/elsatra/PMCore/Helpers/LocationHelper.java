package ru.elsatra.PMCore.Helpers;

/**
 * The last known place of the device, sent with each payment.
 */
public class LocationHelper {
    private static LocationHelper instance;
    public double latitude;
    public double longitude;

    public static synchronized LocationHelper getInstance() {
        if (instance == null) {
            instance = new LocationHelper();
        }
        return instance;
    }
}
