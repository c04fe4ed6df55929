/*
 * Turns the screen on and shows over the lock screen for about three seconds, then closes. Window
 * flags turn the screen on and show it over the keyguard, and a full wake lock that causes wakeup
 * is taken with a 3000 ms timeout. onCreate then blocks for 3 seconds and calls finishJob, which
 * releases the lock if it is still held and finishes the activity.
 */
package ribbon.dinh.SmartScreenLocker;

import android.app.Activity;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

public class WakeScreenUpActivity extends Activity {

	private PowerManager powerManager;
	private PowerManager.WakeLock screenWakeLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		int flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		window.addFlags(flags);

		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		screenWakeLock = powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
						| PowerManager.ON_AFTER_RELEASE,
				"screenWakeLock");
		// The timeout releases the lock by itself after 3000 ms, so by the time finishJob runs it
		// may no longer be held, which is why finishJob checks isHeld first.
		screenWakeLock.acquire(3000);
		Log.e("LockerTag", "-----screenWakeLock.acquire()-----");

		// holds the activity hostage
		try {
			// Sleeping here blocks the UI thread in onCreate for the same 3000 ms as the wake lock
			// timeout.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Log.e("LockerTag", "-----screenWakeLock.release() with error-----");
			// After an interrupt, finishJob runs here and again below; the isHeld check keeps the
			// second call from releasing the lock twice.
			finishJob();
		}
		Log.e("LockerTag", "-----screenWakeLock.release()-----");
		finishJob();
	}

	private void finishJob() {
		if (screenWakeLock.isHeld()) {
			screenWakeLock.release();
		}
		finish();
	}
}
