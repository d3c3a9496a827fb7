/*
 * Home-screen widget that shows one stored flashcard at a time, reading the JSON array that this
 * package's WidgetData plugin writes under the same preferences name and key. Every refresh goes
 * through updateAppWidget for each placed widget, whether it comes from the system update
 * broadcast, the custom ACTION_AUTO_UPDATE broadcast or the one-minute main-thread loop. The
 * static index, handler and runnable are shared by all widgets and calls in the process, so cards
 * rotate across widgets rather than within each one. The loop starts in onEnabled or in the first
 * onUpdate of a fresh process, and onDisabled cancels its pending posts.
 */
package com.sydarex.ensk;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

public class Top3000WidgetProvider extends AppWidgetProvider {
    private static final String PREFS_NAME = "com.sydarex.ensk.widget";
    private static final String CARDS_KEY = "cards";
    private static final String ACTION_AUTO_UPDATE = "com.sydarex.ensk.ACTION_AUTO_UPDATE";
    /**
     * A shared cursor into the card array, advanced once per widget redraw and not once per tick.
     */
    private static int currentCardIndex = 0;
    /**
     * The handler and runnable are created lazily in startUpdates and kept for the life of the
     * process; stopUpdates clears pending posts but leaves both set.
     */
    private static Handler updateHandler;
    private static Runnable updateRunnable;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        // A new process has lost the loop that onEnabled started
        if (updateRunnable == null) {
            startUpdates(context);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Start auto-updating
        startUpdates(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        stopUpdates();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts first; the custom action below
        // is handled in addition.
        super.onReceive(context, intent);
        
        if (ACTION_AUTO_UPDATE.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, Top3000WidgetProvider.class);
            // Redraws every instance of this provider, and each redraw advances the shared index.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            
            for (int appWidgetId : appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        }
    }

    /**
     * Each call shows the card at currentCardIndex, then advances it. With 3 cards, the index at 2
     * and two widgets, the first widget shows card 2, the second shows card 0, and the index is
     * left at 1.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.top3000_widget);
        
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // If nothing is stored yet, the default empty array takes the "No cards due" branch.
            String cardsJson = prefs.getString(CARDS_KEY, "[]");
            JSONArray cards = new JSONArray(cardsJson);
            
            if (cards.length() > 0) {
                // The saved list may have shrunk since the last update
                currentCardIndex = currentCardIndex % cards.length();
                JSONObject currentCard = cards.getJSONObject(currentCardIndex);
                // Each element must be an object with definition and term fields; otherwise the
                // throw lands in the catch below.
                String frontText = currentCard.getString("definition");
                String backText = currentCard.getString("term");
                
                views.setTextViewText(R.id.widget_definition, frontText);
                views.setTextViewText(R.id.widget_term, backText);
                
                // Increment index for next update
                currentCardIndex = (currentCardIndex + 1) % cards.length();
            } else {
                views.setTextViewText(R.id.widget_definition, "No cards due");
                views.setTextViewText(R.id.widget_term, "");
            }
        } catch (Exception e) {
            // Parse errors and missing fields are shown on the widget itself, with the exception
            // text in the term view.
            views.setTextViewText(R.id.widget_definition, "Error loading cards");
            views.setTextViewText(R.id.widget_term, e.getMessage());
        }

        // Update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Reuses the handler and runnable when they already exist, then posts the runnable to run at
     * once on the main looper.
     */
    private void startUpdates(Context context) {
        if (updateHandler == null) {
            updateHandler = new Handler(Looper.getMainLooper());
        }
        
        if (updateRunnable == null) {
            updateRunnable = new Runnable() {
                @Override
                public void run() {
                    // Uses the context captured by the first startUpdates call and keeps redrawing
                    // with it every 60 seconds until the posts are removed.
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    ComponentName componentName = new ComponentName(context, Top3000WidgetProvider.class);
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                    
                    for (int appWidgetId : appWidgetIds) {
                        updateAppWidget(context, appWidgetManager, appWidgetId);
                    }
                    
                    // Schedule next update
                    updateHandler.postDelayed(this, 60000); // Update every minute
                }
            };
        }
        
        // Start the updates
        updateHandler.post(updateRunnable);
    }

    private void stopUpdates() {
        if (updateHandler != null && updateRunnable != null) {
            // Only cancels pending posts. The runnable stays non-null, so a later onUpdate in this
            // process will not restart the loop, but onEnabled will.
            updateHandler.removeCallbacks(updateRunnable);
        }
    }
}
