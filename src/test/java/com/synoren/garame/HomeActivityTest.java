package com.synoren.garame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.synoren.garame.Config.Class_session;

import org.junit.Test;

public class HomeActivityTest extends AppTest {

    @Test
    public void homeShowsTheUserAndRefreshesTheBalanceWithItsDollars() throws Exception {
        loggedIn("alice", "alice123");
        HomeActivity home = start(HomeActivity.class);
        assertEquals("Alice Mba (alice)", text(home, R.id.txt_name));
        assertNotNull(((ImageView) home.findViewById(R.id.photo)).getDrawable());
        waitFor(() -> text(home, R.id.money).equals("5000 FCFA ~ 8.33 USD"));

        call("/payout.html", "user_garame", "alice", "pwd_garame", "alice123", "country", "GAAIR", "phone", "074111111", "amount", "1400");
        waitFor(() -> text(home, R.id.money).equals("3600 FCFA ~ 6.00 USD"));
    }

    @Test
    public void logoutClearsTheSessionAndTheStartShowsTheLoginPage() throws Exception {
        loggedIn("alice", "alice123");
        HomeActivity home = start(HomeActivity.class);
        click(home, R.id.btn_logout);
        started(home, MainActivity.class);
        assertEquals("", new Class_session(home).getUserInfo());
        MainActivity main = start(MainActivity.class);
        waitFor(() -> shows(main, R.id.loginpage));
    }

    @Test
    public void rulesAndRegulationShowTheirTexts() throws Exception {
        loggedIn("alice", "alice123");
        HomeActivity home = start(HomeActivity.class);
        click(home, R.id.btn_rules);
        assertEquals(home.getString(R.string.regles), text(next(home, ReglesActivity.class), R.id.txt_regles));
        click(home, R.id.btn_rules2);
        assertEquals(home.getString(R.string.regulation), text(next(home, RegulationActivity.class), R.id.txt_regles));
    }
}
