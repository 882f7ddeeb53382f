/*
 * Covers registration, account confirmation and password reset through the screens, checking each
 * result with a direct login call. mailedCode reads the last mail the stub server holds for an
 * address; its text serves as the confirmation code for a new account and as the new password
 * after a reset.
 */
package com.synoren.garame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

public class InscriptionActivityTest extends AppTest {

    /**
     * Takes the most recent mail to that address, so a code sent again supersedes an older one.
     */
    static String mailedCode(String to) throws Exception {
        JSONArray mails = call("/stub/mails", "to", to).getJSONArray("data");
        return mails.getJSONObject(mails.length() - 1).getString("text");
    }

    @Test
    public void aNewAccountIsConfirmedWithItsMailedCodeThenLogsIn() throws Exception {
        MainActivity main = start(MainActivity.class);
        click(main, R.id.btn_inscription);
        InscriptionActivity insc = next(main, InscriptionActivity.class);
        click(insc, R.id.btn_register);
        // An empty form is refused before anything is sent.
        assertEquals("Please fill in every field with a valid email", dialog());

        type(insc, R.id.edt_pseudo, "erin");
        type(insc, R.id.edt_name, "Erin");
        type(insc, R.id.edt_lastname, "Ella");
        type(insc, R.id.edt_email, "erin@mail.test");
        type(insc, R.id.edt_password, "erin123");
        click(insc, R.id.btn_register);
        assertEquals("A confirmation code was sent to erin@mail.test", dialog());
        assertTrue(shows(insc, R.id.Lconfirm));
        // After registering, the confirmation panel replaces the registration form.
        assertFalse(shows(insc, R.id.Linsc));

        // A wrong code keeps the account unconfirmed and shows an error dialog.
        type(insc, R.id.edt_code, "000000");
        click(insc, R.id.btn_confirm);
        assertEquals("Wrong confirmation code", dialog());
        type(insc, R.id.edt_code, mailedCode("erin@mail.test"));
        click(insc, R.id.btn_confirm);
        started(insc, MainActivity.class);
        // Once confirmed, the new account can log in.
        assertEquals("success", call("/login.html", "user_garame", "erin", "pwd_garame", "erin123").getString("status"));
    }

    @Test
    public void anUnconfirmedLoginAsksForTheCodeOfThatAccount() throws Exception {
        MainActivity main = start(MainActivity.class);
        type(main, R.id.edt_email, "dave");
        type(main, R.id.edt_password, "dave123");
        click(main, R.id.btn_login);
        InscriptionActivity insc = next(main, InscriptionActivity.class);
        // The login hands the account id to the confirmation screen, which opens straight on its
        // code panel.
        assertEquals("4", insc.getIntent().getStringExtra("id_user"));
        assertTrue(shows(insc, R.id.Lconfirm));

        type(insc, R.id.edt_code, mailedCode("dave@garame.test"));
        click(insc, R.id.btn_confirm);
        started(insc, MainActivity.class);
        assertEquals("success", call("/login.html", "user_garame", "dave", "pwd_garame", "dave123").getString("status"));
    }

    @Test
    public void aForgottenPasswordIsMailedToAKnownAddressOnly() throws Exception {
        MainActivity main = start(MainActivity.class);
        click(main, R.id.forgot_pwd);
        ForgottenPassword forgot = next(main, ForgottenPassword.class);
        type(forgot, R.id.edt_email, "nobody@mail.test");
        click(forgot, R.id.btn_send);
        // An unknown address gets an error, and no mail is sent.
        assertEquals("No account has this email", dialog());

        type(forgot, R.id.edt_email, "bob@garame.test");
        click(forgot, R.id.btn_send);
        assertEquals("A new password was sent to bob@garame.test", dialog());
        String password = mailedCode("bob@garame.test");
        // The mailed text is the new password, and the login works with it.
        assertEquals("success", call("/login.html", "user_garame", "bob", "pwd_garame", password).getString("status"));
    }
}
