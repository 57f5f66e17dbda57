/*
 * End-to-end tests of the activity and SkySatLiveService against a local HTTP and HTTPS server
 * that runs as a separate java process and prints each request it serves. startServer writes, for
 * every layer, a two-line timestamp text, a JPEG still and a GIF animation, then launches the
 * server and feeds its output into requests. startWithTimestamps builds the activity, runs the
 * service it started, and waits until the current layer's still is on screen. Ion only loads when
 * the image view is drawn, so await draws and idles in a loop, and shows compares Ion's cache file
 * byte for byte with the served file.
 */
package com.mibeto.skysatlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.koushikdutta.ion.bitmap.BitmapInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Timestamps, still images and animations from skysat.example, served by
 * stubs/SkySatServer.java from a folder of this test's own files, or from the folder that
 * -Dskysat.folder names.
 */
@RunWith(RobolectricTestRunner.class)
public class SkySatLiveImagesTest {

    /**
     * LAYERS and EXTRAS are parallel arrays: index i names a served file and the broadcast extra
     * that carries its latest timestamp, so index 3 pairs ir2 with currentIR.
     */
    static final String[] LAYERS = {"vis", "vis15", "viscl", "ir2", "ir15", "ra", "km", "lig", "ligb"};
    static final String[] EXTRAS = {"currentVIS", "currentVIS15", "currentVISCL", "currentIR", "currentIR15", "currentRA", "currentKM", "currentLIG", "currentLIGB"};

