// Stand-in for Google Play services' AppIndex API, which no registry here serves: only the
// members that SkySatLiveActivity calls. start and end mark the page view on the client.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {

    public static final Object API = new Object();
    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    public static class AppIndexApi {

        public void start(GoogleApiClient client, Action action) {
            client.viewing = action;
        }

        public void end(GoogleApiClient client, Action action) {
            client.viewing = null;
        }
    }
}
