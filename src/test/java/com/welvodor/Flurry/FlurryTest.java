package com.welvodor.Flurry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.flurry.android.FlurryAgent;
import com.welvodor.babelrising3d.Babel3d;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FlurryTest {

    @Test
    public void timedEventWithParametersReachesTheAgentAndIsEndedByStop() {
        // The agent's records are static and shared across tests.
        FlurryAgent.events.clear();
        ActivityController<Babel3d> game = Robolectric.buildActivity(Babel3d.class).setup();
        assertTrue(FlurryAgent.sessions.contains(game.get()));

        // Parameters are "key;value/" pairs, so this gives floor=3 and workers=12.
        Flurry.onLogEvent("Tower", true, "floor;3/workers;12/");
        assertEquals(Map.of("floor", "3", "workers", "12"), FlurryAgent.events.get("Tower"));
        assertTrue(FlurryAgent.timedEvents.contains("Tower"));

        Flurry.onStopLogEvent("Tower", "floor;4/");
        assertFalse(FlurryAgent.timedEvents.contains("Tower"));
        // The stop's parameters are logged under the event name prefixed with "Stop".
        assertEquals(Map.of("floor", "4"), FlurryAgent.events.get("StopTower"));

        game.pause().stop();
        assertFalse(FlurryAgent.sessions.contains(game.get()));
        // Once the session has ended on stop, events are no longer logged.
        Flurry.onLogEvent("AfterStop", false, "");
        assertFalse(FlurryAgent.events.containsKey("AfterStop"));
    }
}
