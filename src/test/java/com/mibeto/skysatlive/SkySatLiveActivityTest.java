/*
 * Robolectric tests that build SkySatLiveActivity through its lifecycle and check what it leaves
 * behind. They cover the settings row it stores, and the service it starts at once and again after
 * 200 ms on the main looper. They also cover the layer and title set by drawer items, the progress
 * callback removed on destroy, back-button handling of the drawer, and the connect and page-view
 * calls on the API client. Every test builds its own activity, and only
 * laterStartKeepsTheStoredLayer writes a row first, so that onCreate finds existing settings.
 */
package com.mibeto.skysatlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The Robolectric runner gives each test a fresh application and data directory, so every test
 * starts with an empty settings database.
 */
@RunWith(RobolectricTestRunner.class)
public class SkySatLiveActivityTest {

    @Test
    public void firstStartStoresLayerINFAndStartsTheServiceAfter200ms() {
        SkySatLiveActivity activity = Robolectric.buildActivity(SkySatLiveActivity.class).setup().get();
        assertNotNull(activity.getSupportActionBar());
        // Ten is the drawer menu's item count, and a first start leaves exactly one settings row
        // whose current layer is INF.
        assertEquals(10, activity.navigationView.getMenu().size());
        assertEquals(1, activity.db.getRowCount());
        assertEquals("INF", activity.db.getProps().get("current"));

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // getNextStartedService removes the intent it returns, so the following null shows that
        // the second start has not happened yet.
        assertEquals(SkySatLiveService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertNull(app.getNextStartedService());
        // Advancing the main looper by 200 ms runs the delayed start, which queues the same
        // service again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(SkySatLiveService.class.getName(), app.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void laterStartKeepsTheStoredLayer() {
        // The row written before the activity exists, with RA as current view, makes onCreate keep
        // RA, and the count staying at one shows it adds no second row.
        new SkySatLiveDBHandler(RuntimeEnvironment.getApplication())
                .addProps("RA", "1", "1", "a", "b", "c", "d", "e", "f", "g", "h", "i");
        SkySatLiveActivity activity = Robolectric.buildActivity(SkySatLiveActivity.class).setup().get();
        assertEquals("RA", activity.currentView);
        assertEquals(1, activity.db.getRowCount());
    }

    @Test
    public void aLayerChosenBeforeTheFirstBroadcastIsStoredAndShown() {
        SkySatLiveActivity activity = Robolectric.buildActivity(SkySatLiveActivity.class).setup().get();
        // performIdentifierAction runs the drawer's selection listener as a tap would, here before
        // any timestamps broadcast has arrived.
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_km, 0);
        assertEquals("KM", activity.db.getProps().get("current"));
        assertEquals("Wysokość Chmur", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void destroyEndsTheProgressLoop() {
        ActivityController<SkySatLiveActivity> controller = Robolectric.buildActivity(SkySatLiveActivity.class).setup();
        SkySatLiveActivity activity = controller.get();
        // idle delivers this broadcast carrying a currentIR timestamp, after which
        // progressRunnable is queued on progresHandler.
        activity.sendBroadcast(new Intent("android.appwidget.action.SKYSATLIVE_PARAMS").putExtra("currentIR", "2026-12-18 00:00"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.progresHandler.hasCallbacks(activity.progressRunnable));

        // Pausing, stopping and destroying leaves progressRunnable no longer queued on
        // progresHandler.
        controller.pause().stop().destroy();
        assertFalse(activity.progresHandler.hasCallbacks(activity.progressRunnable));
    }

    @Test
    public void lastDrawerItemOpensTheStorePage() {
        SkySatLiveActivity activity = Robolectric.buildActivity(SkySatLiveActivity.class).setup().get();
        // nav_settings does not open a screen of the app: it starts a VIEW intent for the
        // developer's store page, read from the activity's started-activity queue.
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://play.google.com/store/apps/developer?id=SKYSAT.EXAMPLE", started.getDataString());
    }

    @Test
    public void backClosesAnOpenDrawerElseLeaves() {
        SkySatLiveActivity activity = Robolectric.buildActivity(SkySatLiveActivity.class).setup().get();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        // The drawer slides open over time, so isDrawerOpen only reports true once settle has run
        // the slide to its end.
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // With the drawer open, back only closes it and the activity keeps running.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        // With the drawer closed, back falls through to the default handling, which finishes the
        // activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** Robolectric draws nothing, so the drawer's slide is stepped to its end here. */
    private static void settle(DrawerLayout drawer) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // computeScroll advances the drag helper's settling, which nothing else calls here because
        // no frame is drawn; idle then runs whatever that posts.
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startAndStopReportThePageViewToAppIndex() {
        ActivityController<SkySatLiveActivity> controller = Robolectric.buildActivity(SkySatLiveActivity.class).setup();
        // client is a private field of the activity, so ReflectionHelpers reads it; its connected
        // and viewing fields record connect, disconnect and the AppIndex start and end calls.
        GoogleApiClient client = ReflectionHelpers.getField(controller.get(), "client");
        assertTrue(client.connected);
        assertEquals("SkySatLive Page", ((Action) client.viewing).name);

        // Stopping ends the page view, which clears viewing, and disconnects the client.
        controller.pause().stop();
        assertFalse(client.connected);
        assertNull(client.viewing);
    }
}
