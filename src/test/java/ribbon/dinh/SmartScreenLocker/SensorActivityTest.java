/*
 * Clicks through SensorActivity's own views and checks what reaches the default shared preferences
 * and which services the activity started or stopped. Each test opens a fresh activity with
 * open(). Reopening within a test reads back the preferences written earlier, which is how stored
 * choices are checked. Services are read from the ShadowActivity in the order they were started or
 * stopped.
 */
package ribbon.dinh.SmartScreenLocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen, clicked through its own views.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	/** Opens the screen and forgets the services that opening it started. */
	private SensorActivity open() {
		// setup runs create, start and resume, so onCreate has already started the enabled
		// services.
		SensorActivity activity = Robolectric.buildActivity(SensorActivity.class).setup().get();
		shadowOf(activity).clearStartedServices();
		return activity;
	}

	private static String service(Intent intent) {
		// Also used on activity intents: it returns the class named by any explicit intent.
		return intent.getComponent().getClassName();
	}

	@Test
	public void proximityToggleStopsAndStartsItsService() {
		SensorActivity activity = open();
		ShadowActivity shadow = shadowOf(activity);
		View[] controls = { activity.findViewById(R.id.proximity_sensor_first_time),
				activity.findViewById(R.id.proximity_sensor_second_time),
				activity.findViewById(R.id.proximity_sensor_update) };
		ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.proximity_sensor_on_off);

		// The proximity toggle starts checked, so this first click turns it off.
		toggle.performClick();
		assertEquals(ProximitySensorService.class.getName(), service(shadow.getNextStoppedService()));
		for (View control : controls)
			assertFalse(control.isEnabled());
		assertFalse(prefs.getBoolean(Constants.proximityControl, true));
		// A new activity reads the stored false and opens with the update button disabled.
		assertFalse("reopened off", open().findViewById(R.id.proximity_sensor_update).isEnabled());

		toggle.performClick();
		assertEquals(ProximitySensorService.class.getName(), service(shadow.getNextStartedService()));
		for (View control : controls)
			assertTrue(control.isEnabled());
		assertTrue(prefs.getBoolean(Constants.proximityControl, false));
	}

	@Test
	public void accelerometerToggleStopsItsServiceAndBothOffDisableBoot() {
		SensorActivity activity = open();
		ShadowActivity shadow = shadowOf(activity);
		ToggleButton boot = (ToggleButton) activity.findViewById(R.id.start_on_boot);
		ToggleButton accel = (ToggleButton) activity.findViewById(R.id.accel_sensor_on_off);

		// Proximity goes off first, so this accelerometer click leaves both controls off.
		activity.findViewById(R.id.proximity_sensor_on_off).performClick();
		accel.performClick();
		// Turning proximity off stopped its service first; this line discards that stop.
		shadow.getNextStoppedService();
		assertEquals(AccelerometerSensorService.class.getName(), service(shadow.getNextStoppedService()));
		for (int id : new int[] { R.id.accel_sensor_sensitive, R.id.accel_sensor_shake_times,
				R.id.accel_sensor_deep_sleep, R.id.accel_sensor_update })
			assertFalse(activity.findViewById(id).isEnabled());
		assertFalse(prefs.getBoolean(Constants.accelerometerControl, true));
		// Both controls are now off, so start-on-boot has nothing to start and is switched off and
		// locked.
		assertFalse(boot.isChecked());
		assertFalse(boot.isEnabled());
		assertFalse(prefs.getBoolean(Constants.startOnBoot, true));

		// Turning one control back on re-checks and re-enables start-on-boot.
		accel.performClick();
		assertEquals(AccelerometerSensorService.class.getName(), service(shadow.getNextStartedService()));
		assertTrue(activity.findViewById(R.id.accel_sensor_update).isEnabled());
		assertTrue(boot.isChecked());
		assertTrue(boot.isEnabled());
	}

	@Test
	public void startOnBootToggleSavesItsChoice() {
		open().findViewById(R.id.start_on_boot).performClick();
		assertFalse(prefs.getBoolean(Constants.startOnBoot, true));
		// Proximity is off while the accelerometer stays on; on reopening, boot is still
		// unchecked, so the saved choice wins over the controls.
		prefs.edit().putBoolean(Constants.proximityControl, false).commit();
		assertFalse("reopened", ((ToggleButton) open().findViewById(R.id.start_on_boot)).isChecked());
		assertFalse(prefs.getBoolean(Constants.startOnBoot, true));
	}

	@Test
	public void proximityUpdateStoresMillisecondsAndRestarts() {
		SensorActivity activity = open();
		EditText first = (EditText) activity.findViewById(R.id.proximity_sensor_first_time);
		EditText second = (EditText) activity.findViewById(R.id.proximity_sensor_second_time);
		assertEquals(InputType.TYPE_CLASS_NUMBER, first.getInputType() & InputType.TYPE_MASK_CLASS);
		assertEquals(InputType.TYPE_CLASS_NUMBER, second.getInputType() & InputType.TYPE_MASK_CLASS);

		// Both fields are empty, so the update stores nothing and stops no service.
		activity.findViewById(R.id.proximity_sensor_update).performClick();
		assertFalse(prefs.contains("beginTime"));
		assertNull(shadowOf(activity).getNextStoppedService());

		// Seconds go in and milliseconds are stored as text: 3 gives "3000" and 7 gives "7000".
		first.setText("3");
		second.setText("7");
		activity.findViewById(R.id.proximity_sensor_update).performClick();
		assertEquals("3000", prefs.getString("beginTime", null));
		assertEquals("7000", prefs.getString("endTime", null));
		assertEquals("Service update successfully", ShadowToast.getTextOfLatestToast());
		// An update restarts the service: a stop, then a start.
		assertEquals(ProximitySensorService.class.getName(), service(shadowOf(activity).getNextStoppedService()));
		assertEquals(ProximitySensorService.class.getName(), service(shadowOf(activity).getNextStartedService()));
	}

	@Test
	public void accelerometerUpdateStoresChoicesAndRestarts() {
		// Spinner position 3 is the "3" entry and position 4 is the "5" entry; they are stored as
		// "3.0" and "5".
		SensorActivity activity = open();
		((Spinner) activity.findViewById(R.id.accel_sensor_sensitive)).setSelection(3);
		((Spinner) activity.findViewById(R.id.accel_sensor_shake_times)).setSelection(4);
		((CheckBox) activity.findViewById(R.id.accel_sensor_deep_sleep)).setChecked(false);
		activity.findViewById(R.id.accel_sensor_update).performClick();

		assertEquals("3.0", prefs.getString("sensitive", null));
		assertEquals("5", prefs.getString("minTimes", null));
		assertFalse(prefs.getBoolean("deep_sleep_mode", true));
		assertEquals("Service update successfully", ShadowToast.getTextOfLatestToast());
		assertEquals(AccelerometerSensorService.class.getName(), service(shadowOf(activity).getNextStoppedService()));
		assertEquals(AccelerometerSensorService.class.getName(), service(shadowOf(activity).getNextStartedService()));

		// Reopening maps the stored strings back onto the spinner entries and the checkbox.
		SensorActivity again = open();
		assertEquals("3", ((Spinner) again.findViewById(R.id.accel_sensor_sensitive)).getSelectedItem());
		assertEquals("5", ((Spinner) again.findViewById(R.id.accel_sensor_shake_times)).getSelectedItem());
		assertFalse(((CheckBox) again.findViewById(R.id.accel_sensor_deep_sleep)).isChecked());
	}

	/** An unknown stored threshold selects the 2.5 entry; the 2 entry is stored as "2.0". */
	@Test
	public void sensitivityMapsBetweenStoredValueAndEntry() {
		prefs.edit().putString("sensitive", "1.7").commit();
		SensorActivity activity = open();
		Spinner sensitive = (Spinner) activity.findViewById(R.id.accel_sensor_sensitive);
		assertEquals("2.5", sensitive.getSelectedItem());

		// Position 1 is the "2" entry; it goes to "2.0" when stored and back to "2" on reopening.
		sensitive.setSelection(1);
		activity.findViewById(R.id.accel_sensor_update).performClick();
		assertEquals("2.0", prefs.getString("sensitive", null));
		assertEquals("2", ((Spinner) open().findViewById(R.id.accel_sensor_sensitive)).getSelectedItem());
	}

	@Test
	public void deviceAdminButtonAsksForAdminAndDisablesItself() {
		SensorActivity activity = open();
		View button = activity.findViewById(R.id.request_device_admin);
		// The request carries the admin receiver as EXTRA_DEVICE_ADMIN, and the button is disabled
		// at once, before any result comes back.
		button.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, intent.getAction());
		assertEquals(new ComponentName(context, LockScreenAdminReceiver.class),
				intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		assertFalse(button.isEnabled());
	}

	@Test
	public void uninstallRemovesAdminFirstThenOpensUninstall() {
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName admin = new ComponentName(context, LockScreenAdminReceiver.class);
		// Admin is active before opening, so the first uninstall click has an admin to remove.
		shadowOf(dpm).setActiveAdmin(admin);
		SensorActivity activity = open();
		assertFalse(activity.findViewById(R.id.request_device_admin).isEnabled());
		// With admin active, uninstall only removes it and finishes; no uninstall screen opens
		// yet.
		activity.findViewById(R.id.uninstall).performClick();
		assertFalse(dpm.isAdminActive(admin));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());

		activity = open();
		// Without admin, the same button opens the system uninstall screen for this package and
		// finishes.
		activity.findViewById(R.id.uninstall).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, intent.getAction());
		assertEquals("package:ribbon.dinh.SmartScreenLocker", intent.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aboutOpensAboutActivity() {
		SensorActivity activity = open();
		activity.findViewById(R.id.about).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), service(intent));
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		// The content frame's first child is the about layout's root; its first view holds the app
		// name.
		ViewGroup content = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("SmartScreenLocker", ((TextView) content.getChildAt(0)).getText().toString());
	}

	@Test
	public void helpButtonsOpenTheirDialogsAndCloseCloses() {
		SensorActivity activity = open();
		// Buttons and topics pair by index; the first text in each dialog must contain its topic
		// word.
		int[] buttons = { R.id.bt_prox_quest, R.id.bt_accel_quest, R.id.bt_deep_mode_quest };
		String[] topics = { "proximity", "Shake", "Deep sleep" };
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			// The help text is the first child of the close button's parent.
			ViewGroup help = (ViewGroup) dialog.findViewById(R.id.btClose).getParent();
			assertTrue(((TextView) help.getChildAt(0)).getText().toString().contains(topics[i]));
			// Close dismisses the dialog, so on the next pass getLatestDialog returns the next
			// help dialog.
			dialog.findViewById(R.id.btClose).performClick();
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void backClosesTheScreen() {
		SensorActivity activity = open();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
