package com.welvodor.Papaya;

import static com.welvodor.Papaya.PapayaMainTest.quitTheSdk;
import static com.welvodor.Papaya.PapayaMainTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.webkit.WebView;
import android.view.Window;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.garsazo.app.R;
import com.jalvedex.Papaya;
import com.jalvedex.billing.BillingService;
import com.jalvedex.cache.AmazonPaymentConfig;
import com.jalvedex.cache.BillingProvider;
import com.jalvedex.cache.PapayaConnection;
import com.jalvedex.cache.PurchaseConfirmDialog;
import com.jalvedex.cache.BuyPapayasDialog;
import com.jalvedex.payment.AmazonActivity;
import com.jalvedex.web.WebActivity;
import com.paypal.android.MEP.PayPalActivity;
import com.welvodor.babelrising3d.Babel3d;
import com.welvodor.babelrising3d.BabelConfig;

import engine.Engine;
import sdkserver.Payments;
import sdkserver.SdkServer;

import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The game's shop: PapayaShop.onBuyRequest paid in the SDK's papayas, the engine told the result. */
@RunWith(RobolectricTestRunner.class)
public class PapayaShopTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SdkServer server;
    private ActivityController<Babel3d> game;
    private SdkServer.User player;
    private ActivityController<WebActivity> screen;

    /** Starts the game, logged in as a registered player (no sign-up asked first) who owns papayas. */
    private void startTheGame(int papayas) throws Exception {
        quitTheSdk(); // one that an earlier test started
        server = SdkServer.start("YOUR_PAPAYA_API_KEY");
        game = Robolectric.buildActivity(Babel3d.class).setup();
        waitFor("the log-in", () -> Papaya.getSession().isLoggedIn());
        player = server.userBySessionKey(PapayaConnection.getInstance().getSessionKey());
        // player is the server's own record, so the debits and credits below show in it.
        player.papayas = papayas;
        PapayaConnection.getInstance().setCasual(false);
        // Cleared after the log-in, so warned() holds only what the purchases report.
        Engine.clear();
    }

    @After
    public void stop() {
        // A test that never called startTheGame has no game and no server to stop.
        if (game == null)
            return;
        // The web screen goes before the game that it was opened from.
        if (screen != null)
            screen.pause().stop().destroy();
        game.pause().stop().destroy();
        quitTheSdk();
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view under root (itself included) showing this text or hint. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, String text) {
        // Trimmed text or hint must match exactly. String.valueOf keeps a missing hint from
        // reaching equals as null. The search is depth-first and returns the first match in child
        // order.
        if (root instanceof TextView && (text.equals(((TextView) root).getText().toString().trim())
                || text.equals(String.valueOf(((TextView) root).getHint()))))
            return (T) root;
        // A view that is not a group ends the loop at once, so a leaf that does not match gives
        // null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null)
                return (T) found;
        }
        return null;
    }

    /** Presses the button showing this text in the window. */
    public static void press(Window window, String text) {
        // performClick is true only when a click listener ran. A missing button gives a
        // NullPointerException, not this assertion.
        assertTrue(text, find(window.getDecorView(), text).performClick());
        idle();
    }

    /** Buys item 7 for 30 papayas; the dialog the SDK shows. */
    private Dialog buyATowerFor30() throws InterruptedException {
        // Item 7 at a price of 30 papayas.
        PapayaShop.onBuyRequest(7, 30, "Tower", "A taller tower", "");
        // Which dialog is shown depends on the balance; the tests with 50 papayas press Yes or No,
        // those with 10 press More papayas or Buy.
        waitFor("the purchase dialog", () -> ShadowDialog.getLatestDialog() instanceof PurchaseConfirmDialog
                || ShadowDialog.getLatestDialog() instanceof BuyPapayasDialog);
        return ShadowDialog.getLatestDialog();
    }

    /** What the engine was told of purchases. */
    private static String warned() {
        // Joined line by line, so a second report would break the exact comparisons made on
        // warned().
        return Engine.received().lines().filter(line -> line.startsWith("NativeCalls.warnListener"))
                .collect(Collectors.joining("\n"));
    }

    private static void waitForTheEngine() throws InterruptedException {
        waitFor("the engine's answer", () -> !warned().isEmpty());
    }

    @Test
    public void aPurchaseTheBalanceCoversIsDebitedAndTheEngineToldSo() throws Exception {
        startTheGame(50);
        press(buyATowerFor30().getWindow(), "Yes");
        waitForTheEngine();
        // 50 - 30 = 20 left.
        assertEquals("NativeCalls.warnListener(7, true)", warned());
        assertEquals(20, player.papayas);
    }

    @Test
    public void closingThePurchaseDialogTellsTheEngineItFailed() throws Exception {
        startTheGame(50);
        press(buyATowerFor30().getWindow(), "No");
        // No wait: declining reports the failure during the press itself.
        assertEquals("NativeCalls.warnListener(7, false)", warned());
        assertEquals(50, player.papayas);
    }

    /** With a short balance, "More papayas" closes the purchase and opens the page of the ways to get papayas. */
    private WebActivity getPapayasPage() throws Exception {
        forgetTheMarket(); // a device without the market's billing
        startTheGame(10);
        press(buyATowerFor30().getWindow(), "More papayas");
        // The purchase is reported failed at once, before any papayas are bought.
        assertEquals("NativeCalls.warnListener(7, false)", warned());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("static_getpapayas?papayas", intent.getStringExtra("url"));
        screen = Robolectric.buildActivity(WebActivity.class, intent).setup();
        // Both the web view and its loaded HTML must exist before the page's data is read.
        waitFor("the page", () -> screen.get().getController().getTopWebView() != null
                && shadowOf(screen.get().getController().getTopWebView()).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(screen.get().getController().getTopWebView()).getLastLoadDataWithBaseURL().data
                .contains("Papaya.showPayment(0.99, 'USD')"));
        return screen.get();
    }

    /** Runs the screen that the page started, as the system would, and hands its result back. */
    private void runForResult(Activity page) {
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        // The screen that the page started for a result is run as a PayPalActivity.
        Activity channel = Robolectric.buildActivity(PayPalActivity.class, started.intent).setup().get();
        // The code and intent that the screen set reach the page as its activity result.
        shadowOf(page).receiveResult(started.intent, shadowOf(channel).getResultCode(), shadowOf(channel).getResultIntent());
        idle();
    }

    @Test
    public void thePagesPayPalEndsUnpaid() throws Exception {
        WebActivity page = getPapayasPage();
        page.getController().getTopWebView().getPapayaScript().showPayment(0.99f, "USD");
        idle();
        runForResult(page);
        // No json_paypal request reached the server, so nothing was credited: the balance stays
        // 10.
        assertFalse(server.received().toString(), server.received().toString().contains("json_paypal"));
        assertEquals(10, player.papayas);
    }

    /** The page's Amazon Payments: the pipeline for the server's caller reference returns with a token. */
    private void payWithAmazon() throws Exception {
        WebActivity page = getPapayasPage();
        // The second argument, 100, is the papayas credited on a paid payment: 10 + 100 below.
        page.getController().getTopWebView().getPapayaScript().startAmazon("0.99", "100");
        Activity amazon = Robolectric.buildActivity(AmazonActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        WebView pipeline = (WebView) ((ViewGroup) amazon.findViewById(android.R.id.content)).getChildAt(0);
        waitFor("the pipeline", () -> shadowOf(pipeline).getLastLoadedUrl() != null);
        // The caller reference starts with the player's uid and a hyphen.
        assertTrue(shadowOf(pipeline).getLastLoadedUrl(), shadowOf(pipeline).getLastLoadedUrl().contains("callerReference=" + player.uid + "-"));

        // The pipeline's redirect to the callback URL, status SC with token T1, must finish the
        // Amazon screen.
        shadowOf(pipeline).getWebViewClient().shouldOverrideUrlLoading(pipeline, AmazonPaymentConfig.callbackUrl + "?status=SC&tokenID=T1");
        assertTrue(amazon.isFinishing());
    }

    @Test
    public void thePagesAmazonPaymentsEndUnpaid() throws Exception {
        payWithAmazon();
        waitFor("the settlement", () -> "The payment failed.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.received().toString(), server.received().stream()
                .anyMatch(line -> line.startsWith("http json_amazon_pay?") && line.contains("tokenID=T1")));
        assertEquals(10, player.papayas);
    }

    @Test
    public void anAmazonPaymentThatTheTestPaysCreditsThePapayas() throws Exception {
        Payments.setAmazonPaid(true);
        payWithAmazon();
        waitFor("the settlement", () -> "The purchase is done.".equals(ShadowToast.getTextOfLatestToast()));
        // Reset so later tests' Amazon payments end unpaid again.
        Payments.setAmazonPaid(false);
        // 10 + 100 = 110.
        assertEquals(10 + 100, player.papayas);
    }

    /** Forgets the market that an earlier test bound, and the billing that it made. */
    private void forgetTheMarket() {
        new BillingService(app).onServiceDisconnected(null);
        // Initialized and destroyed again, so the next game starts without a billing provider left
        // from earlier.
        BillingProvider.initialize(app);
        BillingProvider.destroy();
    }

    /** Installs the market's billing stand-in, paid or not, and starts the game (the shipped papaya.cfg: a market build). */
    private void startTheGameWithTheMarket(boolean paid) throws Exception {
        forgetTheMarket();
        Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND");
        ComponentName market = new ComponentName("com.android.vending", "MarketBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(market);
        shadowOf(app.getPackageManager()).addIntentFilterForService(market, new IntentFilter(bind.getAction()));
        // The bind intent carries the market's package, as the binding is registered for that
        // intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind.setPackage(market.getPackageName()),
                market, new MarketBillingService(app));
        MarketBillingService.setPaid(paid);
        startTheGame(10);
    }

    @Test
    public void aShortBalanceOffersAMarketItemWhoseStandInEndsUnpaid() throws Exception {
        startTheGameWithTheMarket(false);
        press(buyATowerFor30().getWindow(), "Buy"); // 100 papayas, the first market item that covers the price
        waitForTheEngine();
        assertEquals("NativeCalls.warnListener(7, false)", warned());
        assertEquals(10, player.papayas);
    }

    @Test
    public void aMarketItemThatTheTestPaysIsVerifiedCreditedAndPaysThePurchase() throws Exception {
        startTheGameWithTheMarket(true);
        press(buyATowerFor30().getWindow(), "Buy");
        waitForTheEngine();
        // Reset so later market purchases end unpaid again.
        MarketBillingService.setPaid(false);
        assertEquals("NativeCalls.warnListener(7, true)", warned());
        // 10 held, 100 bought, 30 paid: 80.
        assertEquals(10 + 100 - 30, player.papayas);
    }

    @Test
    public void withPapayaOffABuyFailsAtOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BabelConfig.onInit(activity, R.raw.graphic_config_properties); // holds no bEnablePapaya
        PapayaMain.onInitPapaya(activity);
        // Cleared after the init, so only the buy's report is compared.
        Engine.clear();
        PapayaShop.onBuyRequest(3, 30, "Tower", "A taller tower", "");
        // No wait: the buy fails synchronously.
        assertEquals("NativeCalls.warnListener(3, false)", warned());
    }
}
