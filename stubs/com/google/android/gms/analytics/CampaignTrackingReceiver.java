// Stand-in for Google Analytics' com.google.android.gms.analytics.CampaignTrackingReceiver,
// written for this app (org.drasalix.myopia): the constructor and onReceive, the members its
// caller (receivers/InstallReferrerReceiver.kt) uses. play-services-analytics is not served here.
// Not the library's source.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Takes an install-referrer intent (action "com.android.vending.INSTALL_REFERRER" with the
 * campaign in the "referrer" extra, as InstallReferrerReceiver builds it), logs the campaign and
 * keeps it in the SharedPreferences file "campaign_tracking": key "referrer" (the referrer string
 * as received) and key "referrer_received_at" (System.currentTimeMillis() when it arrived).
 * Intents with another action or without a referrer are logged and ignored.
 */
public class CampaignTrackingReceiver extends BroadcastReceiver {

    private static final String TAG = "CampaignTracking";
    private static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
    private static final String EXTRA_REFERRER = "referrer";
    private static final String PREFS = "campaign_tracking";

    public CampaignTrackingReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_INSTALL_REFERRER.equals(intent.getAction())) {
            Log.w(TAG, "Ignoring intent that is not an install referrer: " + intent);
            return;
        }
        String referrer = intent.getStringExtra(EXTRA_REFERRER);
        if (referrer == null || referrer.isEmpty()) {
            Log.w(TAG, "Install referrer intent without a referrer");
            return;
        }
        Log.i(TAG, "Install campaign referrer: " + referrer);
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(EXTRA_REFERRER, referrer)
                .putLong("referrer_received_at", System.currentTimeMillis())
                .apply();
    }
}
