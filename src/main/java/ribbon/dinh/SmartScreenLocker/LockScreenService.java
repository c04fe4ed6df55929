/*
 * Handles every intent, whatever it carries, by rebuilding the home-screen widget served by
 * LockScreenWidgetReceiver from widget_layout, wiring a tap on lock_img to launch
 * LockScreenActivity. As an IntentService it runs onHandleIntent on a worker thread and stops
 * itself once its queue is empty.
 */
package ribbon.dinh.SmartScreenLocker;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class LockScreenService extends IntentService {
		
	public LockScreenService() {
		super("RibboN IntentService");
	}

	@Override
    protected void onHandleIntent(Intent intent) {
		ComponentName thisWidget = new ComponentName(this, LockScreenWidgetReceiver.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        manager.updateAppWidget(thisWidget, buildUpdate(this));

    }
	
	 private RemoteViews buildUpdate(Context context) {
		 
	        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_layout);
	        // Request code 0 with no flags means an existing matching PendingIntent is reused
	        // rather than replaced.
	        views.setOnClickPendingIntent(R.id.lock_img, PendingIntent.getActivity(context, 0, new Intent(context, LockScreenActivity.class), 0));
				    
	        return views;
	    }
}
