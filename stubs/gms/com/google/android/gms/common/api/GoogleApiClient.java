// Stand-in for Google Play services' GoogleApiClient, which no registry here serves: only the
// members that SkySatLiveActivity calls. It connects to nothing; it keeps whether it is connected
// and which page view AppIndex has open, so that the app's reports can be seen.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    public boolean connected;
    public Object viewing;

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
