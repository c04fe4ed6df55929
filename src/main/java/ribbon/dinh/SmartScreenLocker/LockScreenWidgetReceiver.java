/*
 * Answers every widget update by starting LockScreenService; the widget IDs given to onUpdate are
 * not passed on, so the service updates the widgets without them.
 */
package ribbon.dinh.SmartScreenLocker;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Home-screen widget; LockScreenService builds its views.
 */
public class LockScreenWidgetReceiver extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, LockScreenService.class));
	}
}
