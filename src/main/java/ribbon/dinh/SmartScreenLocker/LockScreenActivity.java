/*
 * Locks the screen at once when the admin component is active, or else shows a toast asking for
 * it; it finishes either way, so it never stays visible.
 */
package ribbon.dinh.SmartScreenLocker;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Locks the screen when this app is a device admin, then closes.
 */
public class LockScreenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DevicePolicyManager deviceManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Without an active admin, lockNow throws a SecurityException, so this check has to come
		// first.
		if (deviceManager.isAdminActive(new ComponentName(this, LockScreenAdminReceiver.class))) {
			deviceManager.lockNow();
		} else {
			Toast.makeText(this, "Please active Device Admin to lock screen", Toast.LENGTH_SHORT).show();
		}
		finish();
	}
}
