/*
 * Sticky background service that watches the proximity sensor and treats a cover-then-uncover
 * gesture as a command. If the uncover comes between beginTime and endTime ms after the last
 * covered reading, a dark screen is woken with a 3-second full wake lock, and a lit screen gets
 * LockScreenActivity. Bounds come from shared preferences, read once in onStartCommand, which also
 * posts an ongoing notification. onDestroy removes it and broadcasts rb.Restart, and the static
 * isRunning flag reports the state.
 */
package ribbon.dinh.SmartScreenLocker;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

public class ProximitySensorService extends Service implements SensorEventListener {

	private SensorManager sensorManager;
	private Sensor proximitySensor;
	private SharedPreferences sharedPreferences;
	private PowerManager powerManager;
	/**
	 * Null before start and after onDestroy, true while running; never false.
	 */
	private static Boolean isRunning = null;
	private NotificationManager notificationManager;

	/**
	 * Gesture bounds in ms, read once per start; parseInt throws if a stored value is not an
	 * integer.
	 */
	private int beginTime;
	private int endTime;

	/**
	 * Static time of the last trigger; a new one needs more than 3000 ms since it.
	 */
	private static long lastEvent = 0;
	/**
	 * Time of the latest covered reading; zero means no cover is pending.
	 */
	private long sensor_received;
	private static int notificationId = 8686;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		sensorManager.registerListener(this, proximitySensor,
				SensorManager.SENSOR_DELAY_FASTEST);
		powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		beginTime = Integer.parseInt(sharedPreferences.getString("beginTime", "1000"));
		endTime = Integer.parseInt(sharedPreferences.getString("endTime", "2000"));
		isRunning = true;
		
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				
		NotificationCompat.Builder notification = new NotificationCompat.Builder(this);
		notification.setSmallIcon(R.drawable.lock_icon);
		notification.setContentTitle("Proximity Sensor");
		notification.setContentText("Service started successfully");
		notification.setOngoing(true);
		notification.setWhen(0);
				
		notificationManager.notify(notificationId, notification.build());
		return Service.START_STICKY;
	}

	public static Boolean isRunning(){
		return isRunning;
	}
	@Override
	public void onDestroy() {
		sensorManager.unregisterListener(this);
		isRunning = null;
		notificationManager.cancel(notificationId);
		Intent intent = new Intent("rb.Restart");
		intent.putExtra("type", "ProximitySensorService");
		this.sendBroadcast(intent);
		super.onDestroy();
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		// Sensor covered: remember when the cover started
		if (event.values[0] == 0) {
			// Each further covered reading restarts the timer, so the duration counts from the
			// last one.
			sensor_received = System.currentTimeMillis();
		}

		// Computed even when no cover is pending; the sensor_received check below rejects that
		// case.
		long diff = System.currentTimeMillis() - sensor_received;
		// The uncovered reading must equal the sensor's maximum range. With the defaults, covering
		// at t and uncovering at t+1500 triggers, but t+800 or t+2500 does not. A 3000 ms cooldown
		// then applies.
		if (sensor_received != 0 && event.values[0] == proximitySensor.getMaximumRange() && diff >= beginTime
				&& diff <= endTime && System.currentTimeMillis() - lastEvent > 3000) {
			
			// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on, and the 3000 ms
			// timeout releases the lock without an explicit call.
			if(!powerManager.isScreenOn())
				powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "screenWakeLock").acquire(3000);
			else {
				Intent intent = new Intent(this, LockScreenActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			
			// Starting the cooldown and clearing sensor_received keeps a single cover from
			// triggering twice.
			lastEvent = System.currentTimeMillis();
			sensor_received = 0;

		}
	}
}
