package com.welvodor.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.android.Facebook;
import com.welvodor.babelrising3d.Babel3d;

import engine.Engine;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookMainTest {

    private Babel3d game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(Babel3d.class).setup().get();
        // Cleared after setup so the exact-match asserts see only this test's calls.
        Engine.clear();
    }

    /** The engine asks for a sign-in; the sign-in screen answers through Babel3d's activity result. */
    private void signIn(int resultCode) {
        assertTrue(FacebookMain.authorize());
        Intent signInScreen = shadowOf(game).getNextStartedActivityForResult().intent;
        // No data: the result code alone decides between grant and cancel.
        shadowOf(game).receiveResult(signInScreen, resultCode, null);
    }

    /** Requests are answered on another thread. */
    private static String awaitEngine() throws InterruptedException {
        // Up to 100 × 50 ms = 5 s for the first call.
        for (int i = 0; i < 100 && Engine.received().isEmpty(); i++) {
            Thread.sleep(50);
        }
        return Engine.received();
    }

    @Test
    public void signInReachesTheEngineAndTheNextStartRestoresTheSession() {
        signIn(Activity.RESULT_OK);
        assertEquals("FacebookMain.onFacebookAuthSucceed()\n", Engine.received());

        // A second start must find the session granted above; checkAccessToken then reports
        // success again.
        Robolectric.buildActivity(Babel3d.class).setup();
        Engine.clear();
        assertTrue(FacebookMain.checkAccessToken());
        assertEquals("FacebookMain.onFacebookAuthSucceed()\n", Engine.received());
    }

    @Test
    public void tokenThatCannotBeExtendedStillReachesTheEngine() throws Exception {
        // A day-old session, and no native client app whose token refresh service could be bound.
        Facebook session = new Facebook(FacebookMain.APP_ID) {
            @Override
            public boolean shouldExtendAccessToken() {
                return true;
            }

            @Override
            public boolean extendAccessToken(Context context, ServiceListener listener) {
                return false;
            }
        };
        session.setAccessToken("a-token");
        // The field is static, so it is set with a null target, replacing whatever session it
        // held.
        Field facebook = FacebookMain.class.getDeclaredField("m_oFacebook");
        facebook.setAccessible(true);
        facebook.set(null, session);

        // The token set above has no expiry, so a failed extension must still report success.
        assertTrue(FacebookMain.checkAccessToken());
        assertEquals("FacebookMain.onFacebookAuthSucceed()\n", Engine.received());
    }

    @Test
    public void cancelledSignInReachesAuthError() {
        signIn(Activity.RESULT_CANCELED);
        assertEquals("FacebookMain.onFacebookAuthError(\"Action Canceled\")\n", Engine.received());
        assertFalse(FacebookMain.checkAccessToken());
    }

    @Test
    public void requestIsAnsweredWithItsIdAndFailsWithoutASession() throws Exception {
        // The empty field and empty value are dropped, leaving only score; JSONObject writes "/"
        // as "\/".
        FacebookMain.request("me/scores", "score=120&&level=", "POST", "a-page-token", 7);
        assertEquals("FacebookMain.onFacebookRequestComplete(\"{\"path\":\"me\\/scores\",\"method\":\"POST\","
                + "\"params\":{\"score\":\"120\"}}\", 7)\n", awaitEngine());

        Engine.clear();
        // With an empty token the request is expected to fail, still carrying its id, 8.
        FacebookMain.request("me", "", "GET", "", 8);
        assertEquals("FacebookMain.onFacebookRequestError(-100, \"An active access token must be used\", 8)\n",
                awaitEngine());
    }

    @Test
    public void dialogCompletesWithItsActionId() throws Exception {
        // dialog is private, hence reflection; the answer adds an "id", so fields are checked, not
        // the whole text.
        Method dialog = FacebookMain.class.getDeclaredMethod("dialog", String.class, String.class, int.class);
        dialog.setAccessible(true);
        dialog.invoke(null, "feed", "name=Tower&caption=Babel", 3);

        String received = Engine.received();
        assertTrue(received, received.startsWith("FacebookMain.onFacebookDialogComplete(\"{"));
        assertTrue(received, received.contains("\"name\":\"Tower\"") && received.contains("\"caption\":\"Babel\""));
        assertTrue(received, received.endsWith("}\", 3)\n"));
    }
}
