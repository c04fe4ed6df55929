/*
 * Shows the about layout and nothing else; it keeps no state and starts no other component.
 */
package ribbon.dinh.SmartScreenLocker;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows what the app is.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
