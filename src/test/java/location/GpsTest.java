/*
 * Robolectric tests that start AppActivity, drive the static gps calls and check the
 * "longitude,latitude" text that gps_location reports, using the shadow of the activity's
 * LocationManager. setUp gives each test a fresh activity and shadow. startAndGrant replays the
 * permission round trip: gps_start asks under code 10001, the grant is recorded in the shadow
 * application, and the result goes back through AppActivity. Fixes are either seeded as last-known
 * locations before the start, or pushed with simulateLocation afterwards and delivered by idling
 * the main looper.
 */
package location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.TestSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {
    /**
     * The grant results passed at startAndGrant line up index by index with this array, so all
     * three entries must be granted together.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET};
    private AppActivity activity;
    private ShadowLocationManager locationManager;

    @Before
    public void setUp() {
        activity = TestSupport.launch();
        // Through the shadow, tests set last-known fixes and provider on/off state, and push new
        // fixes, with no real location hardware.
        locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Longitude is set before latitude to match the order gps_location prints, e.g. (77.5, 12.5)
     * is read back as "77.5,12.5".
     */
    private static Location location(String provider, double lon, double lat) {
        Location location = new Location(provider);
        location.setLongitude(lon);
        location.setLatitude(lat);
        return location;
    }

    // gps_start 没有权限时申请；用户允许后经 AppActivity 开始定位
    private void startAndGrant() {
        gps.gps_start();
        // The same request code 10001 is handed back to onRequestPermissionsResult below, so the
        // two must stay equal.
        assertEquals(10001, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The grant is recorded before the callback because the callback alone does not change
        // what later permission checks return.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(10001, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void grantStartsGpsAndUpdatesFollow() {
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 77.5, 12.5));
        startAndGrant();
        assertEquals("77.5,12.5", gps.gps_location());
        locationManager.simulateLocation(location(LocationManager.GPS_PROVIDER, 72.25, 19.0));
        // The new fix reaches the registered listener only once the main looper has run the queued
        // work, so it must idle before the second read.
        ShadowLooper.idleMainLooper();
        assertEquals("72.25,19.0", gps.gps_location());
    }

    @Test
    public void noGpsFixFallsBackToNetwork() {
        // Only the network provider has a last-known fix here, so reading "88.5,22.5" shows that
        // gps used network when GPS had nothing.
        locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 88.5, 22.5));
        startAndGrant();
        assertEquals("88.5,22.5", gps.gps_location());
    }

    @Test
    public void checkEnableFalseWhenProvidersOff() {
        // Permissions are granted directly, with no gps_start, so the false result depends only on
        // both providers being switched off.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(gps.gps_check_enable());
    }
}
