/*
 * Checks that the chosen language is applied and stored: from the login page's language dialog,
 * from the settings screen's two buttons, and from the home screen's own dialog. Each change opens
 * a fresh screen, which the tests take with next and read in the new language.
 */
package com.synoren.garame;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import com.synoren.garame.Config.Class_session;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LanguageTest extends AppTest {

    @Test
    public void frenchChosenOnTheLoginPageShowsFrenchTexts() throws Exception {
        MainActivity main = start(MainActivity.class);
        assertEquals("Log in", text(main, R.id.btn_login));
        click(main, R.id.Lang);
        // Item 0 of the dialog is French, as the next assertion shows.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // The language change opens a new login screen instead of relabelling the old one.
        MainActivity french = next(main, MainActivity.class);
        assertEquals("Connexion", text(french, R.id.btn_login));
        // The choice is kept in the session as "fr".
        assertEquals("fr", new Class_session(main).getLang());
    }

    @Test
    public void theSettingKeepsTheLanguageForEveryScreen() throws Exception {
        loggedIn("alice", "alice123");
        HomeActivity home = start(HomeActivity.class);
        assertEquals("Language", text(home, R.id.btn_toSetting));
        click(home, R.id.btn_toSetting);
        SettingActivity setting = next(home, SettingActivity.class);
        click(setting, R.id.btn_fr);
        HomeActivity french = next(setting, HomeActivity.class);
        assertEquals("Langue", text(french, R.id.btn_toSetting));
        // The setting is also stored in the "Setting" preferences under "My_Lang".
        assertEquals("fr", home.getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", ""));

        click(french, R.id.btn_toSetting);
        SettingActivity again = next(french, SettingActivity.class);
        // Switching back to English works the same way.
        click(again, R.id.btn_en);
        HomeActivity english = next(again, HomeActivity.class);
        assertEquals("Language", text(english, R.id.btn_toSetting));

        click(english, R.id.Lang); // Home's own dialog
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals("Langue", text(next(english, HomeActivity.class), R.id.btn_toSetting));
    }
}
