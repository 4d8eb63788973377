package com.welvodor.babelrising3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

import com.garsazo.app.R;
import com.garsazo.loader.LoaderActivity;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class Babel3dTest {

    @Before
    public void clearEngine() {
        // Engine is reached through static calls, so each test starts from a cleared record; the
        // asserts compare received() whole or search all of it.
        Engine.clear();
    }

    @Test
    public void launcherStartsTheEngineWithTheModelsConfiguration() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) throws if the package declares no launcher activity.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        assertEquals(Babel3d.class.getName(), launcher.activityInfo.name);

        Babel3d game = Robolectric.buildActivity(Babel3d.class).setup().get();

        String received = Engine.received();
        assertTrue(received, received.contains(
                "CompilationGeneratedConfig.setVersionConfigurationFileName(\"VersionUserSettingsAndroidFreemium\")"));
        assertTrue(received, received.contains("GraphicConfigurationChooser.setConfiguration(2)"));
        assertNotNull(game.findViewById(R.id.gameengine));
    }

    @Test
    public void unknownModelReachesUnknownDevice() {
        // A model meant to match no known device, so onInit sends only the unknown-device call.
        ShadowBuild.setModel("Unlisted Phone");
        GraphicConfigurationChooser.onInit(RuntimeEnvironment.getApplication());
        assertEquals("GraphicConfigurationChooser.unknownDevice()\n", Engine.received());
    }

    @Test
    public void loaderHandsOverToTheGame() {
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        Intent started = shadowOf(loader).getNextStartedActivity();
        assertEquals(Babel3d.class.getName(), started.getComponent().getClassName());
        // Setup alone must both start the game and finish the loader.
        assertTrue(loader.isFinishing());
    }
}
