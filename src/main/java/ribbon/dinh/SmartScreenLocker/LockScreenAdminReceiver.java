package ribbon.dinh.SmartScreenLocker;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin component; its force-lock policy lets LockScreenActivity lock the screen.
 */
public class LockScreenAdminReceiver extends DeviceAdminReceiver {
}
