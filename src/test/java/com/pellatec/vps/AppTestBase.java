package com.pellatec.vps;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.pellatec.vps.data.ApiClient;
import com.pellatec.vps.data.SessionStore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.ShadowUidTrafficStats;
import stubs.ShadowVpnServiceBuilder;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh server stand-in on this machine, with ApiClient pointed at it,
 * and with the tunnel and traffic counter stand-ins cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;
    protected Application app;
    protected final ApiClient api = new ApiClient();

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        System.setProperty("com.pellatec.vps.apiBaseUrl", server.url());
        app = RuntimeEnvironment.getApplication();
        ShadowUidTrafficStats.reset();
        ShadowVpnServiceBuilder.reset();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Runs the main looper, where the app's worker threads post their results, until done. */
    protected static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int tries = 0; tries < 2000; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    protected static void waitForToast(String text) throws InterruptedException {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Waits for the app to start an activity that matches, passing over the others. */
    protected Intent waitForStart(String what, Predicate<Intent> wanted) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(what, () -> {
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (wanted.test(next)) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Waits for the app to open another of its screens, checks which and opens it. System screens
     * started on the way, such as the notification permission request, are passed over.
     */
    protected <T extends Activity> T follow(Class<T> expected) throws InterruptedException {
        Intent next = waitForStart(expected.getSimpleName(), intent -> intent.getComponent() != null);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Waits for the app to open a link outside it, and returns the link. */
    protected String waitForLink() throws InterruptedException {
        return waitForStart("link", intent -> Intent.ACTION_VIEW.equals(intent.getAction())).getDataString();
    }

    /** Signs up through the server's code flow, as the register screen does. */
    protected ApiClient.AuthResponse signUp(String email, String password, String inviteCode) throws Exception {
        api.sendRegisterCode(email);
        return api.register(email, password, server.lastCode(email), "test-device", inviteCode);
    }

    /** Signs up and keeps the session, as the app does after a login. */
    protected ApiClient.AuthResponse signIn(String email) throws Exception {
        ApiClient.AuthResponse auth = signUp(email, "secret1", "");
        new SessionStore(app).save(auth.getToken(), auth.getUserId(), auth.getUsername());
        return auth;
    }
}
