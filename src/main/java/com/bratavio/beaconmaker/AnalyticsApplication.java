package com.bratavio.beaconmaker;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.orm.SugarApp;

/**
 * The application: SugarApp starts the database that holds the beacon names, and this hands out
 * the shared analytics tracker.
 */
public class AnalyticsApplication extends SugarApp {
    private Tracker mTracker;

    /**
     * The first call creates the tracker; later calls return the same one.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }
}
