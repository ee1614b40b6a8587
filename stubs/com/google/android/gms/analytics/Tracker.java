package com.google.android.gms.analytics;

/**
 * Stand-in for the Google Analytics tracker, which can't be had here: it records nothing.
 */
public class Tracker {
}
