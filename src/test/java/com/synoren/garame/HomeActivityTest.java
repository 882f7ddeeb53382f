/*
 * Covers the home screen: the logged-in user's name and photo, a balance refreshed in the
 * background with its dollar value, logout, and the rules screens. The balance test pauses and
 * stops the screen to show that no refresh runs while it is behind another screen, then restarts
 * it and waits for the new figure.
 */
package com.synoren.garame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import com.synoren.garame.Config.Class_session;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HomeActivityTest extends AppTest {

    @Test
    public void homeShowsTheUserAndRefreshesTheBalanceWithItsDollars() throws Exception {
        loggedIn("alice", "alice123");
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = screen.get();
        assertEquals("Alice Mba (alice)", text(home, R.id.txt_name));
        assertNotNull(((ImageView) home.findViewById(R.id.photo)).getDrawable());
        // Both balances match 600 FCFA to the dollar: 5000 / 600 = 8.33, and 3600 / 600 = 6.00
        // after the payout.
        waitFor(() -> text(home, R.id.money).equals("5000 FCFA ~ 8.33 USD"));

        screen.pause().stop(); // another screen on top: no refresh behind it
        // A 1400 FCFA payout made directly on the server leaves 5000 − 1400 = 3600.
        call("/payout.html", "user_garame", "alice", "pwd_garame", "alice123", "country", "GAAIR", "phone", "074111111", "amount", "1400");
        // Four steps of 11 seconds of looper time, with real sleeps in between so background
        // answers can come back; the shown balance must stay unchanged throughout.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            Thread.sleep(300);
        }
        assertEquals("5000 FCFA ~ 8.33 USD", text(home, R.id.money));
        // Back in the foreground, the refresh resumes and picks up the new balance.
        screen.restart().resume();
        waitFor(() -> text(home, R.id.money).equals("3600 FCFA ~ 6.00 USD"));

        call("/stub/fail", "path", "/rates.json"); // no rate: the balance alone
        waitFor(() -> text(home, R.id.money).equals("3600 FCFA"));
    }

    @Test
    public void withoutASessionHomeLeadsBackToTheLoginPage() throws Exception {
        // No session is stored here.
        HomeActivity home = start(HomeActivity.class);
        started(home, MainActivity.class);
        assertTrue(home.isFinishing());
    }

    @Test
    public void logoutClearsTheSessionAndTheStartShowsTheLoginPage() throws Exception {
        loggedIn("alice", "alice123");
        HomeActivity home = start(HomeActivity.class);
        click(home, R.id.btn_logout);
        started(home, MainActivity.class);
        // Logout leaves the stored user info empty.
        assertEquals("", new Class_session(home).getUserInfo());
        MainActivity main = start(MainActivity.class);
        waitFor(() -> shows(main, R.id.loginpage));
    }

    @Test
    public void rulesAndRegulationShowTheirTexts() throws Exception {
        loggedIn("alice", "alice123");
        HomeActivity home = start(HomeActivity.class);
        click(home, R.id.btn_rules);
        // Each rules button opens its own screen, which shows the matching string resource.
        assertEquals(home.getString(R.string.regles), text(next(home, ReglesActivity.class), R.id.txt_regles));
        click(home, R.id.btn_rules2);
        assertEquals(home.getString(R.string.regulation), text(next(home, RegulationActivity.class), R.id.txt_regles));
    }
}
