/*
 * Exercises Top3000WidgetProvider on its own: cards are written straight into its preferences
 * file, widgets are created through Robolectric's app widget manager shadow, and time is advanced
 * on the main looper to watch the minute refresh loop. The provider keeps its card index, handler
 * and runnable in static fields, so freshProcess resets them by reflection before each test, and
 * once mid-test to mimic a process restart. StartApp.shown reads the definition and term views
 * back as one string.
 */
package com.sydarex.ensk;

import static com.sydarex.ensk.StartApp.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Top3000WidgetProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /** The index, handler and runnable are static: each test starts as a fresh process would. */
    @Before
    public void freshProcess() throws Exception {
        Field handlerField = Top3000WidgetProvider.class.getDeclaredField("updateHandler");
        handlerField.setAccessible(true);
        // Queued refreshes of the old handler are removed before the field is cleared; otherwise
        // its runnable would stay on the main looper, where later idling in another test would
        // still run it.
        Handler oldHandler = (Handler) handlerField.get(null);
        if (oldHandler != null) {
            oldHandler.removeCallbacksAndMessages(null);
        }
        for (String name : new String[] {"currentCardIndex", "updateHandler", "updateRunnable"}) {
            Field field = Top3000WidgetProvider.class.getDeclaredField(name);
            field.setAccessible(true);
            // Index 0 makes the first card show first, and null handler and runnable leave the
            // provider with no loop, as at a process start.
            field.set(null, name.equals("currentCardIndex") ? 0 : null);
        }
    }

    private void store(String cards) {
        // commit writes synchronously, so the provider reads the new list on its very next update.
        app.getSharedPreferences("com.sydarex.ensk.widget", Context.MODE_PRIVATE).edit().putString("cards", cards).commit();
    }

    private static String card(String definition, String term) {
        // Builds the JSON by concatenation with no escaping, so arguments must not contain quotes
        // or backslashes.
        return "{\"definition\":\"" + definition + "\",\"term\":\"" + term + "\"}";
    }

    private void minutePasses() {
        // Advances the main looper clock by one minute, running every task that falls due in that
        // span, such as one tick of the refresh loop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    }

    @Test
    public void showsTheStoredCard() {
        store("[" + card("dog", "pes") + "," + card("cat", "mačka") + "]");
        assertEquals("dog / pes", shown(widgets.createWidget(Top3000WidgetProvider.class, R.layout.top3000_widget)));
    }

    @Test
    public void refreshesEveryMinuteGoingRoundTheCards() {
        store("[" + card("a", "1") + "," + card("b", "2") + "," + card("c", "3") + "]");
        int id = widgets.createWidget(Top3000WidgetProvider.class, R.layout.top3000_widget);
        assertEquals("a / 1", shown(id));
        // The first idle runs the refresh that is already due, moving from index 0 to 1; each
        // minute then adds one, and after c the index 3 wraps to 0, so a shows again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("b / 2", shown(id));
        minutePasses();
        assertEquals("c / 3", shown(id));
        minutePasses();
        assertEquals("a / 1", shown(id));
    }

    @Test
    public void systemUpdateInANewProcessRestartsTheMinuteLoop() throws Exception {
        store("[" + card("a", "1") + "," + card("b", "2") + "," + card("c", "3") + "]");
        int id = widgets.createWidget(Top3000WidgetProvider.class, R.layout.top3000_widget);
        // Clears the statics after the widget exists, as if the process had died: no handler and
        // index 0.
        freshProcess();
        // setClass addresses the system update to this provider explicitly, with the id of the
        // widget to refresh.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, Top3000WidgetProvider.class)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        shadowOf(Looper.getMainLooper()).idle();
        String before = shown(id);
        minutePasses();
        // The text must change within a minute, which can only happen if this update started a new
        // loop.
        assertNotEquals(before + " stays", before, shown(id));
    }

    @Test
    public void broadcastRefreshesEmptyAndBrokenLists() {
        int id = widgets.createWidget(Top3000WidgetProvider.class, R.layout.top3000_widget);
        // With nothing stored the provider shows the no-cards text and an empty term.
        assertEquals("No cards due / ", shown(id));
        // A card without a term fails parsing and shows the JSON library's message in the term
        // view; an object in place of an array also shows the error, with only its prefix checked.
        // The last row shows that a valid list recovers.
        String[][] cases = {
            {"[]", "No cards due / "},
            {"[{\"definition\":\"dog\"}]", "Error loading cards / No value for term"},
            {"{\"cards\":[]}", "Error loading cards / "},
            {"[" + card("dog", "pes") + "]", "dog / pes"},
        };
        for (String[] c : cases) {
            store(c[0]);
            app.sendBroadcast(new Intent("com.sydarex.ensk.ACTION_AUTO_UPDATE"));
            shadowOf(Looper.getMainLooper()).idle();
            // Only a prefix is compared because error texts may go on after the expected words.
            assertTrue(c[0] + " shows " + shown(id), shown(id).startsWith(c[1]));
        }
    }

    @Test
    public void lastWidgetGoneStopsTheMinuteLoop() {
        store("[" + card("a", "1") + "," + card("b", "2") + "]");
        int id = widgets.createWidget(Top3000WidgetProvider.class, R.layout.top3000_widget);
        shadowOf(Looper.getMainLooper()).idle();
        // onDisabled is called directly, as the system does when the last widget of this provider
        // is removed.
        widgets.getAppWidgetProviderFor(id).onDisabled(app);
        minutePasses();
        // The view keeps b, the card from the immediate refresh, which shows that no minute tick
        // ran after the loop was stopped.
        assertEquals("b / 2", shown(id));
    }
}
