package ribbon.dinh.SmartScreenLocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Starts each enabled sensor service, but only when start-on-boot is on. All three flags default
 * to true, as on the settings screen.
 */
public class SensorAutoStartReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent I) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean startOnBoot = sharedPreferences.getBoolean(Constants.startOnBoot, true);
		boolean proximityControl = sharedPreferences.getBoolean(Constants.proximityControl, true);
		boolean accelerometerControl = sharedPreferences.getBoolean(Constants.accelerometerControl, true);
		
		if(startOnBoot) {
			if(proximityControl) {
				Intent ia = new Intent(context, ProximitySensorService.class);
				context.startService(ia);
			}
			if(accelerometerControl) {
				Intent ib = new Intent(context, AccelerometerSensorService.class);
				context.startService(ib);
			}
		}
	}
}
