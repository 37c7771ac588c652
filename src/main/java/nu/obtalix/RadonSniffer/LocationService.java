package nu.obtalix.RadonSniffer;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import app.export.DetectorSettings;
import app.globals.AppGlobals;
import app.radon.core.util.NotificationHelper;

/**
 * Requests location updates from the GPS and network providers and updates the global location data
 */
public class LocationService extends Service {

    public AppGlobals coordinates = AppGlobals.INSTANCE; //Reference to global lat/long data
    public DetectorSettings settings = DetectorSettings.INSTANCE; //Reference to the global program settings
    public LocationManager locationManager; //Requests location updates from system

    /**
     * Written only by the GPS listener's onStatusChanged. The network listener reads it to decide
     * whether to override the GPS coordinates.
     */
    public int providerStatus = 0; //0 - provider not in range, 1 - unavailable, 2 - active

    @Override
    public IBinder onBind(Intent intent) {
        return null; //Only service start method is required
    }

    /**
     * Request location updates from network and GPS providers when service is launched
     * */
    @Override
    public void onCreate() {
        NotificationHelper notificationHelper = MainActivity.notificationHelper;
        // Goes to the foreground only when the main activity has set up its notification helper.
        // Otherwise the service runs as a plain background service.
        if (notificationHelper != null)
            startForeground(4, notificationHelper.getNotificationBuilder().build());

        locationManager = (LocationManager) getBaseContext().getSystemService(LOCATION_SERVICE);
        boolean isGPSEnabled;
        boolean isNetworkEnabled;

        // Checked once at creation. A provider enabled later is not picked up until the service is
        // created again.
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); //Check whether GPS is enabled
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); //Check whether the network provider is enabled

        // Applies to both providers: at most one update per 5000 ms and only after 10 m of
        // movement.
        long minTime = 5000; //Default update interval and distance
        float minDistance = 10;

        // Zero interval and distance ask for every fix the provider delivers, rather than one
        // every 5 s or 10 m.
        if (settings.highSensitivityGps) {
            Log.d("LocationService", "Test: Requesting location updates with high sensitivity");
            minTime = 0;
            minDistance = 0;
        }

        // From API 23 on, location permission is granted at runtime. Without ACCESS_FINE_LOCATION
        // neither provider is requested, and the service runs without updates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //Required for Android 6.0+ (API level 23), runtime permissions.
            if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                if (isGPSEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, gpsListener);
                }

                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, networkListener);
                }
            }
        } else { //Call for Android 5.1.1 and below (API level 22)
            if (isGPSEnabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, gpsListener);
            }

            if (isNetworkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, networkListener);
            }
        }

        super.onCreate();
    }

    /**
     * Stop all location listeners upon termination of service
     * */
    @Override
    public void onDestroy() {
        // removeUpdates is called for both listeners even if one was never registered, for example
        // when its provider was disabled or permission was missing.
        locationManager.removeUpdates(gpsListener); //Stop listening for changes in location
        locationManager.removeUpdates(networkListener);
        super.onDestroy();
    }

    /**
     * The service should not be recreated by the system after being killed, so return not sticky.
     *
     * @param intent  Intent object
     * @param flags   Start flags
     * @param startId Start ID
     * @return int representing how the system should handle service (START_NOT_STICKY: Service should not be recreated, START_STICKY: service is recreated but last intent is not delivered,
     * START_REDELIVER_INTENT: Service is recreated and last intent is delivered, START_STICKY_COMPATIBILITY: no guarantee that onStartCommand will be called, and service will be restarted afterwards).
     */
    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId) {
        // Start requests carry no data, and all setup happens in onCreate.
        return START_NOT_STICKY;
    }

    /**
     * Handling for GPS location updates
     */
    public LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) { //Update lat/long when a connected provider has updated its location
            coordinates.latitude = location.getLatitude(); //Store latest latitude value
            coordinates.longitude = location.getLongitude(); //Store latest longitude value
            coordinates.latestLocationText = coordinates.latitude + "\t" + coordinates.longitude;
            Log.d("LocationService", "Test: Received updated GPS location - Lat: " + coordinates.latitude + " Long:" + coordinates.longitude);
        }

        @Override
        public void onProviderDisabled(String provider) {
        } //Truth value of isProviderEnabled must be checked elsewhere

        @Override
        public void onProviderEnabled(String provider) {

        } //Truth value of isProviderEnabled must be checked elsewhere

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Only the GPS listener records status, so providerStatus mirrors the GPS provider
            // alone. It stays 0 until the first status callback arrives.
            providerStatus = status;
        } //Update provider status
    };

    /**
     * Handling for network-based location updates
     */
    public LocationListener networkListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) { //Update lat/long when a connected provider has updated its location
            Log.d("LocationService", "Test: Received updated network location - Lat: " + location.getLatitude() + " Long: " + location.getLongitude());

            // GPS fixes always overwrite the shared coordinates, but a network fix is used only
            // while providerStatus is not 2 or while the latitude is still exactly 0. A real
            // latitude of 0 therefore also lets network values in.
            if (providerStatus != 2 || coordinates.latitude == 0) { //Only use network values when GPS is not available or has no location yet
                coordinates.latitude = location.getLatitude(); //Store latest latitude value
                coordinates.longitude = location.getLongitude(); //Store latest longitude value
                coordinates.latestLocationText = coordinates.latitude + "\t" + coordinates.longitude;
                Log.d("LocationService", "Test: Location updated from network value");
            }
        }

        //Do nothing for disabled/enabled and status changed
        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
}
