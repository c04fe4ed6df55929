/*
 * Covers the components that run without the settings screen: the proximity service, the lock and
 * wake activities, the boot and restart receivers, the widget and the admin declaration in the
 * manifest. Readings, broadcasts and clicks go through Robolectric shadows, and each check reads
 * what was then started, held or stored. Timed checks use real Thread.sleep for the service's
 * windows and advance the main looper only for delayed work posted there. HomeScreen makes updates
 * sent by provider reach the widget IDs that getViewFor reads.
 */
package ribbon.dinh.SmartScreenLocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The parts that run without the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundTest.HomeScreen.class)
public class BackgroundTest {

	/** The home screen's part: an update by provider reaches that provider's widgets. */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Looks up every widget ID of the provider and reuses the ID-based update, so views
			// pushed by provider are stored per widget.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	private void send(Intent intent) {
		context.sendBroadcast(intent);
		// Receivers run on the main looper, so it is idled before the caller checks their effects.
		ShadowLooper.idleMainLooper();
	}

	private String nextStartedService() {
		Intent intent = app.getNextStartedService();
		// Null when no service was started, which lets a test show that exactly one service
		// started.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** Covers (0) or uncovers (5, the test sensor's maximum range) the proximity sensor. */
	private void proximity(float reading) {
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { reading }).build());
	}

	@Test
	public void proximityCoverThenUncoverInWindowLocksOrWakes() throws Exception {
		// The service's window in milliseconds: an uncovering counts only if it comes 100 to 300
		// ms after the last covering.
		prefs.edit().putString("beginTime", "100").putString("endTime", "300").commit();
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// Sets the range that proximity(5) sends as uncovered.
		shadowOf(sensor).setMaximumRange(5);
		shadowOf(sensors).addSensor(sensor);
		// The sensor is added before the service is created, so it is there whenever the service
		// looks one up.
		ServiceController<ProximitySensorService> service = Robolectric.buildService(ProximitySensorService.class)
				.create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification(8686);
		assertEquals("Proximity Sensor", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.lock_icon, notification.icon);

		proximity(0);
		proximity(5);
		// Trace: covered and uncovered at about 0 ms, under 100, so nothing happens; 150 ms after
		// that same covering, another uncovering falls inside the window and locks.
		assertNull("uncovered before beginTime", app.getNextStartedActivity());
		Thread.sleep(150);
		proximity(5);
		assertEquals(LockScreenActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

		shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		proximity(0);
		Thread.sleep(150);
		proximity(5);
		// The screen is off, so a match would wake it, but the lock about 150 ms earlier started a
		// 3000 ms cooldown.
		assertNull("inside the 3000 ms cooldown", ShadowPowerManager.getLatestWakeLock());
		Thread.sleep(3000);
		proximity(0);
		Thread.sleep(350);
		proximity(5);
		assertNull("uncovered after endTime", ShadowPowerManager.getLatestWakeLock());
		proximity(0);
		Thread.sleep(150);
		// A match while the screen is off takes a wake lock rather than starting the lock screen.
		proximity(5);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertNull(app.getNextStartedActivity());
		// Advancing the main looper by 3001 ms runs the release that was posted for 3000 ms after
		// the wake.
		ShadowLooper.idleMainLooper(3001, TimeUnit.MILLISECONDS);
		assertFalse("released, so the screen can time out", ShadowPowerManager.getLatestWakeLock().isHeld());

		service.destroy();
		assertNull(shadowOf(notifications).getNotification(8686));
		// Nothing else was broadcast in this test, so the first broadcast is the restart sent on
		// destroy.
		Intent restart = app.getBroadcastIntents().get(0);
		assertEquals("rb.Restart", restart.getAction());
		assertEquals("ProximitySensorService", restart.getStringExtra("type"));
	}

	@Test
	public void lockScreenActivityLocksOnlyAsAdmin() {
		KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		// setup runs create through resume; onCreate finishes the activity on both paths.
		Activity activity = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
		assertFalse(keyguard.isKeyguardLocked());
		assertEquals("Please active Device Admin to lock screen", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());

		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Marks the receiver as the active admin, so lockNow locks the keyguard in the shadow.
		shadowOf(dpm).setActiveAdmin(new ComponentName(context, LockScreenAdminReceiver.class));
		// Clears the first run's toast, so assertNull proves that the admin path shows none.
		ShadowToast.reset();
		activity = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
		assertTrue(keyguard.isKeyguardLocked());
		assertNull(ShadowToast.getLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void wakeScreenUpActivityWakesTheScreenAndCloses() {
		Intent intent = new Intent("ribbon.dinh.wakeupactivity");
		ResolveInfo resolved = context.getPackageManager().resolveActivity(intent, 0);
		assertEquals(WakeScreenUpActivity.class.getName(), resolved.activityInfo.name);
		Activity activity = Robolectric.buildActivity(WakeScreenUpActivity.class, intent).create().get();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// Held once and already released by the end of onCreate.
		assertEquals(1, shadowOf(lock).getTimesHeld());
		assertFalse(lock.isHeld());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bootStartsEnabledServicesWhenStartOnBoot() {
		// Proximity is off while start-on-boot and the accelerometer stay at their defaults, so
		// boot starts the accelerometer service alone.
		prefs.edit().putBoolean(Constants.proximityControl, false).commit();
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(AccelerometerSensorService.class.getName(), nextStartedService());
		assertNull(nextStartedService());

		// With start-on-boot off, boot starts nothing, even though the accelerometer control is
		// still on.
		prefs.edit().putBoolean(Constants.startOnBoot, false).commit();
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(nextStartedService());
	}

	@Test
	public void restartStartsTheNamedServiceOnlyWhenItsControlIsOn() {
		// The type extra names the service; proximity is on by default, so it restarts.
		send(new Intent("rb.Restart").putExtra("type", "ProximitySensorService"));
		assertEquals(ProximitySensorService.class.getName(), nextStartedService());

		prefs.edit().putBoolean(Constants.accelerometerControl, false).commit();
		// The accelerometer's control is off, so its restart request is ignored.
		send(new Intent("rb.Restart").putExtra("type", "AccelerometerSensorService"));
		assertNull(nextStartedService());
	}

	@Test
	public void widgetUpdateBuildsLockImageThatOpensLockScreen() {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int id = shadowOf(manager).createWidget(LockScreenWidgetReceiver.class, R.layout.widget_layout);
		// Drops any start caused by creating the widget, so the next start comes from the update
		// below.
		app.clearStartedServices();
		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		Intent start = app.getNextStartedService();
		assertEquals(LockScreenService.class.getName(), start.getComponent().getClassName());

		// Runs the service's work synchronously with the intent the receiver sent.
		Robolectric.buildIntentService(LockScreenService.class, start).handleIntent();
		// Clicking the lock image fires the pending intent that the service set on it.
		shadowOf(manager).getViewFor(id).findViewById(R.id.lock_img).performClick();
		assertEquals(LockScreenActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void adminReceiverIsDeclaredWithForceLock() throws Exception {
		Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(context.getPackageName());
		ResolveInfo receiver = context.getPackageManager()
				.queryBroadcastReceivers(enabled, PackageManager.GET_META_DATA).get(0);
		assertEquals(LockScreenAdminReceiver.class.getName(), receiver.activityInfo.name);
		assertEquals(android.Manifest.permission.BIND_DEVICE_ADMIN, receiver.activityInfo.permission);
		// DeviceAdminInfo parses the declared policies and throws if they cannot be read, which is
		// why the test throws Exception.
		assertTrue(new DeviceAdminInfo(context, receiver).usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
	}
}
