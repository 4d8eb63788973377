import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.jalvedex.Papaya;
import com.jalvedex.cache.PageView;
import com.jalvedex.web.WebActivity;
import com.jalvedex.web.WebViewController;
import com.welvodor.Papaya.PapayaMain;
import com.welvodor.Papaya.PapayaSocial;

import engine.Engine;
import sdkserver.SdkServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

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
        // The launcher is looked up from the manifest so the test runs whichever activity the
        // manifest names.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);

        // setup() runs create, start, post-create, resume and visible, so the plugins start here.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, main).setup();
        Activity game = controller.get();
        System.out.println(type.getSimpleName() + " started");
        // the social SDK logs in over HTTP, then opens its TCP session, in the background
        idleUntil(() -> PapayaMain.isConnected() && Papaya.getSession().isLoggedIn());
        System.out.println("screen:");
        print(game.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        // the game's social button: the SDK's home screen, whose page comes from the server; no
        // script runs here, so its link to the friends page is followed through the bridge
        PapayaSocial.onShowHome();
        ActivityController<WebActivity> home = Robolectric.buildActivity(WebActivity.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        WebViewController pages = home.get().getController();
        showPage(pages, 1);
        pages.getTopWebView().getPapayaScript().go("static_friends", "home");
        showPage(pages, 2);
        System.out.println("SDK home screen, pages " + pages.getTopWebView().getPapayaScript().histories() + ":");
        print(home.get().getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        // The SDK screen is torn down before the game, the reverse of the order they were opened.
        home.pause().stop().destroy();
        controller.pause().stop().destroy();
        System.out.println("engine received:");
        System.out.print(Engine.received().replaceAll("(?m)^", "  "));
        System.out.println("social server received:");
        for (String line : server.received()) {
            System.out.println("  " + line);
        }
        Papaya.quit();
        // The main looper is drained so work queued by quit runs before the server stops.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /** Runs the UI thread, the clock going on, until the condition holds (for up to 20 s). */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The real clock bounds the wait while the looper's clock moves 50 ms per pass; the 20 ms
        // sleep lets background threads progress.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && !condition.getAsBoolean(); Thread.sleep(20)) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Waits for the screen's count-th page to be loaded, and finishes it as the web view does. */
    private static void showPage(WebViewController pages, int count) throws InterruptedException {
        // count is the expected history size: 1 for the first page, 2 after following a link.
        idleUntil(() -> pages.getHistories().size() == count && pages.getTopWebView().getPageName() != null);
        PageView page = pages.getTopWebView();
        // Robolectric's web view does not load pages, so onPageFinished is called here with the
        // page's own URL.
        Shadows.shadowOf(page).getWebViewClient().onPageFinished(page, page.getPapayaURL().toString());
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
