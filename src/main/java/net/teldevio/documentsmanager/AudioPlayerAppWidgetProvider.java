/*
 * Builds the home-screen widget's views and makes every tappable element open the Home activity.
 * onUpdate builds one RemoteViews through buildUpdate and applies it to the whole provider
 * component, and buildUpdate shares one PendingIntent across all six clickable views.
 */
package net.teldevio.documentsmanager;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import net.teldevio.documentsmanager.views.Home;

public class AudioPlayerAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctxt, AppWidgetManager mgr,
            int[] appWidgetIds) {
        ComponentName me = new ComponentName(ctxt, AudioPlayerAppWidgetProvider.class);

        // Updating by ComponentName gives every instance of this provider the same views, so the
        // individual appWidgetIds are not used.
        mgr.updateAppWidget(me, buildUpdate(ctxt, appWidgetIds));

    }

    private RemoteViews buildUpdate(Context context, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.appwidget_provider_layout);
        final Intent intent = new Intent(context, Home.class);

        intent.putExtra("from_remoteview", true);
        intent.putExtra("from_widget", true);

        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with this request code and
        // matching intent before a new one is made.
        final int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 6, intent, flags);

        views.setOnClickPendingIntent(R.id.widget_song_title, pendingIntent);
        views.setOnClickPendingIntent(R.id.art, pendingIntent);

        // The play, pause, next and previous controls fire the same intent as the title and art,
        // so each one opens Home.
        views.setOnClickPendingIntent(R.id.widget_play, pendingIntent);
        views.setOnClickPendingIntent(R.id.widget_pause, pendingIntent);
        views.setOnClickPendingIntent(R.id.widget_next, pendingIntent);
        views.setOnClickPendingIntent(R.id.widget_previous, pendingIntent);

        return views;
    }
}
