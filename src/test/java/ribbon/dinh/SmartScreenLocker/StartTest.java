package ribbon.dinh.SmartScreenLocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the manifest's launcher brings up the settings screen with the stored defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensSettingsWithDefaults() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("ribbon.dinh.SmartScreenLocker");
		assertEquals(SensorActivity.class.getName(), launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(SensorActivity.class, launch).setup().get();
		assertTrue(((ToggleButton) activity.findViewById(R.id.proximity_sensor_on_off)).isChecked());
		assertTrue(((ToggleButton) activity.findViewById(R.id.accel_sensor_on_off)).isChecked());
		assertEquals("Time before tracking (seconds): 1s",
				((EditText) activity.findViewById(R.id.proximity_sensor_first_time)).getHint().toString());
		assertEquals("2.5", ((Spinner) activity.findViewById(R.id.accel_sensor_sensitive)).getSelectedItem());
	}
}
