/*
 * Runs as a sticky background service that listens to the accelerometer, counts strong jolts and
 * reacts when enough arrive within a time window. With the screen on it starts LockScreenActivity;
 * with the screen off it schedules a repeating alarm that fires an activity intent. Thresholds and
 * the deep_sleep_mode switch are read from default shared preferences in onStartCommand, which
 * also posts an ongoing notification and may register ScreenReceiver. onDestroy undoes all of this
 * and broadcasts rb.Restart, while the static isRunning flag lets other classes query the state.
 */
package ribbon.dinh.SmartScreenLocker;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class AccelerometerSensorService extends Service implements SensorEventListener {

	private SensorManager sensorManager;
	private Sensor accelerometerSensor;
	private SharedPreferences sharedPreferences;
	private PowerManager powerManager;
	/**
	 * Tri-state: null before onStartCommand and again after onDestroy, true while running; it is
	 * never set to false, so callers must handle null.
	 */
	private static Boolean isRunning = null;
	private NotificationManager notificationManager;
	private AlarmManager alarmManager;
	private PendingIntent pendingIntent;
	private ScreenReceiver screenReceiver;
	private Intent broadcast_registered;

	/**
	 * Minimum gap between two counted jolts, also used to size MAX_TOTAL_DURATION_OF_SHAKE.
	 */
	private int SHAKE_SLOP_TIME_MS = 200;
	private int MIN_DIRECTION_CHANGE;
	private int MAX_TOTAL_DURATION_OF_SHAKE;
	private float MIN_FORCE;

	/**
	 * Static timestamp of the last trigger; until it is 1000 ms old every event is ignored, and
	 * zero means no trigger yet.
	 */
	private static long lastEvent = 0;
	private long lastUpdate;
	private long currentTime;

	/**
	 * These four fields describe the shake in progress and are always cleared together by
	 * resetShakeParameters.
	 */
	private long firstDirectionChangeTime = 0;
	private long lastDirectionChangeTime = 0;
	private int directionChangeCount = 0;
	private long mShakeTimestamp;

	private static int notificationId = 6868;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		accelerometerSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		// SENSOR_DELAY_FASTEST delivers samples as often as the hardware allows; onSensorChanged
		// itself thins them to one per 100 ms.
		sensorManager.registerListener(this, accelerometerSensor,
				SensorManager.SENSOR_DELAY_FASTEST);

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		powerManager = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
	
		// parseInt throws NumberFormatException if the stored string is not an integer; the
		// default requires 2 counted jolts.
		MIN_DIRECTION_CHANGE = Integer
				.parseInt(sharedPreferences.getString("minTimes", "2"));
		// The window is the larger of count*200+400 and 2000 ms: minTimes 2 gives 800, so 2000;
		// minTimes 10 gives 2400.
		MAX_TOTAL_DURATION_OF_SHAKE = MIN_DIRECTION_CHANGE * SHAKE_SLOP_TIME_MS + SHAKE_SLOP_TIME_MS *2 >= 2000?
										MIN_DIRECTION_CHANGE * SHAKE_SLOP_TIME_MS + SHAKE_SLOP_TIME_MS *2 : 2000;
		// Threshold in multiples of gravity; a phone at rest measures about 1, so the default
		// needs roughly 2.5 g.
		MIN_FORCE = Float.parseFloat(sharedPreferences.getString("sensitive",
				"2.5F"));
		isRunning = true;

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		NotificationCompat.Builder notification = new NotificationCompat.Builder(this);
		notification.setSmallIcon(R.drawable.lock_icon);
		notification.setContentTitle("Accelerometer Sensor");
		notification.setContentText("Service started successfully");
		notification.setOngoing(true);
		notification.setWhen(0);

		// A fixed id makes each restart replace the same notification and lets onDestroy cancel
		// it.
		notificationManager.notify(notificationId, notification.build());

		if (sharedPreferences.getBoolean("deep_sleep_mode", true)) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_SCREEN_ON);
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			screenReceiver = new ScreenReceiver();
			broadcast_registered = registerReceiver(screenReceiver, intentFilter);
			Log.e("Ribbon", "Screen receiver registered");
		}


		// START_STICKY asks the system to recreate the service after it is killed; the intent
		// argument, possibly null then, is not read.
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
		if(broadcast_registered != null){
			unregisterReceiver(screenReceiver);
		}
		// Releases any wake lock ScreenReceiver still holds so it does not outlive the service.
		if(screenReceiver != null && screenReceiver.screenWakeLock != null && screenReceiver.screenWakeLock.isHeld())
			screenReceiver.screenWakeLock.release();
		// Announces the stop with action rb.Restart and a type extra naming this service.
		Intent intent = new Intent("rb.Restart");
		intent.putExtra("type", "AccelerometerSensorService");
		this.sendBroadcast(intent);
		super.onDestroy();
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		currentTime = System.currentTimeMillis();

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

			// Cooldown: after a trigger, all samples in the next 1000 ms are dropped.
			if (lastEvent == 0 || currentTime - lastEvent >= 1000) {
				
				// A pending shake whose last strong sample is older than the window is discarded
				// before this sample is judged.
				if(lastDirectionChangeTime != 0 && currentTime - lastDirectionChangeTime >= MAX_TOTAL_DURATION_OF_SHAKE){
					resetShakeParameters();
				}
				// Tính toán lực của gia tốc kế:->>>
				if (currentTime - lastUpdate > 100) {
					// Samples less than 100 ms after the last processed one are skipped;
					// lastUpdate starts at 0, so the first always passes.
					lastUpdate = currentTime;

					float x = event.values[0];
					float y = event.values[1];
					float z = event.values[2];
					// Magnitude of acceleration in units of g: lying flat (0, 0, 9.81) gives 1.0;
					// (19.6, 0, 9.81) gives sqrt(4+1), about 2.24, still below 2.5.
					float gForce = (float) Math.sqrt((x / SensorManager.GRAVITY_EARTH)
							* (x / SensorManager.GRAVITY_EARTH)
							+ (y / SensorManager.GRAVITY_EARTH)
							* (y / SensorManager.GRAVITY_EARTH)
							+ (z / SensorManager.GRAVITY_EARTH)
							* (z / SensorManager.GRAVITY_EARTH));

					Log.d("Ribbon", "totalMovement: " + gForce);

					if (gForce > MIN_FORCE) {
						Log.e("Ribbon", "totalMovement: " + gForce
								+ "---MIN_FORCE: " + MIN_FORCE);

						// Dem so lan rung lac:
						lastDirectionChangeTime = currentTime;
						// The first strong sample opens the window that totalDuration is measured
						// from.
						if (firstDirectionChangeTime == 0) {
							firstDirectionChangeTime = currentTime;
						}
						Log.e("Ribbon",
								"now - (mShakeTimestamp + SHAKE_SLOP_TIME_MS): "
										+ (currentTime - (mShakeTimestamp + SHAKE_SLOP_TIME_MS)));

						// Strong samples within 200 ms of the last counted one are not counted
						// again; a zero mShakeTimestamp lets the first one count.
						if (mShakeTimestamp + SHAKE_SLOP_TIME_MS <= currentTime) {
						
							mShakeTimestamp = currentTime;
							directionChangeCount++;
							Log.e("Ribbon", "directionChangeCount: "
									+ directionChangeCount
									+ "---MIN_DIRECTION_CHANGE: "
									+ MIN_DIRECTION_CHANGE);

							long totalDuration = currentTime
									- firstDirectionChangeTime;
							
							Log.e("Ribbon", "totalDuration: " + totalDuration
									+ "---MAX_TOTAL_DURATION_OF_SHAKE: "
									+ MAX_TOTAL_DURATION_OF_SHAKE);

							// With defaults, counted jolts at t and t+300 give count 2 and
							// duration 300, under 2000, so the lock fires.
							if (directionChangeCount >= MIN_DIRECTION_CHANGE) {
								if (totalDuration <= MAX_TOTAL_DURATION_OF_SHAKE) {
									Log.e("Ribbon", "-----Shake-----: "  + powerManager.isScreenOn());
									if (powerManager.isScreenOn()) {
										Intent lockScreenIntent = new Intent(this,
												LockScreenActivity.class);
										lockScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(lockScreenIntent);
									} else {
										// Screen is off: fire the wake-up activity through a repeating alarm
										Intent wakeUpActivity = new Intent("ribbon.dinh.wakeupactivity");
										// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent
										// with request code 6688; this instance is what
										// cancelAlarmManager later cancels.
										pendingIntent = PendingIntent.getActivity(getBaseContext(), 6688, wakeUpActivity, PendingIntent.FLAG_CANCEL_CURRENT);
										
										alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
										long currenttime = System.currentTimeMillis();
										long interval = 100;
										alarmManager.setRepeating(
												AlarmManager.RTC_WAKEUP,
												currenttime, interval,pendingIntent);
										
										try {
											// The 150 ms pause lies between scheduling the alarm
											// and the cancel that follows; if interrupted, the
											// alarm is cancelled at once.
											Thread.sleep(150);
										} catch (InterruptedException e1) {
											e1.printStackTrace();
											cancelAlarmManager();
										}
										
									}

									

									// Starts the 1000 ms cooldown checked at the top of this
									// method.
									lastEvent = System.currentTimeMillis();

									resetShakeParameters();
									cancelAlarmManager();
								} else {
									// Enough jolts but spread too long: counting restarts from
									// zero.
									resetShakeParameters();
									cancelAlarmManager();
								}

							}
						}
					}
				}
			}
		}
	}

	/**
	 * Clearing mShakeTimestamp lets the next strong sample count immediately.
	 */
	private void resetShakeParameters() {
		firstDirectionChangeTime = 0;
		lastDirectionChangeTime = 0;
		directionChangeCount = 0;
		mShakeTimestamp = 0;

	}

	/**
	 * Inner class using the service's powerManager: holds a partial wake lock, which keeps the CPU
	 * running, while the screen is off and releases it when the screen turns on.
	 */
	public class ScreenReceiver extends BroadcastReceiver {
		private PowerManager.WakeLock screenWakeLock;
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				Log.e("Ribbon", "Screen is off");
				screenWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "screenReceiver");
				screenWakeLock.acquire();
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				Log.e("Ribbon", "Screen is on");
				if(screenWakeLock != null && screenWakeLock.isHeld())
					screenWakeLock.release();
			}
		}

	}

	/**
	 * Does nothing unless an alarm was scheduled during this service's life.
	 */
	private void cancelAlarmManager() {
		if(pendingIntent != null && alarmManager != null)
			alarmManager.cancel(pendingIntent);		
	}
	
}
