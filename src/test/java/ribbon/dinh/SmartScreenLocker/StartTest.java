/*
 * Resolves the package's launch intent and checks the settings screen's first state. All toggles
 * are on, the hints show 1 s and 2 s, and sensitivity is 2.5 out of five entries. Shakes are 2,
 * the admin button is enabled and an ad view fills its container. Opening the screen also starts
 * both sensor services, proximity first.
 */
package ribbon.dinh.SmartScreenLocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: the manifest's launcher brings up the settings screen with the stored defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensSettingsWithDefaults() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("ribbon.dinh.SmartScreenLocker");
		// The launcher intent declared in the manifest points at the settings screen.
		assertEquals(SensorActivity.class.getName(), launch.getComponent().getClassName());
		// setup runs onCreate, so both services start before any click.
		Activity activity = Robolectric.buildActivity(SensorActivity.class, launch).setup().get();
		assertTrue(((ToggleButton) activity.findViewById(R.id.proximity_sensor_on_off)).isChecked());
		assertTrue(((ToggleButton) activity.findViewById(R.id.accel_sensor_on_off)).isChecked());
		assertTrue(((ToggleButton) activity.findViewById(R.id.start_on_boot)).isChecked());
		assertEquals("Time before tracking (seconds): 1s",
				((EditText) activity.findViewById(R.id.proximity_sensor_first_time)).getHint().toString());
		assertEquals("Time to finish tracking (seconds): 2s",
				((EditText) activity.findViewById(R.id.proximity_sensor_second_time)).getHint().toString());
		Spinner sensitive = (Spinner) activity.findViewById(R.id.accel_sensor_sensitive);
		assertEquals(5, sensitive.getCount());
		assertEquals("2.5", sensitive.getSelectedItem());
		assertEquals("2", ((Spinner) activity.findViewById(R.id.accel_sensor_shake_times)).getSelectedItem());
		// No admin is active yet, so the request button is enabled.
		assertTrue(activity.findViewById(R.id.request_device_admin).isEnabled());
		assertTrue(((LinearLayout) activity.findViewById(R.id.adContainer)).getChildAt(0) instanceof AdView);

		ShadowActivity shadow = shadowOf(activity);
		// Started in this order: proximity, then accelerometer; reversing the order fails the
		// test.
		assertEquals(ProximitySensorService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
		assertEquals(AccelerometerSensorService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
	}
}
