package cn.com.jallatec.xiaoka.map.service;

/**
 * Gives the running LocationService to code that has no binding of its own. Null while the
 * service is not running.
 */
public class LocationServiceProvider {

    private static LocationService locationService;

    public static LocationService getLocationService() {
        return locationService;
    }

    static void setLocationService(LocationService service) {
        locationService = service;
    }
}
