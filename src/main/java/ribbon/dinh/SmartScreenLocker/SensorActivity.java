/*
 * Settings screen that starts, stops and tunes two background sensor services and keeps their
 * settings in the default SharedPreferences. onCreate binds the views, reads the stored flags,
 * starts each enabled service and then restores the toggles, spinners and hints from stored
 * values. onCheckedChanged starts or stops a service when its toggle flips, enables or disables
 * its controls, writes its flag and recomputes the boot toggle through checkFeatureEnable. onClick
 * compares the update forms with the stored values and, only when something changed, writes them
 * and restarts the matching service. The screen also loads banner, interstitial and AdBuddiz ads.
 */
package ribbon.dinh.SmartScreenLocker;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.purplebrain.adbuddiz.sdk.AdBuddiz;

/**
 * One instance listens to both its buttons and its toggles, and both callbacks dispatch on the
 * view id; the three help buttons use the separate showQuestPopup listener instead.
 */
public class SensorActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	private static final String AD_BUDDIZ_ID = "YOUR_ADBUDDIZ_PUBLISHER_KEY";
	/**
	 * This and accelerometerEnable mirror the two sensor toggles and are read together by
	 * checkFeatureEnable; being static, they hold for the whole process and start as true until a
	 * toggle listener writes them.
	 */
	private static volatile boolean proximityEnable = true;
	private static volatile boolean accelerometerEnable = true;
	private ToggleButton proximity_sensor_on_off,
			accel_sensor_on_off;
	private ToggleButton start_on_boot;
	private EditText proximity_sensor_first_time, proximity_sensor_second_time;
	private Button proximity_sensor_update, accel_sensor_update,
			request_device_admin, uninstall, about;
	private ImageButton bt_prox_quest,bt_accel_quest,bt_deep_mode_quest;
	private CheckBox accel_sensor_deep_sleep;
	private Spinner accel_sensor_sensitive, accel_sensor_shake_times;
	private String[] accel_sensor_sensitive_data, accel_sensor_shake_times_data;
	private ArrayAdapter<String> accel_sensor_sensitive_adapter,
			accel_sensor_shake_times_adapter;
	private Intent intentProximityService, intentAccelerometerService;
	private SharedPreferences sharedPreferences;
	private DevicePolicyManager deviceManager;
	private ComponentName compName;
	// essential for admobs
	private AdView adView;
	private LinearLayout linearLayout;
	private InterstitialAd interstitial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensor_activity);

		// adbuddiz
		AdBuddiz.setPublisherKey(AD_BUDDIZ_ID);
		AdBuddiz.cacheAds(this);
		
		proximity_sensor_on_off = (ToggleButton) findViewById(R.id.proximity_sensor_on_off);
		
		accel_sensor_on_off = (ToggleButton) findViewById(R.id.accel_sensor_on_off);
		start_on_boot = (ToggleButton) findViewById(R.id.start_on_boot);

		proximity_sensor_first_time = (EditText) findViewById(R.id.proximity_sensor_first_time);
		proximity_sensor_second_time = (EditText) findViewById(R.id.proximity_sensor_second_time);
		
		proximity_sensor_update = (Button) findViewById(R.id.proximity_sensor_update);
		accel_sensor_update = (Button) findViewById(R.id.accel_sensor_update);
		request_device_admin = (Button) findViewById(R.id.request_device_admin);
		uninstall = (Button) findViewById(R.id.uninstall);
		about = (Button) findViewById(R.id.about);
		
		bt_prox_quest = (ImageButton) findViewById(R.id.bt_prox_quest);
		bt_accel_quest = (ImageButton) findViewById(R.id.bt_accel_quest);
		bt_deep_mode_quest = (ImageButton) findViewById(R.id.bt_deep_mode_quest);

		accel_sensor_deep_sleep = (CheckBox) findViewById(R.id.accel_sensor_deep_sleep);

		accel_sensor_sensitive = (Spinner) findViewById(R.id.accel_sensor_sensitive);
		accel_sensor_shake_times = (Spinner) findViewById(R.id.accel_sensor_shake_times);

		proximity_sensor_on_off.setOnCheckedChangeListener(this);
		accel_sensor_on_off.setOnCheckedChangeListener(this);
		start_on_boot.setOnCheckedChangeListener(this);
		proximity_sensor_update.setOnClickListener(this);
		accel_sensor_update.setOnClickListener(this);
		request_device_admin.setOnClickListener(this);
		uninstall.setOnClickListener(this);
		about.setOnClickListener(this);
		bt_prox_quest.setOnClickListener(showQuestPopup);
		bt_accel_quest.setOnClickListener(showQuestPopup);
		bt_deep_mode_quest.setOnClickListener(showQuestPopup);
		
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(SensorActivity.this);
		deviceManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		compName = new ComponentName(this, LockScreenAdminReceiver.class);

		// The request button is only clickable while this app is not yet an active device admin.
		if (deviceManager.isAdminActive(compName)) {
			request_device_admin.setEnabled(false);
		} else {
			request_device_admin.setEnabled(true);
		}

		intentProximityService = new Intent(SensorActivity.this,
				ProximitySensorService.class);
		intentAccelerometerService = new Intent(SensorActivity.this,
				AccelerometerSensorService.class);

		// These three flags are read before any toggle is set, because setting the toggles can
		// fire listeners that overwrite the same preferences; every flag defaults to true on a
		// fresh install.
		boolean proximityControl = sharedPreferences.getBoolean(
				Constants.proximityControl, true);
		boolean accelerometerControl = sharedPreferences.getBoolean(
				Constants.accelerometerControl, true);
		boolean startOnBoot = sharedPreferences.getBoolean(
				Constants.startOnBoot, true);
		// The services are started here even if the toggle listener later starts them too; the
		// active methods check isRunning, so a running service is not started twice.
		if (proximityControl) {
			activeProximityService();
		}
		if (accelerometerControl) {
			activeAccelerometerService();
		}
		// Spinner positions carry meaning: sensitivity positions 0 to 4 map to 1.5F to 3.5F in
		// steps of 0.5, and the shake-times position is minTimes minus one, so these arrays must
		// keep that order.
		accel_sensor_sensitive_data = getResources().getStringArray(
				R.array.sensitive_values);
		accel_sensor_shake_times_data = getResources().getStringArray(
				R.array.shake_times);

		accel_sensor_sensitive_adapter = new ArrayAdapter<String>(
				SensorActivity.this, R.layout.r_simple_spinner_item,
				accel_sensor_sensitive_data);
		accel_sensor_shake_times_adapter = new ArrayAdapter<String>(
				SensorActivity.this, R.layout.r_simple_spinner_item,
				accel_sensor_shake_times_data);
		accel_sensor_sensitive.setAdapter(accel_sensor_sensitive_adapter);
		accel_sensor_shake_times.setAdapter(accel_sensor_shake_times_adapter);

		// setChecked only fires onCheckedChanged when the state actually changes, so the enabled
		// state of the proximity controls depends on the toggle's starting state.
		proximity_sensor_on_off.setChecked(sharedPreferences.getBoolean(
				Constants.proximityControl, true));

		// Times are stored as millisecond strings and shown as whole seconds by integer division;
		// for example a stored "2500" shows as 2s.
		int begin_time_sp = Integer.parseInt(sharedPreferences.getString("beginTime", "1000"))/1000;
		proximity_sensor_first_time.setHint("Time before tracking (seconds): " + begin_time_sp + "s");
		
		int end_time_sp = Integer.parseInt(sharedPreferences.getString("endTime", "2000"))/1000;
		proximity_sensor_second_time.setHint("Time to finish tracking (seconds): " + end_time_sp + "s");
		
		accel_sensor_on_off.setChecked(sharedPreferences.getBoolean(
				Constants.accelerometerControl, true));

		accel_sensor_deep_sleep.setChecked(sharedPreferences.getBoolean(
				"deep_sleep_mode", true));

		// Float.parseFloat accepts the trailing F in the default "2.5F", while values written
		// later by onClick look like "2.5".
		float position_sensitive_sp = Float.parseFloat(sharedPreferences
				.getString("sensitive", "2.5F"));
		int position_shake_times = Integer.parseInt(sharedPreferences
				.getString("minTimes", "2"));
		// Converts the count into a spinner position; for example the default of 2 shakes selects
		// position 1.
		position_shake_times -= 1;

		int position_sensitive = 0;
		// Exact float comparison works here because onClick writes only these same literals
		// through String.valueOf, so "1.5" parses back to exactly 1.5F; any other stored value
		// falls through to position 2.
		if (position_sensitive_sp == 1.5F) {
			position_sensitive = 0;
		} else if (position_sensitive_sp == 2.0F) {
			position_sensitive = 1;
		} else if (position_sensitive_sp == 2.5F) {
			position_sensitive = 2;
		} else if (position_sensitive_sp == 3.0F) {
			position_sensitive = 3;
		} else if (position_sensitive_sp == 3.5F) {
			position_sensitive = 4;
		} else {
			position_sensitive = 2; // auto default
		}
		accel_sensor_sensitive.setSelection(position_sensitive);
		Log.e("LockerTag", "position_sensitive: " + position_sensitive);
		accel_sensor_shake_times.setSelection(position_shake_times);

		// This runs after the sensor toggles, whose listeners may have forced the boot toggle
		// through checkFeatureEnable. It puts back the boot choice read before they ran.
		start_on_boot.setChecked(startOnBoot);

		// Create the adView.
		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(AD_UNIT_ID);
		linearLayout = (LinearLayout) findViewById(R.id.adContainer);
		// Add the AdView to the view hierarchy. The view will have no size
		// until the ad is loaded.
		linearLayout.addView(adView);
		// Initiate a generic request to load it with an ad.
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		// Create an interstitial ad
		interstitial = new InterstitialAd(SensorActivity.this);
		interstitial.setAdUnitId(AD_UNIT_ID);
		// Create ad request.
		AdRequest adRequestInt = new AdRequest.Builder().build();
		// Begin loading your interstitial.
		interstitial.loadAd(adRequestInt);

		Toast.makeText(
				SensorActivity.this,
				"Please make sure that click Update button before quit if you made a change",
				Toast.LENGTH_LONG).show();

		// adbuddiz
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (!AdBuddiz.isReadyToShowAd(SensorActivity.this))
					;

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AdBuddiz.showAd(SensorActivity.this);
					}
				});
			}
		}).start();

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.proximity_sensor_on_off:
			// The static flag is written before checkFeatureEnable runs, since that method decides
			// the boot toggle from both flags.
			proximityEnable = isChecked;
			if (proximityEnable == true) {
				activeProximityService();
				proximity_sensor_first_time.setEnabled(true);
				proximity_sensor_second_time.setEnabled(true);
				proximity_sensor_update.setEnabled(true);
			} else {
				stopService(intentProximityService);
				proximity_sensor_first_time.setEnabled(false);
				proximity_sensor_second_time.setEnabled(false);
				proximity_sensor_update.setEnabled(false);
			}
			// commit writes synchronously, so a service started in the same call can already read
			// the new value.
			sharedPreferences.edit()
					.putBoolean(Constants.proximityControl, isChecked).commit();
			// checkFeatureEnable calls setChecked on the boot toggle, which fires this same
			// listener for start_on_boot and overwrites the stored boot flag.
			checkFeatureEnable();
			break;
		case R.id.accel_sensor_on_off:
			Log.e("LockerTag", "isChecked: " + isChecked);
			accelerometerEnable = isChecked;
			if (accelerometerEnable == true) {
				activeAccelerometerService();
				accel_sensor_sensitive.setEnabled(true);
				accel_sensor_shake_times.setEnabled(true);
				accel_sensor_update.setEnabled(true);
				accel_sensor_deep_sleep.setEnabled(true);
			} else {
				stopService(intentAccelerometerService);
				accel_sensor_sensitive.setEnabled(false);
				accel_sensor_shake_times.setEnabled(false);
				accel_sensor_update.setEnabled(false);
				accel_sensor_deep_sleep.setEnabled(false);
			}
			sharedPreferences
					.edit()
					.putBoolean(Constants.accelerometerControl, isChecked)
					.commit();
			checkFeatureEnable();
			break;
		// The boot toggle only stores its state; SensorAutoStartReceiver reads it.
		case R.id.start_on_boot:
			sharedPreferences.edit()
					.putBoolean(Constants.startOnBoot, isChecked).commit();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.proximity_sensor_update:
			// The stored values serve as the fallback for blank fields and as the baseline for
			// detecting a change.
			int beginTime = Integer.parseInt(sharedPreferences.getString(
					"beginTime", "1000"));
			int endTime = Integer.parseInt(sharedPreferences.getString(
					"endTime", "2000"));

			// Input value
			int begin_second;
			if (!proximity_sensor_first_time.getText().toString().equals("")) {
				begin_second = Integer.parseInt(proximity_sensor_first_time
						.getText().toString());
				// User input is in seconds and stored in milliseconds; for example typing 3 gives
				// 3000.
				begin_second = begin_second * 1000;
			} else {
				begin_second = beginTime;
			}

			int end_second;
			if (!proximity_sensor_second_time.getText().toString().equals("")) {
				end_second = Integer.parseInt(proximity_sensor_second_time
						.getText().toString());
				end_second = end_second * 1000;
			} else {
				end_second = endTime;
			}

			// Both times are rewritten and the service restarted only if at least one of them
			// differs; if neither differs, nothing is written and no toast is shown.
			if (beginTime != begin_second || endTime != end_second) {
				sharedPreferences.edit()
						.putString("beginTime", String.valueOf(begin_second))
						.commit();
				sharedPreferences.edit()
						.putString("endTime", String.valueOf(end_second))
						.commit();

				Toast.makeText(SensorActivity.this,
						"Service update successfully", Toast.LENGTH_SHORT)
						.show();
				restartProximityService();
			}
			break;

		case R.id.accel_sensor_update:
			// Inverts the mapping used in onCreate; position 1 has no case and keeps the 2.0F
			// default, so for example position 3 stores "3.0" and position 1 stores "2.0".
			float position_sensitive = 2.0F; // default auto
			switch (accel_sensor_sensitive.getSelectedItemPosition()) {
			case 0:
				position_sensitive = 1.5F;
				break;
			case 2:
				position_sensitive = 2.5F;
				break;
			case 3:
				position_sensitive = 3.0F;
				break;
			case 4:
				position_sensitive = 3.5F;
				break;
			}
			// Position 0 means one shake, so the stored minTimes runs from 1 upward.
			int position_shake_times = accel_sensor_shake_times
					.getSelectedItemPosition() + 1;

			float position_sensitive_sp = Float
					.parseFloat(sharedPreferences.getString("sensitive", "2.5F"));
			int position_shake_times_sp = Integer
					.parseInt(sharedPreferences.getString("minTimes", "2"));

			boolean deepsleep = accel_sensor_deep_sleep.isChecked();
			boolean deepsleep_sp = sharedPreferences.getBoolean(
					"deep_sleep_mode", true);

			// A change in any one of the three settings writes all three and restarts the
			// accelerometer service once.
			if ((position_sensitive != position_sensitive_sp)
					|| (position_shake_times != position_shake_times_sp)
					|| (deepsleep != deepsleep_sp)) {
				sharedPreferences.edit()
						.putString("sensitive",
								String.valueOf(position_sensitive)).commit();
				sharedPreferences.edit()
						.putString("minTimes",
								String.valueOf(position_shake_times)).commit();
				sharedPreferences.edit().putBoolean("deep_sleep_mode",
						deepsleep).commit();
				Toast.makeText(SensorActivity.this,
						"Service update successfully", Toast.LENGTH_SHORT)
						.show();
				restartAccelService();
			}
			break;
		case R.id.request_device_admin:
			Intent intent = new Intent(
					DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, compName);
			intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
					"Please active Device Admin to lock screen");
			startActivityForResult(intent, 9999);
			// The button is disabled as soon as the system screen opens, whatever the user then
			// chooses there.
			request_device_admin.setEnabled(false);
			break;
		case R.id.uninstall:
			// While admin is active, this press only removes the admin and closes the screen; the
			// uninstall prompt opens only on a later press, once admin is inactive.
			if (deviceManager.isAdminActive(compName)) {
				deviceManager.removeActiveAdmin(compName);
			} else {
				Uri packageUri = Uri.parse("package:" + getPackageName());
				Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,
						packageUri);
				startActivity(uninstallIntent);
			}
			finish();
			break;
		case R.id.about:
			Intent aboutIntent = new Intent(SensorActivity.this,
					AboutActivity.class);
			startActivity(aboutIntent);
			break;

		}

	}

	@Override
	public void onBackPressed() {
		// The interstitial is shown only if it has finished loading; the activity finishes in
		// either case.
		displayInterstitial();
		finish();
	}

	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	/**
	 * isRunning returns a Boolean, and null is treated the same as not running, so the service is
	 * started.
	 */
	private void activeProximityService() {
		Boolean isProximityServiceRunning = ProximitySensorService.isRunning();
		if (isProximityServiceRunning == null || !isProximityServiceRunning) {
			startService(intentProximityService);
		}
	}

	private void activeAccelerometerService() {
		Boolean isAccelerometerServiceRunning = AccelerometerSensorService
				.isRunning();
		if (isAccelerometerServiceRunning == null
				|| !isAccelerometerServiceRunning) {
			startService(intentAccelerometerService);
		}
	}
	
	/**
	 * With both sensors off, the boot toggle is forced off and disabled; otherwise it is forced on
	 * and enabled, which overrides a user's earlier choice to switch it off.
	 */
	private void checkFeatureEnable() {
		if(proximityEnable == false && accelerometerEnable == false) {
			start_on_boot.setChecked(false);
			start_on_boot.setEnabled(false);
		} else {
			start_on_boot.setChecked(true);
			start_on_boot.setEnabled(true);
		}
	}
	
	/**
	 * The service is stopped and then started again, so it runs anew after its settings are
	 * updated; restartProximityService does the same for the proximity service.
	 */
	private void restartAccelService() {
		stopService(intentAccelerometerService);
		startService(intentAccelerometerService);
	}

	private void restartProximityService() {
		stopService(intentProximityService);
		startService(intentProximityService);
	}
	
	/**
	 * Each help button opens its own explanation dialog; ids not listed here are ignored.
	 */
	OnClickListener showQuestPopup = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_prox_quest:
				showProxDefine();
				break;
			case R.id.bt_accel_quest:
				showAccelDefine();
				break;
			case R.id.bt_deep_mode_quest:
				showDeepMode();
				break;
			}
		}
	};
	
	/**
	 * Opens a full-screen dialog with no title bar that closes on its btClose button or on a touch
	 * outside; showAccelDefine and showDeepMode differ only in the layout they load.
	 */
	private void showProxDefine() {
		final Dialog dialog = new Dialog(SensorActivity.this, android.R.style.Theme_NoTitleBar);
		dialog.setContentView(R.layout.prox_sensor_define);
		dialog.setCanceledOnTouchOutside(true);
		
		Button btClose = (Button) dialog.findViewById(R.id.btClose);
		 
		btClose.setOnClickListener(new OnClickListener() {
		 
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	 
	}
	
	private void showAccelDefine() {
		final Dialog dialog = new Dialog(SensorActivity.this, android.R.style.Theme_NoTitleBar);
		dialog.setContentView(R.layout.accel_sensor_define);
		dialog.setCanceledOnTouchOutside(true);
		
		Button btClose = (Button) dialog.findViewById(R.id.btClose);
		 
		btClose.setOnClickListener(new OnClickListener() {
		 
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	 
	}
	
	private void showDeepMode() {
		final Dialog dialog = new Dialog(SensorActivity.this, android.R.style.Theme_NoTitleBar);
		dialog.setContentView(R.layout.deep_mode_define);
		dialog.setCanceledOnTouchOutside(true);
		
		Button btClose = (Button) dialog.findViewById(R.id.btClose);
		 
		btClose.setOnClickListener(new OnClickListener() {
		 
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	 
	}
}
