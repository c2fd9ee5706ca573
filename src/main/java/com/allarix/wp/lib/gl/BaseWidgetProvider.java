package com.allarix.wp.lib.gl;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Widget provider that opens the activity class returned by getIntentClass when the widget image
 * is tapped.
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider {

	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
    	
    	Class<?> intentClass = getIntentClass();
    	// With no target activity, the widgets are left unchanged.
    	if (intentClass == null) return;
    	
        // Perform this loop procedure for each App Widget that belongs to this provider
        final int N = appWidgetIds.length;

        Logger.i("Widget", "BaseWidgetProvider onCreate");
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];

            AppWidgetProviderInfo prov = appWidgetManager.getAppWidgetInfo(appWidgetId);
            
            int layout = R.layout.appwidget;
            // A provider whose label contains "andom" gets the random layout. The match is
            // case-sensitive on the rest of the word, so both "Random" and "random" match.
            if (prov != null && prov.label.contains("andom")) {
            	layout = R.layout.widget_random;
            }
            
            Intent intent = new Intent(context, intentClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with no flags means every widget id shares the same PendingIntent,
            // which is fine because the intent is identical for all of them.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            // Get the layout for the App Widget and attach an on-click listener
            // to the button
            RemoteViews views = new RemoteViews(context.getPackageName(), layout);
            views.setOnClickPendingIntent(R.id.widget_image, pendingIntent);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

	public abstract Class<?> getIntentClass();
    
    
}
