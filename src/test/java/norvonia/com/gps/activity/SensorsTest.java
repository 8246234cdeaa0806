/*
 * Robolectric tests for location-driven auto calibration and accelerometer shake-to-unlock on the
 * setting screen. Locations go in through the shadow LocationManager, or straight into
 * onLocationChanged as an AMapLocation, and runFor gives the app time to handle each one. Shake
 * readings go to every listener of the shadow SensorManager. Results are read from the Vibrator
 * shadow, the Vehicle's unlock count and calibration frames, and the stored user.
 */
package norvonia.com.gps.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;

import com.amap.api.location.AMapLocation;

import norvonia.bodyguardsaddgps.myapplication2.AppTest;
import norvonia.bodyguardsaddgps.myapplication2.R;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.utils.LoginUtils;
import norvonia.bodyguardsaddgps.myapplication2.buletooth.utils.SendMessage;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Auto calibration follows location fixes; shake to unlock follows the accelerometer. */
public class SensorsTest extends AppTest {

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the current wall-clock time, as a fresh reading would be.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static void moveTo(LocationManager locationManager, Location location) {
        shadowOf(locationManager).simulateLocation(location);
        // The 50 ms lets the app's listener handle the location before the next step.
        runFor(50);
    }

    @Test
    public void autoCalibrationStopsAfter1000mOfTravel() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        openConnected(4);
        // Tapping the word over the button starts auto calibration and sends the first
        // AUTO_CALIBRATION frame.
        assertEquals("自动校准", tapWord(R.id.calibration_btn_setting));
        runUntil(() -> vehicle.autoCalibration);
        // At about 111 km per degree of latitude, 39.9000 to 39.9040 is about 445 m and to 39.9100
        // about 1112 m, so only the last crosses 1000 m; the 39.9500 AMapLocation, some 5.5 km
        // away, does not stop calibration, so it isn't counted.
        moveTo(locationManager, fix(39.9000, 116.4000));
        screen.onLocationChanged(new AMapLocation(fix(39.9500, 116.4000), 12));
        moveTo(locationManager, fix(39.9040, 116.4000));
        // A second click sends a second frame, yet calibration stays on and the location listener
        // stays registered.
        view(R.id.calibration_btn_setting).performClick();
        runUntil(() -> vehicle.framesOf(SendMessage.AUTO_CALIBRATION).size() == 2);
        runFor(200);
        assertTrue(vehicle.autoCalibration);
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        // Crossing 1000 m sends a third frame that turns calibration off and removes the location
        // listener.
        moveTo(locationManager, fix(39.9100, 116.4000));
        runUntil(() -> !vehicle.autoCalibration);
        assertEquals(3, vehicle.framesOf(SendMessage.AUTO_CALIBRATION).size());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        // Clicking after the stop sends two more frames, five in all, and leaves calibration off
        // with no location listener.
        view(R.id.calibration_btn_setting).performClick();
        runUntil(() -> vehicle.framesOf(SendMessage.AUTO_CALIBRATION).size() == 5);
        assertFalse(vehicle.autoCalibration);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void closingTheScreenStopsLocation() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        open();
        // The click starts location updates even without a link; destroying the activity must
        // remove the listener.
        view(R.id.calibration_btn_setting).performClick();
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    private static void jolt(SensorManager sensorManager, Sensor sensor, float x, float y, float z) {
        // Delivers one accelerometer reading of x, y and z to every registered listener.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{x, y, z}).build());
    }

    @Test
    public void shakeOverTheThresholdVibratesAndUnlocksOncePerCooldown() throws Exception {
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        openConnected(4);
        view(R.id.shake_ToggleButton_setting).performClick();
        // Turning shake on stores "true" on the user from LoginUtils.
        assertEquals("true", LoginUtils.getUser(app).getIsShake());

        // Reading 12, 12, 10 must not vibrate while 15, 15, 10 vibrates for 200 ms, so the
        // screen's threshold lies between these two readings.
        jolt(sensorManager, accelerometer, 12, 12, 10);
        runFor(300);
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        jolt(sensorManager, accelerometer, 15, 15, 10);
        // Waits on the wall clock, up to 5 s, for the 200 ms vibration to be recorded.
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(vibrator).getMilliseconds() != 200 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Thread.sleep(100);
        // A second strong reading shortly after the first must leave exactly one unlock, still one
        // after another 500 ms.
        jolt(sensorManager, accelerometer, 15, 15, 10);
        runUntil(() -> vehicle.unlocks == 1);
        runFor(500);
        assertEquals(1, vehicle.unlocks);

        // Turning shake off removes the sensor listener and clears the user's shake flag to an
        // empty string.
        view(R.id.shake_ToggleButton_setting).performClick();
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        assertEquals("", LoginUtils.getUser(app).getIsShake());
    }
}
