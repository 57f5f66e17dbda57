/*
 * Fetches a current value for each of nine image layers from a web endpoint and sends them
 * together in one broadcast Intent. onHandleIntent starts the getParams task and waits up to 30
 * seconds for it. doInBackground downloads each layer's text into the service's current* fields,
 * and onPostExecute copies those fields into the extras of the broadcast. A layer that fails to
 * load keeps its earlier field value, or null if it never loaded.
 */
package com.mibeto.skysatlive;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SkySatLiveService extends IntentService {

    public SkySatLiveService() {
        super("SkySatLiveService");
    }

    /**
     * One field per layer, written by the task's background thread and read in onPostExecute. They
     * start null and are never reset, so a value can carry over from an earlier fetch.
     */
    String currentVIS,currentVIS15,currentVISCL,currentIR,currentIR15,currentRA,currentKM,currentLIG,currentLIGB;
    @Override
    protected void onHandleIntent(Intent intent) {
        getParams getPrms = new getParams();
        try {
            // get blocks this worker thread until the task returns or 30 seconds pass. A timeout
            // is only printed and does not cancel the task, so its broadcast may still be sent
            // later.
            getPrms.execute().get(30000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
    }

    public class getParams extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {
            try {
                // Each entry is appended to the base URL path and routed by the if-chain below;
                // "ir2" fills currentIR and "ra" fills currentRA.
                String[] layers = {"vis", "vis15", "viscl", "ir2", "ir15", "ra", "km", "lig", "ligb"};
                String str = "";
                for (String k : layers) {
                    try {
                        URL site = new URL("https://skysat.example/gif/"+ k);
                        BufferedReader in = new BufferedReader(new InputStreamReader(site.openStream()));
                        // the last line read wins for each layer
                        while ((str = in.readLine()) != null) {
                            if (k.equals("vis")) {
                                currentVIS = str;
                            } else if (k.equals("vis15")) {
                                currentVIS15 = str;
                            } else if (k.equals("viscl")) {
                                currentVISCL = str;
                            } else if (k.equals("ir2")) {
                                currentIR = str;
                            } else if (k.equals("ir15")) {
                                currentIR15 = str;
                            } else if (k.equals("km")) {
                                currentKM = str;
                            } else if (k.equals("ra")) {
                                currentRA = str;
                            } else if (k.equals("lig")) {
                                currentLIG = str;
                            } else if (k.equals("ligb")) {
                                currentLIGB = str;
                            }
                        }
                        in.close();

                    } catch (MalformedURLException e) {

                    } catch (IOException e) {

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns "ok" even when every layer failed, so onPostExecute always sends the
            // broadcast.
            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Null fields are still put as extras, so receivers get null for any layer that never
            // loaded.
            Intent intent = new Intent("android.appwidget.action.SKYSATLIVE_PARAMS");
            intent.setAction("android.appwidget.action.SKYSATLIVE_PARAMS");
            intent.putExtra("currentVIS",currentVIS);
            intent.putExtra("currentVIS15",currentVIS15);
            intent.putExtra("currentVISCL",currentVISCL);
            intent.putExtra("currentIR",currentIR);
            intent.putExtra("currentIR15",currentIR15);
            intent.putExtra("currentKM",currentKM);
            intent.putExtra("currentRA",currentRA);
            intent.putExtra("currentLIG",currentLIG);
            intent.putExtra("currentLIGB",currentLIGB);
            getApplicationContext().sendBroadcast(intent);
        }
    }
}
