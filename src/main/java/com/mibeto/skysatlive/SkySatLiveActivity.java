/*
 * Shows a weather map for whichever of nine views is selected, as a still preview or an animation,
 * and keeps the chosen view in a one-row settings store. onCreate reads or seeds that row,
 * schedules SkySatLiveService and registers a receiver; each broadcast copies nine timestamp
 * strings into fields and redraws the preview. Choosing a drawer item saves the view and reloads
 * the preview, and the play button swaps in the animation. Both loaders share pr, which Ion's
 * progress callbacks write and a 100 ms Handler loop reads to drive the ring and the play button.
 * A loader drops the cached image when the broadcast timestamp differs from the stored one, and
 * only the animation loader writes the new timestamp back.
 */
package com.mibeto.skysatlive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.util.HashMap;

import uk.co.senab.photoview.PhotoView;

/**
 * Acts as its own drawer listener, so every navigation menu click arrives at
 * onNavigationItemSelected below.
 */
public class SkySatLiveActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * App Indexing client, built at the end of onCreate, connected in onStart and disconnected in
     * onStop, so indexing calls only run between those two callbacks.
     */
    private GoogleApiClient client;

    PhotoView image;
    /**
     * Settings store. getProps returns the single row as a map: "current" holds the selected view
     * key, and one time entry per view holds the value that getCurrentImg last recorded for it.
     */
    SkySatLiveDBHandler db;
    DonutProgress progress;
    TextView timestamp;
    RelativeLayout rl;
    RelativeLayout settingsrl;
    /**
     * Key of the selected view, one of VIS, VIS15, CLD, INF, INF15, RA, KM, LI or LIB. onCreate
     * replaces this initial value from the store, and each loader reads it from the store again
     * before choosing what to load.
     */
    String currentView="INF";
    ImageButton playBtn;
    /**
     * Polling task that copies pr into the progress ring and toggles the play button. Each loader
     * builds a new one; navigation and onDestroy remove whichever one the field holds at that
     * moment.
     */
    Runnable progressRunnable;
    /**
     * Each loader swaps in a new Handler, so removeCallbacks elsewhere only reaches the instance
     * that is current when it is called.
     */
    Handler progresHandler=new Handler();
    Runnable startRunnable;
    /**
     * Used once, to run startRunnable 200 ms after onCreate.
     */
    Handler startHandler;
    NavigationView navigationView;
    private BroadcastReceiver receiver;
    /**
     * Last download percentage, written by Ion's progress callbacks and read by progressRunnable.
     * It starts at 100, so the first tick of a loader counts the download as done. After any
     * download finishes it stays at 100, so the next loader's first ticks also see it as done
     * until a callback lowers it.
     */
    int pr=100;
    String currentOK="nok";
    /**
     * Index of the drawer item to show as checked: 0 to 8, as assigned in
     * onNavigationItemSelected. 99 means no view was picked in this Activity instance, and
     * onResume then checks nothing.
     */
    int position=99;


    /**
     * Latest timestamps for each view, set only by the broadcast receiver. They stay null until
     * the first broadcast. The loaders append them to "Latest image: ", so a null value shows up
     * as the text null.
     */
    String currentVIS;
    String currentVIS15;
    String currentIR;
    String currentIR15;
    String currentVISCL;
    String currentRA;
    String currentKM;
    String currentLIG;
    String currentLIGB;



    /**
     * Binds the views, sets up the drawer, makes sure the settings row exists, schedules the
     * service and wires the play button. The receiver is registered first, but it can only fire
     * once this method returns, because receivers run on the main thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only intents that carry exactly this action string reach the receiver below.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.appwidget.action.SKYSATLIVE_PARAMS");
        // Copies every extra from the broadcast, even for views that are not shown. That way,
        // switching views later compares against fresh values without waiting for another
        // broadcast.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getStringExtra returns null for a missing extra, so a broadcast without one of
                // these keys resets that field to null.
                currentVIS=intent.getStringExtra("currentVIS");
                currentVIS15=intent.getStringExtra("currentVIS15");
                currentIR=intent.getStringExtra("currentIR");
                currentIR15=intent.getStringExtra("currentIR15");
                currentVISCL=intent.getStringExtra("currentVISCL");
                currentRA=intent.getStringExtra("currentRA");
                currentKM=intent.getStringExtra("currentKM");
                currentLIG=intent.getStringExtra("currentLIG");
                currentLIGB=intent.getStringExtra("currentLIGB");
                // Redraws the preview for the current view. It compares these new fields with the
                // stored times to decide whether to drop the cached image.
                getCurrentThumb();

            }
        };
        // Paired with unregisterReceiver in onDestroy, so broadcasts are handled for the
        // Activity's whole life, including while it is stopped in the background.
        registerReceiver(receiver, filter);

        setContentView(R.layout.activity_skysat);
        image=(PhotoView)findViewById(R.id.imgView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        progress=(DonutProgress)findViewById(R.id.progress);
        timestamp=(TextView)findViewById(R.id.textView);
        rl=(RelativeLayout)findViewById(R.id.rl);
        settingsrl=(RelativeLayout)findViewById(R.id.settings);
        // The settings panel starts hidden, and every view choice in the drawer hides it again.
        settingsrl.setVisibility(View.INVISIBLE);
        // Shows 4 only until the first progressRunnable tick overwrites it with pr.
        progress.setProgress(4);


        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Links the drawer to the toolbar's navigation button. syncState sets the icon to match
        // whether the drawer is open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // Kept in a field so onResume can mark the checked item.
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        db=new SkySatLiveDBHandler(this);

        // Exactly one row means settings already exist. Any other count, zero or more than one,
        // takes the else branch, which adds a row and then reads.
        if(db.getRowCount()==1){
            HashMap<String, String> props = db.getProps();
            currentView = props.get("current");
        }else{
            // Seeds the row with INF as the current view, so the first launch opens that view. The
            // remaining arguments are the store's initial values.
            db.addProps("INF","1","1","111111","111111","111111","111111","111111","111111","111111","111111","111111");
            HashMap<String, String> props = db.getProps();
            currentView = props.get("current");
        }



        //start service

        startHandler=new Handler();
        // Starts the service on the main thread 200 ms after onCreate. onResume starts it again
        // right away. Repeated startService calls reach the same running service instead of
        // creating a second one.
        startRunnable=new Runnable(){
            @Override
            public void run() {
                Intent intent = new Intent(getApplicationContext(), SkySatLiveService.class);
                getApplicationContext().startService(intent);
            }
        };
        startHandler.postDelayed(startRunnable, 200);

        //start service end


        playBtn=(ImageButton)findViewById(R.id.playBtn);
        // Loads the animation for the current view and hides the button. Once the download reaches
        // 100, the polling task in getCurrentImg keeps the button hidden.
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCurrentImg();
                playBtn.setVisibility(View.INVISIBLE);


            }
        });


        // Only built here; connect happens in onStart.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Back closes an open drawer first, and only leaves the Activity when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }





    /**
     * Each view item runs the same steps: stop the old polling task, hide settings, show the image
     * and timestamp, save the new key, reload the preview and record the menu index. The drawer
     * closes afterwards whatever the id.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.


        int id = item.getItemId();

        if (id == R.id.nav_visual) {
            // Stops the previous loader's polling task before getCurrentThumb posts a new one, so
            // two tasks are not left driving the ring.
            progresHandler.removeCallbacks(progressRunnable);
            settingsrl.setVisibility(View.INVISIBLE);
            image.setVisibility(View.VISIBLE);
            timestamp.setVisibility(View.VISIBLE);
            currentView = "VIS";
            // Must run before getCurrentThumb, because that method reads the view key back from
            // the store instead of using this field.
            db.setCurrentView(currentView);
            getCurrentThumb();
            // Index into the menu's item order. onResume uses it with getItem, so it must match
            // the item's position in the menu.
            position=0;

        } else if (id == R.id.nav_visual15) {
            progresHandler.removeCallbacks(progressRunnable);
            settingsrl.setVisibility(View.INVISIBLE);
            image.setVisibility(View.VISIBLE);
            timestamp.setVisibility(View.VISIBLE);
            currentView = "VIS15";
            db.setCurrentView(currentView);
            getCurrentThumb();
            position=1;

        } else if (id == R.id.nav_visualcl) {
            progresHandler.removeCallbacks(progressRunnable);
            settingsrl.setVisibility(View.INVISIBLE);
            image.setVisibility(View.VISIBLE);
            timestamp.setVisibility(View.VISIBLE);
            currentView = "CLD";
            db.setCurrentView(currentView);
            getCurrentThumb();
            position=2;

        } else if (id == R.id.nav_ir) {
            progresHandler.removeCallbacks(progressRunnable);
            settingsrl.setVisibility(View.INVISIBLE);
            image.setVisibility(View.VISIBLE);
            timestamp.setVisibility(View.VISIBLE);
            // INF is also the view seeded on first launch.
            currentView = "INF";
            db.setCurrentView(currentView);
            getCurrentThumb();
            position=3;

        } else if (id == R.id.nav_ir15) {
            progresHandler.removeCallbacks(progressRunnable);
            settingsrl.setVisibility(View.INVISIBLE);
            image.setVisibility(View.VISIBLE);
            timestamp.setVisibility(View.VISIBLE);
            currentView = "INF15";
            db.setCurrentView(currentView);
            getCurrentThumb();
            // Indexes run 0 to 8 across the nine view items, in this order.
            position=4;

        } else if (id == R.id.nav_rain) {
            progresHandler.removeCallbacks(progressRunnable);
            settingsrl.setVisibility(View.INVISIBLE);
            image.setVisibility(View.VISIBLE);
            timestamp.setVisibility(View.VISIBLE);
            currentView = "RA";
            db.setCurrentView(currentView);
            getCurrentThumb();
            position=5;

        } else if (id == R.id.nav_km) {
            progresHandler.removeCallbacks(progressRunnable);
            settingsrl.setVisibility(View.INVISIBLE);
            image.setVisibility(View.VISIBLE);
            timestamp.setVisibility(View.VISIBLE);
            currentView = "KM";
            db.setCurrentView(currentView);
            getCurrentThumb();
            position=6;

        }  else if (id == R.id.nav_li) {
            progresHandler.removeCallbacks(progressRunnable);
            settingsrl.setVisibility(View.INVISIBLE);
            image.setVisibility(View.VISIBLE);
            timestamp.setVisibility(View.VISIBLE);
            currentView = "LI";
            db.setCurrentView(currentView);
            getCurrentThumb();
            position=7;

        }else if (id == R.id.nav_lib) {
            progresHandler.removeCallbacks(progressRunnable);
            settingsrl.setVisibility(View.INVISIBLE);
            image.setVisibility(View.VISIBLE);
            timestamp.setVisibility(View.VISIBLE);
            currentView = "LIB";
            db.setCurrentView(currentView);
            getCurrentThumb();
            // Last view index. The settings item below sets no index, so position keeps its
            // previous value.
            position=8;

        }  else if (id == R.id.nav_settings) {

            // Opens a store page in an external app. The current view and the image are left as
            // they are.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://play.google.com/store/apps/developer?id=SKYSAT.EXAMPLE"));
            startActivity(i);
            // Re-reads the same navigation view into the field; the checked item does not change.
            navigationView = (NavigationView) findViewById(R.id.nav_view);

        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Also runs for ids that match no branch. Returning true tells the view to treat the item
        // as selected.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Loads the animation for the view saved in the store into the zoomable image. If the
     * broadcast time differs from the stored one, it drops Ion's cached copy first and then
     * records the new time. The title and timestamp label are set for the same view, and the
     * polling task hides both the ring and the play button once pr reaches 100.
     */
    public void getCurrentImg(){



        playBtn.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);

        // A new Handler each call. Callbacks still queued on the old one are not removed here.
        progresHandler=new Handler();
        progressRunnable=new Runnable(){
            @Override
            public void run() {
                // Every 100 ms: at 100 the ring and play button are hidden; otherwise the ring
                // shows pr. For example, 300000 of 1200000 bytes gives pr 25, so the ring shows
                // 25.
                if(pr==100){
                    playBtn.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    progress.setProgress(pr);
                    // This only clears posts that are already queued. The postDelayed below queues
                    // the task again, so the loop keeps ticking every 100 ms until navigation or
                    // onDestroy removes it.
                    progresHandler.removeCallbacks(progressRunnable);
                }else{
                    progress.setProgress(pr);
                    progress.setVisibility(View.VISIBLE);
                    playBtn.setVisibility(View.INVISIBLE);
                }
                progresHandler.postDelayed(progressRunnable, 100);
            }
        };
        progresHandler.post(progressRunnable);


        // Looks up the same image view again, since Ion loads into whatever this field holds.
        image=(PhotoView)findViewById(R.id.imgView);
        HashMap<String, String> props = db.getProps();
        // The stored row must contain a "current" key. A null here would throw on the equals calls
        // below, and a key that matches no branch loads nothing.
        currentView = props.get("current");

        if(currentView.equals("VIS")){
            getSupportActionBar().setTitle("Satelita: Zdjęcia (5m)");
            // TextUtils.equals counts two nulls as equal. So before any broadcast, a null stored
            // time keeps the cached image, while a non-null stored time versus a null field counts
            // as changed.
            if(TextUtils.equals(currentVIS, db.getProps().get("vistime"))){

                // Unchanged timestamp: Ion may serve the bitmap from its cache, and the stored
                // time is left alone.
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/vis.gif")
                        .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        // Percent from bytes received. A total of zero gives infinity, which casts
                        // to Integer.MAX_VALUE; zero of zero gives NaN, which casts to 0.
                        double prog=((double)downloaded/total)*100;
                        pr=(int)prog;
                    }
                })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);
            }else{
                // Drops Ion's cached bitmap for this URL and load options before the load below,
                // so the new load is not served from that stale entry.
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/vis.gif").withBitmap().deepZoom().removeCachedBitmap();
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/vis.gif")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);
                // Recorded as soon as the load is issued, because intoImageView runs in the
                // background. A later call with the same broadcast value then takes the cached
                // path.
                db.setVisTime(currentVIS);
            }
            // Shows the broadcast value, not the stored one; both match after the line above.
            timestamp.setText("Latest image: "+currentVIS);
        }else if(currentView.equals("VIS15")){
            getSupportActionBar().setTitle("Satelita: Zdjęcia (15m)");
            if(TextUtils.equals(currentVIS15, db.getProps().get("vistime15"))){


                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/vis15.gif")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);
            }else{
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/vis15.gif").withBitmap().deepZoom().removeCachedBitmap();
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/vis15.gif")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);
                // Only getCurrentImg writes these times, so previews keep dropping the cache until
                // the animation has been played once for the new timestamp.
                db.setVis15Time(currentVIS15);
            }

            timestamp.setText("Latest image: "+currentVIS15);

        }else if(currentView.equals("INF")){
            getSupportActionBar().setTitle("Satelita: Podczerwień (5m)");
            if(TextUtils.equals(currentIR, db.getProps().get("irtime"))){
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/ir2.gif")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);
            }else{
                // Clears responses cached for all views, so every other view downloads fresh on
                // its next load as well.
                Ion.getDefault(getApplicationContext()).configure().getResponseCache().clear();
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/ir2.gif").withBitmap().deepZoom().removeCachedBitmap();
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/ir2.gif")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);
                db.setIrTime(currentIR);
            }
            timestamp.setText("Latest image: "+currentIR);
        }else if(currentView.equals("INF15")){
            getSupportActionBar().setTitle("Satelita: Podczerwień (15m)");
            if(TextUtils.equals(currentIR15, db.getProps().get("irtime15"))){
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/ir15.gif")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);
            }else{
                Ion.getDefault(getApplicationContext()).configure().getResponseCache().clear();
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/ir15.gif").withBitmap().deepZoom().removeCachedBitmap();
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/ir15.gif")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);
                db.setIr15Time(currentIR15);
            }
            timestamp.setText("Latest image: "+currentIR15);
        }else if(currentView.equals("CLD")){
            getSupportActionBar().setTitle("Mapa Zachmurzenia (15m)");
            if(TextUtils.equals(currentVISCL, db.getProps().get("cldtime"))){
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/viscl.gif")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);
            }else{
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/viscl.gif").withBitmap().deepZoom().removeCachedBitmap();
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/viscl.gif")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);

                db.setCldTime(currentVISCL);
            }
            timestamp.setText("Latest image: "+currentVISCL);

        }else if(currentView.equals("RA")){
            getSupportActionBar().setTitle("Mapa Opadów (15m)");
            if(TextUtils.equals(currentRA, db.getProps().get("raintime"))){
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/ra.gif")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);
            }else{
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/ra.gif").withBitmap().deepZoom().removeCachedBitmap();
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/ra.gif")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);

                db.setRainTime(currentRA);
            }
            timestamp.setText("Latest image: "+currentRA);

        }else if(currentView.equals("KM")){
            getSupportActionBar().setTitle("Wysokość Chmur");
            if(TextUtils.equals(currentKM, db.getProps().get("kmtime"))){
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/km.gif")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);
            }else{
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/km.gif").withBitmap().deepZoom().removeCachedBitmap();
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/km.gif")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);

                db.setKmTime(currentKM);
            }
            timestamp.setText("Latest image: "+currentKM);

        }else if(currentView.equals("LI")){
            getSupportActionBar().setTitle("Lightningmaps.org");
            if(TextUtils.equals(currentLIG, db.getProps().get("litime"))){
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/lig.gif")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);
            }else{
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/lig.gif").withBitmap().deepZoom().removeCachedBitmap();
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/lig.gif")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);

                db.setLiTime(currentLIG);
            }
            timestamp.setText("Latest image: "+currentLIG);
        }else if(currentView.equals("LIB")){
            getSupportActionBar().setTitle("Blitzortung.org");
            if(TextUtils.equals(currentLIGB, db.getProps().get("libtime"))){
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/ligb.gif")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);
            }else{
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/ligb.gif").withBitmap().deepZoom().removeCachedBitmap();
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/ligb.gif")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);

                db.setLibTime(currentLIGB);
            }
            timestamp.setText("Latest image: "+currentLIGB);
        }

    }



    /**
     * Loads the still preview for the current view, using the same cache check as getCurrentImg.
     * It differs in two ways: when pr reaches 100 it shows the play button, and it never writes
     * the stored times. Called from the broadcast receiver and from every view choice in the
     * drawer.
     */
    public void getCurrentThumb(){
        playBtn.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);


        progresHandler=new Handler();
        progressRunnable=new Runnable(){
            @Override
            public void run() {
                if(pr==100){
                    // A finished preview reveals the play button, which then leads to
                    // getCurrentImg for the animation.
                    playBtn.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    progress.setProgress(pr);
                    progresHandler.removeCallbacks(progressRunnable);
                }else{
                    progress.setProgress(pr);
                    progress.setVisibility(View.VISIBLE);
                    playBtn.setVisibility(View.INVISIBLE);
                }
                // As in getCurrentImg, this re-queues after removeCallbacks, so the loop keeps
                // running until it is removed elsewhere.
                progresHandler.postDelayed(progressRunnable, 100);
            }
        };
        progresHandler.post(progressRunnable);





        image=(PhotoView)findViewById(R.id.imgView);
        HashMap<String, String> props = db.getProps();
        // Reads the key that onNavigationItemSelected saved just before calling this, so the field
        // and the store agree.
        currentView = props.get("current");

        if(currentView.equals("VIS")){
            getSupportActionBar().setTitle("Satelita: Zdjęcia (5m)");
            // No stored time is updated on this path. While the broadcast value differs from the
            // stored one, every preview load evicts and downloads again.
            if(TextUtils.equals(currentVIS, db.getProps().get("vistime"))){

                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/vis.jpg")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);
            }else{
                // Evicts only the preview URL; the animation's cache entry is left alone.
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/vis.jpg").withBitmap().deepZoom().removeCachedBitmap();
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/vis.jpg")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);

            }
            // Shows the broadcast value even though it was not stored here.
            timestamp.setText("Latest image: "+currentVIS);
        }else if(currentView.equals("VIS15")){
            getSupportActionBar().setTitle("Satelita: Zdjęcia (15m)");
            if(TextUtils.equals(currentVIS15, db.getProps().get("vistime15"))){


                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/vis15.jpg")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);
            }else{
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/vis15.jpg").withBitmap().deepZoom().removeCachedBitmap();
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/vis15.jpg")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);

            }

            timestamp.setText("Latest image: "+currentVIS15);

        }else if(currentView.equals("INF")){
            getSupportActionBar().setTitle("Satelita: Podczerwień (5m)");
            if(TextUtils.equals(currentIR, db.getProps().get("irtime"))){
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/ir2.jpg")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);
            }else{
                // Also wipes cached responses for every other view, previews and animations alike.
                Ion.getDefault(getApplicationContext()).configure().getResponseCache().clear();
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/ir2.jpg").withBitmap().deepZoom().removeCachedBitmap();
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/ir2.jpg")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);
            }
            timestamp.setText("Latest image: "+currentIR);
        }else if(currentView.equals("INF15")){
            getSupportActionBar().setTitle("Satelita: Podczerwień (15m)");
            if(TextUtils.equals(currentIR15, db.getProps().get("irtime15"))){
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/ir15.jpg")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);
            }else{
                Ion.getDefault(getApplicationContext()).configure().getResponseCache().clear();
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/ir15.jpg").withBitmap().deepZoom().removeCachedBitmap();
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/ir15.jpg")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);
            }
            timestamp.setText("Latest image: "+currentIR15);
        }else if(currentView.equals("CLD")){
            getSupportActionBar().setTitle("Mapa Zachmurzenia (15m)");
            if(TextUtils.equals(currentVISCL, db.getProps().get("cldtime"))){
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/viscl.jpg")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);
            }else{
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/viscl.jpg").withBitmap().deepZoom().removeCachedBitmap();
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/viscl.jpg")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);


            }
            timestamp.setText("Latest image: "+currentVISCL);

        }else if(currentView.equals("RA")){
            getSupportActionBar().setTitle("Mapa Opadów (15m)");
            if(TextUtils.equals(currentRA, db.getProps().get("raintime"))){
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/ra.jpg")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);
            }else{
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/ra.jpg").withBitmap().deepZoom().removeCachedBitmap();
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/ra.jpg")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);

            }
            timestamp.setText("Latest image: "+currentRA);

        }else if(currentView.equals("KM")){
            getSupportActionBar().setTitle("Wysokość Chmur");
            if(TextUtils.equals(currentKM, db.getProps().get("kmtime"))){
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/km.jpg")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);
            }else{
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/km.jpg").withBitmap().deepZoom().removeCachedBitmap();
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/km.jpg")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);

            }
            timestamp.setText("Latest image: "+currentKM);

        }else if(currentView.equals("LI")){
            getSupportActionBar().setTitle("Lightningmaps.org");
            if(TextUtils.equals(currentLIG, db.getProps().get("litime"))){
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/lig.jpg")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);
            }else{
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/lig.jpg").withBitmap().deepZoom().removeCachedBitmap();
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/lig.jpg")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);


            }
            timestamp.setText("Latest image: "+currentLIG);
        }else if(currentView.equals("LIB")){
            getSupportActionBar().setTitle("Blitzortung.org");
            if(TextUtils.equals(currentLIGB, db.getProps().get("libtime"))){
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/ligb.jpg")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);
            }else{
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/ligb.jpg").withBitmap().deepZoom().removeCachedBitmap();
                Ion.with(SkySatLiveActivity.this)
                        .load("http://skysat.example/gif/ligb.jpg")
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                double prog=((double)downloaded/total)*100;
                                pr=(int)prog;
                            }
                        })
                        .withBitmap()
                        .deepZoom()
                        .intoImageView(image);

            }
            timestamp.setText("Latest image: "+currentLIGB);
        }

    }



    /**
     * Connects the indexing client and starts a view action. onStop ends the same action and then
     * disconnects.
     */
    @Override
    public void onStart() {
        super.onStart();

        client.connect();
        // Built identically in onStop, so start and end describe the same action.
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "SkySatLive Page",
                Uri.parse("http://skysat.example"),
                Uri.parse("android-app://com.mibeto.skysatlive/https/skysat.example")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    protected void onDestroy() {
        // The null check and reset make a second onDestroy pass skip unregistering, which would
        // throw for a receiver that is no longer registered.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        // Stops the polling task on the current handler, so it does not keep touching views after
        // the Activity is gone.
        progresHandler.removeCallbacks(progressRunnable);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Must match the action passed to start in onStart.
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "SkySatLive Page",
                Uri.parse("http://skysat.example"),
                Uri.parse("android-app://com.mibeto.skysatlive/https/skysat.example")
        );
        // Ends the action before disconnecting, while the client can still send the call.
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();

    }

    /**
     * Starts the service on every resume, in addition to the delayed start from onCreate. Then it
     * restores the drawer's checked item.
     */
    @Override
    public void onResume(){
        super.onResume();
        Intent intent = new Intent(getApplicationContext(), SkySatLiveService.class);
        getApplicationContext().startService(intent);

        // Skipped while position is still the sentinel 99. That holds for every new Activity
        // instance until a view is chosen, because position is not saved.
        if(position!=99){
            navigationView = (NavigationView) findViewById(R.id.nav_view);
            // getItem counts items in menu order, so an index 0 to 8 from onNavigationItemSelected
            // must point at the item that set it.
            navigationView.getMenu().getItem(position).setChecked(true);
        }
    }
}
