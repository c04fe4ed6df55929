/*
 * When a broadcast arrives, starts each sensor service whose control flag is set, but only if the
 * start-on-boot flag is also set. These are the same preferences the settings screen writes, and
 * all default to true.
 */
package ribbon.dinh.SmartScreenLocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SensorAutoStartReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean startOnBoot = sharedPreferences.getBoolean(Constants.startOnBoot, true);
		boolean proximityControl = sharedPreferences.getBoolean(Constants.proximityControl, true);
		boolean accelerometerControl = sharedPreferences.getBoolean(Constants.accelerometerControl, true);
		
		// When the boot flag is off, neither service is started, whatever its own flag says.
		if(startOnBoot) {
			if(proximityControl) {
				context.startService(new Intent(context, ProximitySensorService.class));
			}
			if(accelerometerControl) {
				context.startService(new Intent(context, AccelerometerSensorService.class));
			}
		}
	}
}
