package com.welvodor.babelrising3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.google.android.gcm.GCMConstants;
import com.google.android.gcm.GCMRegistrar;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GCMessagingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** The registration server: each request as "path?form", and the Register-Status it answers. */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * Set by tests, read on the server's thread, hence volatile; null makes the server answer 500
     * without a Register-Status header.
     */
    private volatile String registerStatus = GCMessaging.P_REGISTER_ENABLED;
    private HttpServer server;
    private Babel3d game;

    @Before
    public void startGameAndServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + "?"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (registerStatus != null) {
                exchange.getResponseHeaders().add("Register-Status", registerStatus);
            }
            // Length -1 sends the headers with no body.
            exchange.sendResponseHeaders(registerStatus == null ? 500 : 200, -1);
            exchange.close();
        });
        server.start();
        game = Robolectric.buildActivity(Babel3d.class).setup().get();
        // The engine points GCM at its registration server, here the test's.
        String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        // The game is built first, since init is handed it.
        GCMessaging.init(game, false, base + "/register-act.php", base + "/unregister-act.php");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void registeringPostsTheIdWithTheDeviceFields() throws Exception {
        runDeliveredIntent();
        String registrationId = GCMRegistrar.getRegistrationId(app);
        assertFalse(registrationId.isEmpty());
        // Waits up to 10 s for the service to post; a null poll fails inside form().
        Map<String, String> form = form(requests.poll(10, TimeUnit.SECONDS), "/register-act.php");
        assertEquals(registrationId, form.get("register_id"));
        assertEquals(app.getPackageName(), form.get("package"));
        assertEquals("1", form.get("version_code"));
        assertEquals(Build.MODEL, form.get("device"));
        assertEquals("" + Build.VERSION.SDK_INT, form.get("os_ver"));
        assertEquals("2", form.get("test"));
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));
    }

    @Test
    public void serverAnsweringFailureLeavesTheDeviceNotRegisteredOnServer() throws Exception {
        // The server still answers 200, only with the disabled status, so a request is made but
        // the flag stays false.
        registerStatus = GCMessaging.P_REGISTER_DISABLED;
        runDeliveredIntent();
        assertNotNull(requests.poll(10, TimeUnit.SECONDS));
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));

        registerStatus = null;
        // Set true by hand so the 500 answer below must clear it.
        GCMRegistrar.setRegisteredOnServer(app, true);
        GCMessaging.registerGCM(game);
        assertNotNull(requests.poll(10, TimeUnit.SECONDS));
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));
    }

    @Test
    public void theEngineSeesTheLastRegistrationChange() throws Exception {
        // 0 until a registration has happened.
        assertEquals(0, GCMessaging.getLastRegistrationChange(game));
        long before = System.currentTimeMillis();
        runDeliveredIntent();
        assertNotNull(requests.poll(10, TimeUnit.SECONDS));
        long registered = GCMessaging.getLastRegistrationChange(game);
        assertTrue(registered >= before);

        // Keeps the unregistration's time strictly later at millisecond clock resolution.
        Thread.sleep(5);
        GCMessaging.unregisterGCM(game);
        runDeliveredIntent();
        assertNotNull(requests.poll(10, TimeUnit.SECONDS));
        assertTrue(GCMessaging.getLastRegistrationChange(game) > registered);
    }

    @Test
    public void unregisteringPostsToTheOtherUrl() throws Exception {
        runDeliveredIntent();
        String registrationId = GCMRegistrar.getRegistrationId(app);
        // Drains the registration request so the next poll returns the unregistration's.
        requests.poll(10, TimeUnit.SECONDS);

        assertTrue(GCMessaging.unregisterGCM(game));
        runDeliveredIntent();
        Map<String, String> form = form(requests.poll(10, TimeUnit.SECONDS), "/unregister-act.php");
        assertEquals(registrationId, form.get("register_id"));
        assertFalse(GCMRegistrar.isRegistered(app));
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));
    }

    @Test
    public void pushedMessageMakesANotificationThatOpensTheGame() throws Exception {
        runDeliveredIntent();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Without a link the notification opens the game; with one it opens the link through
        // ACTION_VIEW.
        push(null);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Tower news", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new floor awaits", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Babel3d.class.getName(), opens.getComponent().getClassName());

        push("http://localhost/news");
        // Index 0 again: the second push's notification must be listed first.
        notification = shadowOf(notifications).getAllNotifications().get(0);
        opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals(Uri.parse("http://localhost/news"), opens.getData());
    }

    /** The push service's message, as GCM would broadcast it. */
    private void push(String link) throws InterruptedException {
        // Addressed to this package only, so this app's receiver picks it up and starts the
        // service.
        app.sendBroadcast(new Intent(GCMConstants.INTENT_FROM_GCM_MESSAGE).setPackage(app.getPackageName())
                .putExtra("title", "Tower news").putExtra("message", "A new floor awaits")
                .putExtra("scroll", "Tower news").putExtra("link", link));
        runDeliveredIntent();
    }

    /** Runs the app's GCMIntentService, as Android would, on the intent its receiver handed on. */
    private void runDeliveredIntent() throws InterruptedException {
        // Delivers queued broadcasts, so the receiver has started the service before it is looked
        // up.
        ShadowLooper.idleMainLooper();
        Intent delivered = shadowOf(app).getNextStartedService();
        ServiceController<?> controller = Robolectric.buildService(
                com.welvodor.babelrising3dfreemium.GCMIntentService.class, delivered).create().startCommand(0, 1);
        // Up to 1000 × 10 ms = 10 s for stopSelf, as the intent is handled off the main thread.
        for (int i = 0; i < 1000 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Destroyed so the next call builds a new service.
        controller.destroy();
    }

    private static Map<String, String> form(String request, String path) {
        assertNotNull(request);
        assertTrue(request, request.startsWith(path + "?"));
        Map<String, String> form = new HashMap<>();
        for (String field : request.substring(path.length() + 1).split("&")) {
            // Limit 2 keeps any later "=" in the value; a field without "=" maps to "", and only
            // values are URL-decoded.
            String[] pair = field.split("=", 2);
            form.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }
}
