/*
 * Restarts the sensor service named by the "type" extra, but only if that service's control
 * preference, defaulting to true, still allows it. The extra must equal exactly
 * "AccelerometerSensorService" or "ProximitySensorService". A missing or unknown type, or a
 * disabled service, leaves the intent with no component, so nothing starts. The class also holds
 * helpers that append timestamped lines to a log file on external storage.
 */
package ribbon.dinh.SmartScreenLocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SensorRestartServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		Intent i = new Intent();
		String type = intent.getStringExtra("type");
		if (type != null) {
			if(type.equals("AccelerometerSensorService")) {
				boolean accelerometerControl = sharedPreferences.getBoolean(Constants.accelerometerControl, true);
				if(accelerometerControl) {
					i.setClass(context.getApplicationContext(), AccelerometerSensorService.class);
				}
			} else if(type.equals("ProximitySensorService")) {
				boolean proximityControl = sharedPreferences.getBoolean(Constants.proximityControl, true);
				if(proximityControl) {
					i.setClass(context.getApplicationContext(), ProximitySensorService.class);
				}
			}
			// A component is set only by setClass in one of the allowed branches above, so this
			// check is what skips disabled or unknown types.
			if (i.getComponent() != null)
				context.startService(i);
		}
	}
	
	/**
	 * Creates the "SSL logs" folder under external storage if it is missing, then appends one line
	 * made of the message, "---" and a timestamp to log.txt; FileWriter opens in append mode, and
	 * any I/O error is passed to the caller.
	 */
	private void writeToSdcard(String message) throws Exception {
		Long tsLong = System.currentTimeMillis();
		File sdCard = new File(Environment.getExternalStorageDirectory() + "/" + "SSL logs");
		if (!sdCard.exists()) {
	         sdCard.mkdirs();
	    }
		File noteFile = new File(sdCard, "log.txt");
		BufferedWriter writer = new BufferedWriter(new FileWriter(noteFile, true));
		// The hh pattern gives a 12-hour hour with no AM/PM field.
		writer.write(message + "---" + getDate(tsLong, "dd/MM/yyyy hh:mm:ss.SSS"));
		writer.newLine();
		writer.flush();
		writer.close();
	}
	/**
	 * Formats epoch milliseconds with the given SimpleDateFormat pattern, using the default locale
	 * and time zone.
	 */
	private String getDate(long milliSeconds, String dateFormat) {
		// Create a DateFormatter object for mDisplaying date in specified format.
		DateFormat formatter = new SimpleDateFormat(dateFormat);
		// Create a calendar object that will convert the date and time value in milliseconds to date.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);
		return formatter.format(calendar.getTime());                                           
	 }
}
