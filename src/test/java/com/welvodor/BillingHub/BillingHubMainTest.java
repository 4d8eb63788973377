package com.welvodor.BillingHub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garsazo.billing.wildtangent.GameSettings;
import com.garsazo.billing.wildtangent.ItemGranter;
import com.garsazo.billingmanager.AMABillingManager;
import com.samsungapps.plasma.Plasma;
import com.welvodor.babelrising3d.Babel3d;
import com.wildtangent.igp.InGamePurchaseService;

import engine.Engine;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingHubMainTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // Engine and the three channels' paid flags are also static, so each test starts with no
        // recorded engine messages and every channel refusing.
        AMABillingManager.getInstance().dispose(); // the manager is the process's, kept between tests
        Engine.clear();
        com.android.vending.billing.MarketBillingService.setPaid(false);
        Plasma.setPaid(false);
        InGamePurchaseService.setPaid(false);
    }

    @Test
    public void startSendsEachItemsPriceToTheEngine() {
        Robolectric.buildActivity(Babel3d.class).setup();
        String received = Engine.received();
        assertTrue(received, received.contains("BillingHubMain.setCurrency(1, 0.99, \"$0.99\")"));
        assertTrue(received, received.contains("BillingHubMain.setCurrency(2, 4.99, \"$4.99\")"));
    }

    @Test
    public void beeHubBinSetsTheChannelsBeforeTheyStart() {
        Robolectric.buildActivity(Babel3d.class).setup();
        assertEquals("welvodor", GameSettings.getPartnerName());
        assertEquals("babelrising3d", GameSettings.getGameName());
    }

    @Test
    public void withSeveralChannelsThePlayerChoosesOne() {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"),
                new com.android.vending.billing.MarketBillingService(app));
        Robolectric.buildActivity(Babel3d.class).setup();
        // Drops the setCurrency messages sent at startup, so the assertion below sees only the
        // purchase answer.
        Engine.clear();

        com.android.vending.billing.MarketBillingService.setPaid(true);
        BillingHubMain.onBuyRequest(2);
        // The purchase flow posts its work to the main looper, and nothing runs until it is idled.
        idle();
        // The Google Checkout order is still refused despite setPaid(true), so the answer is
        // false.
        List<String> offered = choose("Google Checkout");
        assertTrue(offered.toString(), offered.containsAll(List.of("Google Checkout", "Plasma", "WildTangent")));
        // refused: the stand-in's order isn't signed with the channel's key
        assertEquals("BillingHubMain.warnListener(2, false)\n", Engine.received());
    }

    @Test
    public void oneActiveChannelTakesTheRequest() throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        block(file, "google", false, "key");
        block(file, "samsung", true, "group");
        // Must be assigned before Game is built, because getAssets is read during setup.
        assets = assetsWithBeeHub(file.toByteArray());
        // Only samsung is marked active, so no chooser should open.
        Robolectric.buildActivity(Game.class).setup();
        Engine.clear();

        BillingHubMain.onBuyRequest(1); // Samsung's stand-in: unpaid
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("BillingHubMain.warnListener(1, false)\n", Engine.received());
    }

    @Test
    public void wildTangentGrantComesThroughTheRebind() {
        installGamesApp();
        Robolectric.buildActivity(Babel3d.class).setup();
        Engine.clear();
        // Services started during setup are cleared, so the next started service is the one the
        // rebind causes.
        shadowOf(app).clearStartedServices();

        InGamePurchaseService.setPaid(true);
        // The partner and game names match GameSettings; the test expects the answer for item 2.
        app.sendBroadcast(new Intent("com.wildtangent.igp.REBIND").putExtra("com.wildtangent.igp.i", "gold_large")
                .putExtra("com.wildtangent.igp.pn", "welvodor").putExtra("com.wildtangent.igp.gn", "babelrising3d"));
        idle();
        Intent granter = shadowOf(app).getNextStartedService();
        assertEquals(ItemGranter.class.getName(), granter.getComponent().getClassName());
        Robolectric.buildService(ItemGranter.class, granter).create().startCommand(0, 1);
        idle();
        assertEquals("BillingHubMain.warnListener(2, true)\n", Engine.received());
    }

    @Test
    public void anUnpaidWildTangentPurchaseReachesTheEngine() {
        installGamesApp();
        Robolectric.buildActivity(Babel3d.class).setup();
        Engine.clear();

        BillingHubMain.onBuyRequest(1);
        idle();
        choose("WildTangent");
        assertEquals("BillingHubMain.warnListener(1, false)\n", Engine.received());
    }

    @Test
    public void afterASecondStartTheEngineHearsEachAnswerOnce() {
        installGamesApp();
        // The first activity is destroyed before the second starts; a single answer line shows its
        // listener no longer hears purchases.
        Robolectric.buildActivity(Babel3d.class).setup().destroy();
        Robolectric.buildActivity(Babel3d.class).setup();
        Engine.clear();

        InGamePurchaseService.setPaid(true);
        BillingHubMain.onBuyRequest(1);
        idle();
        choose("WildTangent");
        assertEquals("BillingHubMain.warnListener(1, true)\n", Engine.received());
    }

    @Test
    public void withoutTheGamesAppTheGameOffersIt() {
        ActivityController<Babel3d> start = Robolectric.buildActivity(Babel3d.class).setup();
        Babel3d game = start.get();

        BillingHubMain.onBuyRequest(1);
        idle();
        choose("WildTangent");
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertEquals(game.getString(com.garsazo.app.R.string.no_games_app_dialog_message), message.getText().toString());
        // Set only after the dialog, so only destroy's unbinding is checked; destroy passes only
        // if it leaves the never-bound connection alone.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true); // as Android does for a connection never bound
        start.destroy();
    }

    /** The WildTangent games app, its purchase service the stand-in. */
    private void installGamesApp() {
        ComponentName gamesApp = new ComponentName("games.app", "InGamePurchaseService");
        // The service needs both an entry and an intent filter for the BIND action to resolve to
        // it.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(gamesApp);
        shadowOf(app.getPackageManager()).addIntentFilterForService(gamesApp,
                new IntentFilter("com.wildtangent.igp.InGamePurchaseService.BIND"));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.wildtangent.igp.InGamePurchaseService.BIND").setPackage("games.app"),
                gamesApp, new InGamePurchaseService().getBinder());
    }

    /** Picks the channel in the chooser; returns the channels it offered. */
    private static List<String> choose(String channel) {
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // The first child of content holds the chooser's views.
        ViewGroup choices = (ViewGroup) content.getChildAt(0);
        List<String> offered = new ArrayList<String>();
        Button chosen = null;
        // Child 0 is skipped and is not counted as a channel.
        for (int i = 1; i < choices.getChildCount(); i++) {
            Button choice = (Button) choices.getChildAt(i);
            offered.add(choice.getText().toString());
            if (choice.getText().toString().equals(channel))
                chosen = choice;
        }
        // Throws NullPointerException when the channel was not offered, which fails the test.
        chosen.performClick();
        idle();
        return offered;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Static because Robolectric instantiates Game itself and cannot pass it arguments; only Game
     * reads it.
     */
    static AssetManager assets;

    /** The game, its assets holding another beeHub.bin. */
    public static class Game extends Babel3d {
        @Override
        public AssetManager getAssets() {
            return assets;
        }
    }

    /** One channel's block of beeHub.bin, its settings a length-prefixed string. */
    private static void block(ByteArrayOutputStream file, String name, boolean active, String setting) throws IOException {
        DataOutputStream out = new DataOutputStream(file);
        // The prefix counts its own 4 bytes. For "google" and "key" it is 4 + 4 + 6 + 1 + 4 + 3 =
        // 22.
        out.writeInt(4 + 4 + name.length() + 1 + 4 + setting.length());
        out.writeInt(name.length());
        // writeBytes keeps only the low byte of each char, so the lengths match the bytes only for
        // ASCII.
        out.writeBytes(name);
        out.writeByte(active ? 1 : 0);
        out.writeInt(setting.length());
        out.writeBytes(setting);
    }

    private static AssetManager assetsWithBeeHub(byte[] beeHub) throws IOException {
        File apk = File.createTempFile("assets", ".zip");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // Placed under assets/ so the AssetManager finds it as beeHub.bin.
            zip.putNextEntry(new ZipEntry("assets/beeHub.bin"));
            zip.write(beeHub);
            zip.closeEntry();
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        return assets;
    }
}
