package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Flurry's analytics agent (com.flurry.android.FlurryAgent), a service that can't be
 * had here: it sends nothing, and keeps the sessions and events it is given, for tests to read.
 */
public final class FlurryAgent {
    /** The contexts whose session is open. */
    public static final List<Context> sessions = new ArrayList<>();
    /** Each event logged, by name, with its parameters (the last one logged under a name). */
    public static final Map<String, Map<String, String>> events = new LinkedHashMap<>();
    /** The timed events that have not been ended. */
    public static final Set<String> timedEvents = new HashSet<>();

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        sessions.add(context);
    }

    public static synchronized void onEndSession(Context context) {
        sessions.remove(context);
    }

    public static synchronized void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        events.put(eventId, new HashMap<>(parameters));
        if (timed) {
            timedEvents.add(eventId);
        }
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        logEvent(eventId, parameters, false);
    }

    public static synchronized void endTimedEvent(String eventId) {
        timedEvents.remove(eventId);
    }
}
