package com.jalvedex.cache;

import static com.welvodor.Papaya.PapayaMainTest.quitTheSdk;
import static com.welvodor.Papaya.PapayaMainTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.garsazo.app.R;
import com.jalvedex.Papaya;
import com.jalvedex.social.internal.SocialInternalBase;
import com.welvodor.Papaya.PapayaSocial;
import com.welvodor.babelrising3d.Babel3d;

import sdkserver.SdkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The register and log-in dialogs that the SDK shows a casual player, from the game's calls. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private SdkServer server;
    private ActivityController<Babel3d> game;
    private final PapayaConnection session = PapayaConnection.getInstance();

    @Before
    public void start() throws Exception {
        quitTheSdk();
        // The server takes the key that the game starts the SDK with.
        server = SdkServer.start("YOUR_PAPAYA_API_KEY");
    }

    @After
    public void stop() {
        if (game != null)
            game.pause().stop().destroy();
        quitTheSdk();
        server.stop();
    }

    private void startTheGame() throws InterruptedException {
        game = Robolectric.buildActivity(Babel3d.class).setup();
        // The log-in counts only once the server also knows the session key, because the tests
        // look the player up by it.
        waitFor("the log-in", () -> Papaya.getSession().isLoggedIn() && server.userBySessionKey(session.getSessionKey()) != null);
    }

    private static <T extends Dialog> T shown(Class<T> type) throws InterruptedException {
        // Only the latest dialog counts, and it must be of this type and showing, so a dialog
        // still open from an earlier step does not match.
        waitFor(type.getSimpleName(), () -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    private static TextView view(Dialog dialog, int id) {
        return (TextView) dialog.findViewById(id);
    }

    private static String message(Dialog dialog) {
        // Validation text is set by posted work, so the main looper runs first.
        shadowOf(Looper.getMainLooper()).idle();
        return view(dialog, R.id.validationView).getText().toString();
    }

    /** A score from the game: the SDK asks a casual player to register first (skip allowed). */
    private RegisterDialogs writeAScore() throws InterruptedException {
        PapayaSocial.onWriteHighScore("tower", 120);
        return shown(RegisterDialogs.class);
    }

    private static void enter(Dialog dialog, String name, String password) {
        // The register and log-in dialogs name their name and password boxes differently.
        view(dialog, dialog instanceof RegisterDialogs ? R.id.accountBox : R.id.unBox).setText(name);
        view(dialog, dialog instanceof RegisterDialogs ? R.id.passwordBox : R.id.pwBox).setText(password);
    }

    private SdkServer.User registeredAccount(String name, String password) {
        // A different device, so this account is not the casual one that this phone logs into.
        SdkServer.User account = server.userOfDevice("another phone");
        account.name = name;
        account.password = password;
        account.casual = false;
        return account;
    }

    private int register(String name) throws InterruptedException {
        RegisterDialogs dialog = writeAScore();
        enter(dialog, name.substring(0, name.indexOf('@') + 1), "secret"); // typing it offers addresses
        assertEquals(name.substring(0, name.indexOf('@') + 1) + "gmail.com", dialog.accountInput.getAdapter().getItem(0));
        enter(dialog, name, "secret");
        dialog.findViewById(R.id.confirmButton).performClick();
        // The dialog closing is not enough: the session must also have stopped being casual.
        waitFor("the registration", () -> !dialog.isShowing() && !session.isCasual());
        // The UID stays that of the casual account, which registration turns into the registered
        // one.
        return session.getUID();
    }

    @Test
    public void aCasualPlayerOpeningTheSocialHomeIsAskedToRegister() throws Exception {
        startTheGame();
        assertTrue(session.isCasual());
        SocialInternalBase.getInstance().initTimes = 3; // the third start of the game

        PapayaSocial.onShowHome();
        RegisterDialogs dialog = shown(RegisterDialogs.class);
        // For a casual player the greeting shows the ppy_common_suffix1 text.
        assertEquals(dialog.getContext().getString(R.string.ppy_common_suffix1), view(dialog, R.id.helloView).getText().toString());
    }

    @Test
    public void aFreeNameRegistersAndTheSessionBecomesThatAccount() throws Exception {
        startTheGame();
        int uid = session.getUID();

        assertEquals(uid, register("new@player.com"));
        SdkServer.User account = server.user(uid);
        assertEquals("new@player.com", account.name);
        assertFalse(account.casual);
        waitFor("the score", () -> server.received().stream().anyMatch(line -> line.startsWith("http json_updatescore")));
        // a registered player is not asked again
        Dialog registration = ShadowDialog.getLatestDialog();
        PapayaSocial.onWriteHighScore("tower", 130);
        // Two score updates: the one made before registering and this one.
        waitFor("the second score", () -> server.received().stream().filter(line -> line.startsWith("http json_updatescore")).count() == 2);
        assertEquals(registration, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aTakenNameIsRefusedInTheDialog() throws Exception {
        registeredAccount("taken@player.com", "theirs");
        startTheGame();
        RegisterDialogs dialog = writeAScore();

        enter(dialog, "taken@player.com", "mine");
        dialog.findViewById(R.id.accountBox).requestFocus();
        dialog.findViewById(R.id.passwordBox).requestFocus(); // leaving the box checks the name
        waitFor("the name check", () -> message(dialog).equals("This email address is already registered."));
        // Cleared so that the wait below sees the refusal from the confirm button, not the text
        // left by the focus check.
        view(dialog, R.id.validationView).setText("");
        enter(dialog, "taken@player.com", "mine");
        dialog.findViewById(R.id.confirmButton).performClick();
        waitFor("the refusal", () -> message(dialog).equals("This email address is already registered."));
        assertTrue(dialog.isShowing());
        assertTrue(session.isCasual());
    }

    @Test
    public void anEmptyOrMalformedEmailIsCaught() throws Exception {
        startTheGame();
        RegisterDialogs dialog = writeAScore();

        enter(dialog, "", "secret");
        dialog.findViewById(R.id.confirmButton).performClick();
        // An empty name is caught at once, with no wait on the server.
        assertEquals(dialog.getContext().getString(R.string.ppy_userNameEmpty), message(dialog));
        enter(dialog, "no-address", "secret");
        dialog.findViewById(R.id.accountBox).requestFocus();
        dialog.findViewById(R.id.passwordBox).requestFocus();
        waitFor("the name check", () -> message(dialog).equals("Please enter a valid email address."));
        // Neither error gets as far as a json_b request. The failure message lists what the server
        // received.
        assertFalse(server.received().toString(), server.received().stream().anyMatch(line -> line.startsWith("http json_b")));
        assertTrue(session.isCasual());
    }

    @Test
    public void aRegisteredAccountLogsInAndAWrongPasswordIsRefused() throws Exception {
        SdkServer.User account = registeredAccount("known@player.com", "right");
        startTheGame();
        RegisterDialogs registration = writeAScore();
        // Away from the registration dialog, then to the log-in with an existing account.
        registration.findViewById(R.id.awayButton).performClick();
        AwayDialog away = shown(AwayDialog.class);
        away.findViewById(R.id.papayaButton).performClick();
        PapayaLoginDialog login = shown(PapayaLoginDialog.class);

        enter(login, "known@player.com", "wrong");
        login.findViewById(R.id.loginButton).performClick();
        waitFor("the refusal", () -> message(login).equals("Wrong email address or password."));
        // A refused log-in keeps the casual UID.
        assertNotEquals(account.uid, session.getUID());
        enter(login, "known@player.com", "right");
        login.findViewById(R.id.loginButton).performClick();
        waitFor("the log-in", () -> session.getUID() == account.uid && !login.isShowing());
        assertFalse(session.isCasual());
        assertFalse(away.isShowing() || registration.isShowing());
        // The log-in also moves the TCP session to the account.
        waitFor("the account's TCP session", () -> server.sessions().stream().anyMatch(s -> s.user == account));
    }

    @Test
    public void skipReturnsToTheGame() throws Exception {
        startTheGame();
        RegisterDialogs dialog = writeAScore();
        // Starts left from the game's setup are drained so the null check at the end sees only
        // what skip does.
        while (shadowOf(game.get()).getNextStartedActivity() != null)
            ; // what the game's start opened

        TextView skip = view(dialog, R.id.skipButton);
        assertEquals(View.VISIBLE, skip.getVisibility());
        ((Spanned) skip.getText()).getSpans(0, skip.length(), ClickableSpan.class)[0].onClick(skip);
        assertFalse(dialog.isShowing());
        waitFor("the score", () -> server.received().stream().anyMatch(line -> line.startsWith("http json_updatescore")));
        assertTrue(session.isCasual());
        assertEquals(null, shadowOf(game.get()).getNextStartedActivity());
    }

    @Test
    public void facebookLogInGoesThroughTheSignIn() throws Exception {
        startTheGame();
        int uid = session.getUID();
        RegisterDialogs registration = writeAScore();
        registration.findViewById(R.id.awayButton).performClick();
        AwayDialog away = shown(AwayDialog.class);

        View facebook = away.findViewById(R.id.faceBookButton);
        assertEquals(View.VISIBLE, facebook.getVisibility());
        facebook.performClick();
        waitFor("the Facebook log-in", () -> !session.isCasual() && !away.isShowing() && !registration.isShowing());
        // A Facebook log-in keeps the casual UID and makes that account registered.
        assertEquals(uid, session.getUID());
        assertFalse(server.user(uid).casual);
        assertTrue(server.received().toString(), server.received().stream()
                .anyMatch(line -> line.startsWith("http fb_login?token=" + AccountManager.getAppId() + "-")));
    }

    @Test
    public void logOutReturnsToACasualAccount() throws Exception {
        startTheGame();
        int registered = register("leaving@player.com");

        Papaya.getSession().logout(); // what the home page's log-out link does
        game.pause().stop().destroy();
        // The SDK quits between the two starts, as at a real restart.
        quitTheSdk();
        startTheGame(); // the next start
        assertTrue(session.isCasual());
        // The next start creates a new casual account, and the logged-out account stays
        // registered.
        assertNotEquals(registered, session.getUID());
        assertFalse(server.user(registered).casual);
    }
}
