package com.welvodor.Papaya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garsazo.app.R;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.billing.BillingService;
import com.jalvedex.cache.BillingProvider;
import com.jalvedex.cache.PapayaConnection;
import com.jalvedex.cache.PurchaseConfirmDialog;
import com.jalvedex.cache.PurchaseConfirmDialog2;
import com.jalvedex.web.WebActivity;
import com.welvodor.babelrising3d.Babel3d;
import com.welvodor.babelrising3d.BabelConfig;

import engine.Engine;
import sdkserver.SdkServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The game's shop: PapayaShop.onBuyRequest paid in the SDK's papayas, the engine told the result. */
@RunWith(RobolectricTestRunner.class)
public class PapayaShopTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SdkServer server;
    private ActivityController<Babel3d> game;
    private SdkServer.User player;

    /** Starts the game, logged in as a registered player (no sign-up asked first) who owns papayas. */
    private void startTheGame(int papayas) throws Exception {
        if (Papaya.isInitialized())
            Papaya.quit(); // one that an earlier test started
        idle();
        server = SdkServer.start("YOUR_PAPAYA_API_KEY");
        game = Robolectric.buildActivity(Babel3d.class).setup();
        waitFor("the log-in", () -> Papaya.getSession().isLoggedIn());
        player = server.userBySessionKey(PapayaConnection.getInstance().getSessionKey());
        player.papayas = papayas;
        PapayaConnection.getInstance().setCasual(false);
        Engine.clear();
    }

    @After
    public void stop() {
        if (game == null)
            return;
        game.pause().stop().destroy();
        Papaya.quit();
        idle();
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the UI thread, the clock going on, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Presses the button showing this text in the dialog. */
    static void press(Dialog dialog, String text) {
        assertTrue(text, press(dialog.getWindow().getDecorView(), text));
        idle();
    }

    private static boolean press(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().trim().equals(text))
            return view.performClick();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (press(((ViewGroup) view).getChildAt(i), text))
                return true;
        return false;
    }

    /** Buys item 7 for 30 papayas; the dialog the SDK shows. */
    private Dialog buyATowerFor30() throws InterruptedException {
        PapayaShop.onBuyRequest(7, 30, "Tower", "A taller tower", "");
        waitFor("the purchase dialog", () -> ShadowDialog.getLatestDialog() instanceof PurchaseConfirmDialog
                || ShadowDialog.getLatestDialog() instanceof PurchaseConfirmDialog2);
        return ShadowDialog.getLatestDialog();
    }

    /** What the engine was told of purchases. */
    private static String warned() {
        return Engine.received().lines().filter(line -> line.startsWith("NativeCalls.warnListener"))
                .collect(Collectors.joining("\n"));
    }

    private static void waitForTheEngine() throws InterruptedException {
        waitFor("the engine's answer", () -> !warned().isEmpty());
    }

    @Test
    public void aPurchaseTheBalanceCoversIsDebitedAndTheEngineToldSo() throws Exception {
        startTheGame(50);
        press(buyATowerFor30(), "Yes");
        waitForTheEngine();
        assertEquals("NativeCalls.warnListener(7, true)", warned());
        assertEquals(20, player.papayas);
    }

    @Test
    public void closingThePurchaseDialogTellsTheEngineItFailed() throws Exception {
        startTheGame(50);
        press(buyATowerFor30(), "No");
        assertEquals("NativeCalls.warnListener(7, false)", warned());
        assertEquals(50, player.papayas);
    }

    @Test
    public void aShortBalanceOffersThePageOfTheWaysToGetPapayas() throws Exception {
        startTheGame(10);
        Dialog dialog = buyATowerFor30();
        press(dialog, "More papayas");
        assertEquals("NativeCalls.warnListener(7, false)", warned());
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("static_getpapayas?papayas", page.getStringExtra("url"));
        assertEquals(10, player.papayas);
    }

    @Test
    public void aShortBalanceOffersAMarketItemWhoseStandInEndsUnpaid() throws Exception {
        new BillingService(app).onServiceDisconnected(null); // forget a market that an earlier test bound
        BillingProvider.initialize(app);
        BillingProvider.destroy(); // the billing of an earlier test
        Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND");
        ComponentName market = new ComponentName("com.android.vending", "MarketBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(market);
        shadowOf(app.getPackageManager()).addIntentFilterForService(market, new IntentFilter(bind.getAction()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind.setPackage(market.getPackageName()),
                market, new com.android.vending.billing.MarketBillingService(app));
        startTheGame(10);
        PapayaConfigBase.source = "market"; // what a market build's papaya.cfg says

        press(buyATowerFor30(), "Buy"); // 100 papayas, the first market item that covers the price
        waitForTheEngine();
        assertEquals("NativeCalls.warnListener(7, false)", warned());
        assertEquals(10, player.papayas);
    }

    @Test
    public void withPapayaOffABuyFailsAtOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BabelConfig.onInit(activity, R.raw.graphic_config_properties); // holds no bEnablePapaya
        PapayaMain.onInitPapaya(activity);
        Engine.clear();
        PapayaShop.onBuyRequest(3, 30, "Tower", "A taller tower", "");
        assertEquals("NativeCalls.warnListener(3, false)", warned());
    }
}
