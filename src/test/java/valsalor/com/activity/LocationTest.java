/*
 * Checks how the home activity's start records the device location in AppConfig, using
 * Robolectric's ShadowLocationManager to grant or withhold permission, deliver a fix and switch
 * providers off. As the assertions read the state codes, 0 follows a fix, 2 the loss of the only
 * enabled network provider, and 3 a lost GPS provider or a missing permission.
 */
package valsalor.com.activity;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import valsalor.com.AppCase;
import valsalor.com.util.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The app's start asks the device for its location; the test does the device's part. */
public class LocationTest extends AppCase {
    /**
     * Shadow of the application's LocationManager, through which each test acts as the device.
     */
    private ShadowLocationManager device;

    @Before
    public void notLocatedYet() {
        // Every test starts from state 1, so any other value afterwards was set by the activity.
        AppConfig.setLocationState("1");
        device = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    private void start() {
        Robolectric.buildActivity(FunctionHomeActivity.class).setup();
    }

    @Test
    public void aFixSetsThePositionAndLosingGpsSaysSo() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(117.021);
        fix.setLatitude(36.661);
        // The fix is delivered after start so the activity's listener is already registered.
        device.simulateLocation(fix);
        // settle gives the location callback time to run before the state is read.
        settle(100);
        assertEquals("0", AppConfig.getLocationState());
        // The location is stored as longitude then latitude joined by a semicolon: 117.021 and
        // 36.661 give 117.021;36.661.
        assertEquals("117.021;36.661", AppConfig.getLocation());

        // Disabling GPS after a fix moves the state from 0 to 3.
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        settle(100);
        assertEquals("3", AppConfig.getLocationState());
    }

    @Test
    public void networkOnlyLostIsANetworkFailure() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Only the network provider is enabled at start, so switching it off afterwards is the
        // loss that yields state 2.
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        start();
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        settle(100);
        assertEquals("2", AppConfig.getLocationState());
    }

    @Test
    public void withoutPermissionItIsAGpsFailure() {
        // No permission is granted, and state 3 is already set when start returns, with no settle.
        start();
        assertEquals("3", AppConfig.getLocationState());
    }
}
