/*
 * Drives AccelerometerSensorService with fake accelerometer readings sent through the shadow
 * SensorManager, then checks the activity it started, its notification, its wake lock and its
 * restart broadcast. Readings are spaced with real Thread.sleep calls: 210 ms clears the 200 ms
 * gap between counted readings, and 1000 ms clears the cooldown after a lock. FiringAlarms makes
 * each repeating alarm the service sets deliver its intent at once.
 */
package ribbon.dinh.SmartScreenLocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

/**
 * Shakes lock or wake the screen; and the rules of the shake window and its cooldown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccelerometerSensorServiceTest.FiringAlarms.class)
public class AccelerometerSensorServiceTest {

	/** The phone's part: a repeating alarm that starts now fires at once. */
	@Implements(AlarmManager.class)
	public static class FiringAlarms extends ShadowAlarmManager {
		@Implementation
		protected void setRepeating(int type, long triggerAtTime, long interval, PendingIntent operation) {
			super.setRepeating(type, triggerAtTime, interval, operation);
			try {
				// Sends the pending intent right after the alarm is recorded, so a test never has
				// to advance the alarm clock; a cancelled intent fails the test.
				operation.send();
			} catch (PendingIntent.CanceledException e) {
				throw new AssertionError(e);
			}
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
	private final SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	private final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	/** The cooldown is static, so a shake in another test must have passed. */
	@Before
	public void waitOutCooldown() throws Exception {
		Thread.sleep(1000);
		// Registers this test's accelerometer, so the service can find one and shake() can send
		// readings from it.
		shadowOf(sensors).addSensor(sensor);
	}

	/** One reading of about 3 g, over the default sensitivity of 2.5 g. */
	private void shake() {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { 0, 0, 30 }).build());
	}

	private String nextStartedActivity() {
		Intent intent = app.getNextStartedActivity();
		// Gives null when no activity was started, so a check can use assertNull to mean that
		// nothing was locked yet.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void shakesLockOrWakeTheScreen() throws Exception {
		// create and then startCommand(0, 1) run onCreate and then onStartCommand, with no flags
		// and start ID 1.
		ServiceController<AccelerometerSensorService> service = Robolectric.buildService(AccelerometerSensorService.class)
				.create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Accelerometer Sensor", shadowOf(notifications).getNotification(6868).extras.getString("android.title"));

		shake();
		// 210 ms is past the 200 ms gap, so the two readings count as two shakes; that meets the
		// default of 2 and locks.
		Thread.sleep(210);
		shake();
		assertEquals(LockScreenActivity.class.getName(), nextStartedActivity());

		Thread.sleep(1000);
		PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// With the screen reported off, the same two shakes start the wake action instead of the
		// lock screen.
		shadowOf(power).setIsInteractive(false);
		shake();
		Thread.sleep(210);
		shake();
		Intent wake = app.getNextStartedActivity();
		assertEquals("ribbon.dinh.wakeupactivity", wake.getAction());
		// The wake intent is implicit, so it is resolved through the manifest to find its
		// activity.
		assertEquals(WakeScreenUpActivity.class.getName(),
				context.getPackageManager().resolveActivity(wake, 0).activityInfo.name);

		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertEquals("screenReceiver", shadowOf(lock).getTag());
		assertTrue(lock.isHeld());
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper();
		assertFalse(lock.isHeld());

		// Cleared so that the restart broadcast sent by destroy is at index 0.
		app.clearBroadcastIntents();
		service.destroy();
		assertNull(shadowOf(notifications).getNotification(6868));
		Intent restart = app.getBroadcastIntents().get(0);
		assertEquals("rb.Restart", restart.getAction());
		assertEquals("AccelerometerSensorService", restart.getStringExtra("type"));
	}

	@Test
	public void shakesCountOncePerSlopInsideTheWindowThenCoolDown() throws Exception {
		ServiceController<AccelerometerSensorService> service = Robolectric.buildService(AccelerometerSensorService.class)
				.create().startCommand(0, 1);
		// Trace: readings at 0 and 120 ms fall within 200 ms and count once; after 2100 ms that
		// shake has left the 2000 ms window, so the count starts over at 1; 210 ms later it
		// reaches 2 and locks; the next pair comes straight after the lock, inside the 1000 ms
		// cooldown, so nothing starts.
		shake();
		Thread.sleep(120);
		shake();
		assertNull("two readings inside 200 ms count once", nextStartedActivity());
		Thread.sleep(2100);
		shake();
		assertNull("the earlier shake left the 2000 ms window", nextStartedActivity());
		Thread.sleep(210);
		shake();
		assertEquals(LockScreenActivity.class.getName(), nextStartedActivity());
		shake();
		Thread.sleep(210);
		shake();
		assertNull("inside the 1000 ms cooldown", nextStartedActivity());
		service.destroy();
	}
}
