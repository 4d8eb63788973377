package com.welvodor.tapjoy;

import static org.junit.Assert.assertEquals;

import com.tapjoy.TapjoyConnect;
import com.welvodor.babelrising3d.Babel3d;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TapjoyMainTest {

    @Test
    public void resumeHandsTheCreditedPointsToTheEngineAndSpendsThem() {
        ActivityController<Babel3d> game = Robolectric.buildActivity(Babel3d.class).setup();
        Engine.clear();

        // Crediting reports the earnings at once; the points reach the engine only on the next
        // resume.
        TapjoyConnect.getTapjoyConnectInstance().creditTapPoints(150);
        assertEquals("TapjoyMain.onLastEarnings(150)\n", Engine.received());

        Engine.clear();
        game.pause().resume();
        assertEquals("TapjoyMain.onGiveMoney(150)\n", Engine.received());

        Engine.clear();
        // This resume gives 0, so the previous one spent all 150.
        game.pause().resume();
        assertEquals("TapjoyMain.onGiveMoney(0)\n", Engine.received());
    }
}
