// Stand-in for the analytics library (not served by any registry here): it keeps what it is given
// and sends nothing.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {
    private static String apiKey;
    private static boolean logEnabled;

    public static class Builder {
        private boolean logEnabled;

        public Builder withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public void build(Context context, String apiKey) {
            FlurryAgent.apiKey = apiKey;
            FlurryAgent.logEnabled = logEnabled;
        }
    }
}
