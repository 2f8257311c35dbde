// Stand-in for Google Play services' app indexing API, which Maven Central does not serve and whose
// service (the Google Play services app) is not on these machines: it reports each action it is
// given to the log instead of to Google.
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {

    public static final Object API = new Object();

    public static final class AppIndexApi {

        private static final String TAG = "AppIndex";

        /**
         * Returns nothing, whereas the Google Play services start and end return a PendingResult
         * with the call's status.
         */
        public static void start(GoogleApiClient client, Action action) {
            report("start", client, action);
        }

        public static void end(GoogleApiClient client, Action action) {
            report("end", client, action);
        }

        private static void report(String what, GoogleApiClient client, Action action) {
            if (client.isConnected()) {
                Log.i(TAG, what + " " + action);
            } else {
                Log.w(TAG, what + " ignored: client not connected");
            }
        }
    }
}
