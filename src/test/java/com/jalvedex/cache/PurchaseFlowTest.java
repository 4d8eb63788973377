package com.jalvedex.cache;

import static com.welvodor.Papaya.PapayaMainTest.quitTheSdk;
import static com.welvodor.Papaya.PapayaShopTest.find;
import static com.welvodor.Papaya.PapayaShopTest.press;
import static com.welvodor.Papaya.PapayaMainTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.widget.EditText;
import android.widget.RadioButton;

import com.alipay.android.app.AlixPayService;
import com.alipay.android.app.IAlixPay;
import com.jalvedex.Papaya;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.purchase.PPYPaymentDelegate;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.view.charge.ChargeActivity;

import sdkserver.Payments;
import sdkserver.SdkServer;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** In the China region a short balance opens the charge screen, whose prepaid card and Alipay end unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {

    private SdkServer server;
    private SdkServer.User player;
    private Activity game;
    private ActivityController<ChargeActivity> charge;
    private final List<String> ends = new ArrayList<String>();

    @Before
    public void start() throws Exception {
        quitTheSdk(); // one that an earlier test started
        // The server's key matches getChinaApiKey below, which the China region uses.
        server = SdkServer.start("china-key");
        game = Robolectric.buildActivity(Activity.class).setup().get();
        PPYSocial.initWithConfig(game, new PPYSocial.Config() {
            public String getChinaApiKey() {
                return "china-key";
            }

            public PPYSNSRegion getSNSRegion() {
                return PPYSNSRegion.CHINA;
            }
        });
        // The session key read on the next line exists only after the log-in completes.
        waitFor("the log-in", () -> Papaya.getSession() != null && Papaya.getSession().isLoggedIn());
        player = server.userBySessionKey(PapayaConnection.getInstance().getSessionKey());
        // 10 papayas is less than the 30-papaya price, which is why the SDK opens the charge
        // screen.
        player.papayas = 10;
    }

    @After
    public void stop() {
        // Null once leaveOnceQueried has already destroyed the screen; otherwise the screen a test
        // left open is destroyed here.
        if (charge != null)
            charge.pause().stop().destroy();
        quitTheSdk();
        server.stop();
    }

    /** Buys a tower for 30 papayas; the charge screen that the SDK opens, 2 yuan typed in. */
    private ChargeActivity chargeScreen() throws Exception {
        PPYSocial.addPayment(game, new PPYPayment("Tower", "A taller tower", 30, null, new PPYPaymentDelegate() {
            public void onPaymentFinished(PPYPayment payment) {
                ends.add("finished");
            }

            public void onPaymentFailed(PPYPayment payment, int errorCode, String error) {
                ends.add("failed " + errorCode);
            }

            public void onPaymentClosed(PPYPayment payment) {
                ends.add("closed");
            }
        }), false);
        // The SDK opens the screen off the test thread, so it is polled for.
        waitFor("the charge screen", () -> shadowOf(game).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(ChargeActivity.class.getName(), intent.getComponent().getClassName());
        // Item name, unit price and the player's balance, which is still 10 here.
        assertEquals("Tower 30 10", intent.getStringExtra("itemname") + " " + intent.getIntExtra("unit_price", 0)
                + " " + intent.getIntExtra("balance", 0));
        charge = Robolectric.buildActivity(ChargeActivity.class, intent).setup();
        ((EditText) find(charge.get().getWindow().getDecorView(), "Amount (yuan)")).setText("2");
        return charge.get();
    }

    /** Waits for the screen to ask the server about the order, then leaves it. */
    private void leaveOnceQueried(ChargeActivity screen) throws InterruptedException {
        // The screen is left only after it has asked the server about the order, so the unpaid
        // answer is part of the flow.
        waitFor("the order's query", () -> server.received().stream().anyMatch(line -> line.startsWith("http json_chargestatus")));
        screen.onBackPressed();
        charge.pause().stop().destroy();
        charge = null;
        // An unpaid order ends the payment as closed, not failed, and the balance stays at 10.
        assertEquals("[closed]", ends.toString());
        assertEquals(10, player.papayas);
    }

    /** Pays the charge screen's 2 yuan by a prepaid card. */
    private void payByCard(ChargeActivity screen) throws InterruptedException {
        ((EditText) find(screen.getWindow().getDecorView(), "Card number")).setText("1234567890");
        ((EditText) find(screen.getWindow().getDecorView(), "Card password")).setText("0987654321");
        press(screen.getWindow(), "Pay by card");
        waitFor("the card service", () -> server.received().stream().anyMatch(line -> line.startsWith("http " + Payments.CARD_SERVICE)));
        // A card payment also logs the card order with the server.
        assertTrue(server.received().stream().anyMatch(line -> line.startsWith("http json_addShenzhoufulog?")));
    }

    @Test
    public void aPrepaidCardIsOrderedAndPaysNothing() throws Exception {
        ChargeActivity screen = chargeScreen();
        payByCard(screen);
        leaveOnceQueried(screen);
    }

    @Test
    public void aCardThatTheTestPaysCreditsTheChargeAndPaysThePurchase() throws Exception {
        // The paid flag lives in the server's shared state. It is reset as soon as the card has
        // been ordered, so the other tests see unpaid cards.
        Payments.setCardsPaid(true);
        ChargeActivity screen = chargeScreen();
        payByCard(screen);
        Payments.setCardsPaid(false);
        waitFor("the charge done", () -> find(screen.progressDialog.getWindow().getDecorView(), "OK") != null);
        press(screen.progressDialog.getWindow(), "OK");
        waitFor("the payment", () -> !ends.isEmpty());
        assertEquals("[finished]", ends.toString());
        assertTrue(screen.isFinishing());
        // Balance 10, plus 2 yuan at PAPAYAS_PER_YUAN papayas each, minus the tower's 30.
        assertEquals(10 + 2 * Payments.PAPAYAS_PER_YUAN - 30, player.papayas);
    }

    @Test
    public void alipayEndsUnpaid() throws Exception {
        // The charge screen's bind to Alipay's service reaches this local AlixPayService instead
        // of an installed app.
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(IAlixPay.class.getName()).setPackage("com.alipay.android.app"),
                new ComponentName("com.alipay.android.app", "AlixPayService"), new AlixPayService());
        ChargeActivity screen = chargeScreen();
        press(screen.getWindow(), "Pay by Alipay");
        waitFor("Alipay's answer", () -> "The payment failed.".equals(ShadowToast.getTextOfLatestToast()));
        leaveOnceQueried(screen);
    }

    @Test
    public void aCardTypeAddedCheckedAfterTheFirstIsTheOneUncheckedForAnother() throws Exception {
        // Buttons are tagged 0 to 2, and button 1 is checked before it is added. getCheckedParam
        // gives the tag of the checked button.
        RadioGroupController types = new RadioGroupController();
        List<RadioButton> buttons = new ArrayList<RadioButton>();
        for (int i = 0; i < 3; i++) {
            RadioButton button = new RadioButton(game);
            button.setTag(Integer.valueOf(i));
            button.setChecked(i == 1);
            types.addRadioButton(button);
            buttons.add(button);
        }
        assertEquals(1, types.getCheckedParam());
        // Clicking button 2 must uncheck button 1, which was added already checked.
        buttons.get(2).performClick();
        assertEquals("[false, false, true] 2", buttons.stream().map(RadioButton::isChecked).collect(Collectors.toList())
                + " " + types.getCheckedParam());
    }

    @Test
    public void anAlipayPaymentThatFailsLetsTheNextOneStart() throws Exception {
        AlixPayService died = new AlixPayService() {
            public String Pay(String info) throws RemoteException {
                throw new DeadObjectException(); // the pay app died during the payment
            }
        };
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(IAlixPay.class.getName()).setPackage("com.alipay.android.app"),
                new ComponentName("com.alipay.android.app", "AlixPayService"), died);
        AlixPayHelper helper = new AlixPayHelper();
        // The first payment starts even though the service throws.
        assertTrue(helper.pay("order=1", game.getApplication()));
        // pay may refuse while a payment still counts as running; polling until it accepts shows
        // that the failed one released it.
        waitFor("the next payment to start", () -> helper.pay("order=2", game.getApplication()));
    }
}
