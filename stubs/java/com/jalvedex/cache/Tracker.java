package com.jalvedex.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Analytics tracker that Analytics drives, an outside analytics service
 * that can't be had here. Hits queue until dispatch, which here hands them to the list that
 * received() returns instead of the analytics servers; started, it dispatches every period.
 */
public final class Tracker {
    private static Tracker instance;
    private static final List<String> received = new ArrayList<String>();

    private final List<String> pending = new ArrayList<String>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long period;
    private final Runnable periodicDispatch = new Runnable() {
        @Override
        public void run() {
            dispatch();
            handler.postDelayed(this, period);
        }
    };

    public static synchronized Tracker getInstance() {
        if (instance == null) {
            instance = new Tracker();
        }
        return instance;
    }

    /** Every hit dispatched so far, oldest first, as "event|tracker|category|action|label|value" or "page|tracker|url". */
    public static synchronized List<String> received() {
        return new ArrayList<String>(received);
    }

    public static synchronized void clear() {
        received.clear();
    }

    public void start(int dispatchPeriodSeconds, Context context) {
        period = dispatchPeriodSeconds * 1000L;
        handler.removeCallbacks(periodicDispatch);
        handler.postDelayed(periodicDispatch, period);
    }

    public void stop() {
        handler.removeCallbacks(periodicDispatch);
    }

    public void trackEvent(String trackerId, String category, String action, String label, int value) {
        queue("event|" + trackerId + "|" + category + "|" + action + "|" + label + "|" + value);
    }

    public void trackPageView(String trackerId, String url) {
        queue("page|" + trackerId + "|" + url);
    }

    private synchronized void queue(String hit) {
        pending.add(hit);
    }

    public void dispatch() {
        synchronized (Tracker.class) {
            synchronized (this) {
                received.addAll(pending);
                pending.clear();
            }
        }
    }
}
