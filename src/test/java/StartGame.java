import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.jalvedex.Papaya;
import com.welvodor.Papaya.PapayaMain;

import engine.Engine;
import sdkserver.SdkServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;

/**
 * Starts the game here, Robolectric playing the host: the social SDK's server stand-in is started,
 * the manifest's launcher activity is created and run through its lifecycle while the SDK logs in,
 * then what the screen holds, what the engine received and what the server received are printed.
 * Run with: mvn -q test -Dtest=StartGame
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void start() throws Exception {
        SdkServer server = SdkServer.start("YOUR_PAPAYA_API_KEY"); // the game's api key
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);

        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, main).setup();
        Activity game = controller.get();
        System.out.println(type.getSimpleName() + " started");
        // the social SDK logs in over HTTP, then opens its TCP session, in the background
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && !(PapayaMain.isConnected() && Papaya.getSession().isLoggedIn()); Thread.sleep(20)) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        System.out.println("screen:");
        print(game.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        controller.pause().stop().destroy();
        System.out.println("engine received:");
        System.out.print(Engine.received().replaceAll("(?m)^", "  "));
        System.out.println("social server received:");
        for (String line : server.received()) {
            System.out.println("  " + line);
        }
        Papaya.quit();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " id/" + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getSimpleName() + id
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
