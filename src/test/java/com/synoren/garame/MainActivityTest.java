/*
 * Covers the login page: the splash before it, the update dialog, automatic login from a saved
 * session, and the errors shown for a bad login. Sessions are prepared with loggedIn or written
 * directly through Class_session before the screen starts.
 */
package com.synoren.garame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.synoren.garame.Config.Class_session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsTheSplashThenTheLoginPage() throws Exception {
        // Uses the package's launcher intent, so the screen starts as it does from the home
        // screen.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.synoren.garame");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        assertTrue(shows(main, R.id.splash));
        assertFalse(shows(main, R.id.loginpage));
        waitFor(() -> shows(main, R.id.loginpage));
        // The splash gives way to the login page.
        assertFalse(shows(main, R.id.splash));
    }

    @Test
    public void aNewerBuildOnTheServerShowsTheUpdateDialog() throws Exception {
        // A build date one day ahead (86400000 ms) is newer than the running app.
        call("/stub/update", "date", String.valueOf(System.currentTimeMillis() + 86400000L));
        start(MainActivity.class);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Update_msg), dialog());
    }

    @Test
    public void aSavedSessionLogsInByItselfAndARefusedOneFallsBackToTheLoginPage() throws Exception {
        loggedIn("alice", "alice123");
        // A valid saved session goes straight to the home screen.
        started(start(MainActivity.class), HomeActivity.class);

        call("/forgotpassword.html", "user_email", "alice@garame.test"); // the stored SHA-1 no longer matches
        MainActivity main = start(MainActivity.class);
        waitFor(() -> shows(main, R.id.loginpage));
        // A refused session opens nothing and stays on the login page.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void anEmptySavedSessionShowsTheLoginPage() throws Exception {
        // The empty value is a separate object from the "" literal, and it must still count as no
        // session.
        new Class_session(RuntimeEnvironment.getApplication()).setUserInfo(new String("")); // as the preferences file reads it back
        MainActivity main = start(MainActivity.class);
        waitFor(() -> shows(main, R.id.loginpage));
    }

    @Test
    public void loginOpensHomeAndItsMistakesAreShown() throws Exception {
        MainActivity main = start(MainActivity.class);
        type(main, R.id.edt_email, "alice");
        click(main, R.id.btn_login);
        // A missing password is caught before any request and shown as a toast.
        assertEquals("Please insert login and password.", ShadowToast.getTextOfLatestToast());

        type(main, R.id.edt_password, "wrong");
        click(main, R.id.btn_login);
        // A wrong password comes back from the server and is shown in a dialog.
        assertEquals("Wrong login or password", dialog());

        type(main, R.id.edt_password, "alice123");
        click(main, R.id.btn_login);
        started(main, HomeActivity.class);
        // A successful login stores the user's data as JSON in the session.
        assertTrue(new Class_session(main).getUserInfo().contains("\"user_pseudo\":\"alice\""));
    }
}