    static Path folder;
    static Process server;
    /**
     * folder, server and requests are shared by every test in the class; the reader thread appends
     * to requests while tests read and clear it, hence a copy-on-write list.
     */
    static final List<String> requests = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        String given = System.getProperty("skysat.folder");
        folder = given != null ? Path.of(given) : Files.createTempDirectory("skysat");
        // The loop only runs when no folder was given, so the files of a given folder are served
        // as they are.
        for (int i = 0; given == null && i < LAYERS.length; i++) {
            String layer = LAYERS[i];
            // The width is 16 plus the layer's index (ir2 at index 3 is 19 pixels wide), so no two
            // layers' images are byte-identical and shows can tell them apart.
            int width = 16 + i;
            // The second line is the latest timestamp, and its minutes are the index followed by
            // 0, so ra at index 5 ends in 50.
            Files.writeString(folder.resolve(layer), "2026-12-17 23:00\n2026-12-18 00:" + i + "0\n");
            ImageIO.write(new BufferedImage(width, 16, BufferedImage.TYPE_INT_RGB), "jpg", folder.resolve(layer + ".jpg").toFile());
            // The GIF is half the still's height, so a layer's still and animation also differ
            // from each other.
            ImageIO.write(new BufferedImage(width, 8, BufferedImage.TYPE_BYTE_INDEXED), "gif", folder.resolve(layer + ".gif").toFile());
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The server file is run in source-file mode by this JVM's own launcher and is resolved
        // from the working directory, so the tests must be run from the project root.
        server = new ProcessBuilder(java, "stubs/SkySatServer.java", folder.toString()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // readLine blocks until the server prints its first line, so no test starts before it
        // listens; because errors go to the same stream, a start failure's text becomes the
        // assertion message.
        String ready = out.readLine();
        assertTrue(ready, ready != null && ready.startsWith("serving"));
        // A daemon thread keeps draining the rest of the output into requests, one entry per
        // served request, without keeping the JVM alive.
        Thread reader = new Thread(() -> out.lines().forEach(requests::add));
        reader.setDaemon(true);
        reader.start();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** The layer's latest timestamp: the last line of its text. */
    static String timestamp(String layer) throws IOException {
        List<String> lines = Files.readAllLines(folder.resolve(layer));
        // readAllLines drops the final newline, so the last element is the second line rather than
        // an empty string.
        return lines.get(lines.size() - 1);
    }

    /** Idles the main looper, drawing the image view (which is when Ion fetches), until the condition holds. */
    static void await(SkySatLiveActivity activity, BooleanSupplier condition) throws InterruptedException {
        // The bitmap is only a target for drawing; nothing reads its pixels.
        Bitmap canvas = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // At most 300 rounds of draw, idle and a 20 ms sleep, six seconds of sleeping in all; the
        // sleep gives Ion's background threads and the server time to answer.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            activity.image.draw(new Canvas(canvas));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails the test if the condition never held within the rounds.
        assertTrue(condition.getAsBoolean());
    }

    /** Whether the image view shows the served file: Ion keeps what it fetched in its cache file. */
    static boolean shows(SkySatLiveActivity activity, String file) {
        if (activity.image.getDrawable() == null) {
            return false;
        }
        // getBitmapInfo is called reflectively on the drawable, and the result is false when the
        // info or its decoderFile is null or a file can't be read, so await keeps waiting.
        BitmapInfo info = ReflectionHelpers.callInstanceMethod(activity.image.getDrawable(), "getBitmapInfo");
        try {
            return info != null && info.decoderFile != null
                    && Arrays.equals(Files.readAllBytes(info.decoderFile.toPath()), Files.readAllBytes(folder.resolve(file)));
        } catch (IOException e) {
            return false;
        }
    }

    /** Starts the app, runs the service that it starts, and waits for its broadcast's still image. */
    static ActivityController<SkySatLiveActivity> startWithTimestamps() throws InterruptedException {
        ActivityController<SkySatLiveActivity> controller = Robolectric.buildActivity(SkySatLiveActivity.class).setup();
        // Robolectric does not run started services by itself, so the activity's start request is
        // taken from the application's queue and replayed into a built service with start id 1.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(SkySatLiveService.class, started).create().startCommand(0, 1);
        SkySatLiveActivity activity = controller.get();
        // ir2.jpg is awaited because a first start's current layer is INF, whose still comes from
        // the ir2 files.
        await(activity, () -> shows(activity, "ir2.jpg"));
        return controller;
    }

    @Test
    public void serviceBroadcastsAllNineTimestamps() throws Exception {
        SkySatLiveActivity activity = startWithTimestamps().get();
        // Robolectric records sent broadcasts in order, and get(0) is the service's timestamps
        // broadcast.
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("android.appwidget.action.SKYSATLIVE_PARAMS", broadcast.getAction());
        for (int i = 0; i < LAYERS.length; i++) {
            assertEquals(EXTRAS[i], timestamp(LAYERS[i]), broadcast.getStringExtra(EXTRAS[i]));
            // The service fetches each layer's timestamp text under /gif/ followed by the layer's
            // name.
            assertTrue(requests.toString(), requests.contains("GET /gif/" + LAYERS[i]));
        }
        // The timestamp label shows the current layer's latest timestamp after a fixed prefix.
        assertEquals("Latest image: " + timestamp("ir2"), activity.timestamp.getText().toString());
    }

    @Test
    public void aLayerThatFailsIsBroadcastAsNullAndTheOthersStillCome() throws Exception {
        Path km = folder.resolve("km");
        Path aside = folder.resolve("km.aside");
        // Moving km's timestamp file aside makes the server answer 404 for it; the finally block
        // moves it back so later tests find all nine files even if startup fails.
        Files.move(km, aside);
        try {
            startWithTimestamps();
        } finally {
            Files.move(aside, km);
        }
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        // The failed layer's extra is absent and reads as null, while the other layers still carry
        // their timestamps.
        assertNull(broadcast.getStringExtra("currentKM"));
        assertEquals(timestamp("lig"), broadcast.getStringExtra("currentLIG"));
    }

    @Test
    public void broadcastShowsTheCurrentLayersStillImage() throws Exception {
        SkySatLiveActivity activity = startWithTimestamps().get();
        // A still is fetched as the layer's name plus .jpg under /gif/.
        assertTrue(requests.contains("GET /gif/ir2.jpg"));
        assertEquals("Latest image: " + timestamp("ir2"), activity.timestamp.getText().toString());
        assertEquals("Satelita: Podczerwień (5m)", activity.getSupportActionBar().getTitle());
        // Once the still has loaded, the play button is shown and the progress indicator hidden.
        await(activity, () -> activity.playBtn.getVisibility() == View.VISIBLE && activity.progress.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void playLoadsTheAnimationAndStoresAChangedTimestamp() throws Exception {
        SkySatLiveActivity activity = startWithTimestamps().get();
        // Setting the current view straight in the database makes play act on VIS without going
        // through the drawer.
        activity.db.setCurrentView("VIS");
        requests.clear();
        activity.playBtn.performClick();
        // Play fetches vis.gif and then stores the layer's latest timestamp under vistime.
        await(activity, () -> requests.contains("GET /gif/vis.gif") && shows(activity, "vis.gif"));
        assertEquals(timestamp("vis"), activity.db.getProps().get("vistime"));
        assertEquals("Satelita: Zdjęcia (5m)", activity.getSupportActionBar().getTitle());

        // A second play with an unchanged stored timestamp still ends with vis.gif shown, and no
        // request is awaited.
        activity.playBtn.performClick();
        await(activity, () -> shows(activity, "vis.gif"));
        assertEquals(timestamp("vis"), activity.db.getProps().get("vistime"));

        // a newer timestamp than the stored one: the animation is fetched again
        activity.db.setVisTime("older");
        requests.clear();
        activity.playBtn.performClick();
        await(activity, () -> requests.contains("GET /gif/vis.gif") && shows(activity, "vis.gif"));
        assertEquals(timestamp("vis"), activity.db.getProps().get("vistime"));
    }

    @Test
    public void playInInfraredFetchesTheAnimationAgainWhenTheTimestampChanged() throws Exception {
        SkySatLiveActivity activity = startWithTimestamps().get();
        // Each row holds the view name, the served layer and the database key of its stored
        // timestamp, so INF and INF15 are both checked on one activity.
        for (String[] viewLayerKey : new String[][]{{"INF", "ir2", "irtime"}, {"INF15", "ir15", "irtime15"}}) {
            String layer = viewLayerKey[1];
            activity.db.setCurrentView(viewLayerKey[0]);
            activity.playBtn.performClick();
            await(activity, () -> shows(activity, layer + ".gif"));

            // a newer timestamp than the stored one: the animation is fetched again, not kept from memory
            activity.db.setIrTime("older");
            // Both keys are set, so the stored timestamp is out of date for whichever of the two
            // views is current.
            activity.db.setIr15Time("older");
            requests.clear();
            activity.playBtn.performClick();
            await(activity, () -> requests.contains("GET /gif/" + layer + ".gif") && shows(activity, layer + ".gif"));
            assertEquals(timestamp(layer), activity.db.getProps().get(viewLayerKey[2]));
        }
    }

    @Test
    public void drawerLayerItemStoresTheLayerAndStaysCheckedAfterResume() throws Exception {
        ActivityController<SkySatLiveActivity> controller = startWithTimestamps();
        SkySatLiveActivity activity = controller.get();
        requests.clear();
        // nav_rain stores RA as current layer and loads the rain still, ra.jpg.
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_rain, 0);
        await(activity, () -> requests.contains("GET /gif/ra.jpg") && shows(activity, "ra.jpg"));
        assertEquals("RA", activity.db.getProps().get("current"));
        assertEquals("Mapa Opadów (15m)", activity.getSupportActionBar().getTitle());
        assertEquals("Latest image: " + timestamp("ra"), activity.timestamp.getText().toString());
        // Directly after the selection the item is not shown as checked; only after pause and
        // resume does the check show.
        assertFalse(activity.navigationView.getMenu().findItem(R.id.nav_rain).isChecked());

        controller.pause().resume();
        assertTrue(activity.navigationView.getMenu().findItem(R.id.nav_rain).isChecked());
    }
}
