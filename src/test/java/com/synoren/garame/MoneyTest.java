/*
 * Covers the money screens: history, token purchase and payout. Balances are checked on the server
 * through the stub's user data and on screen through row texts and colours. The purchase test
 * shows that a payment stays in progress until the stub marks the user's billing paid; the payout
 * test checks the lowered credit and the new history row.
 */
package com.synoren.garame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.synoren.garame.Config.Class_session;

import org.json.JSONObject;
import org.junit.Test;

public class MoneyTest extends AppTest {

    /**
     * A row counts as outgoing when its background is the colour R.color.outgoing; any other
     * colour reads as incoming.
     */
    static boolean outgoing(View row) {
        return ((ColorDrawable) row.getBackground()).getColor() == row.getResources().getColor(R.color.outgoing);
    }

    /**
     * alice's credit as the server holds it, read from the stub, independent of any screen.
     */
    static int credit() throws Exception {
        return call("/stub/user", "user", "alice").getJSONObject("data").getInt("credit");
    }

    static HistoriqueActivity history(HomeActivity home) throws Exception {
        // The home screen's btn_toNews opens the history.
        click(home, R.id.btn_toNews);
        return next(home, HistoriqueActivity.class);
    }

    @Test
    public void historyMergesGamesAndTransactionsByDate() throws Exception {
        loggedIn("alice", "alice123");
        HistoriqueActivity h = history(start(HomeActivity.class));
        LinearLayout grid = h.findViewById(R.id.grid);
        // The fixtures hold one purchase, one table joined, one victory and one payout, so there
        // are four rows.
        waitFor(() -> grid.getChildCount() == 4);
        String[][] rows = {
            {"Paypal Ref : PAY-1", "Achet Jeton", "in"},
            {"Room 200 Table Libreville", "Table joined", "out"},
            {"Room 200 Table Libreville", "Victory", "in"},
            {"Paypal Ref : GA 074000000", "Achet Jeton", "out"},
        };
        for (int i = 0; i < rows.length; i++) {
            View row = grid.getChildAt(i);
            assertEquals(rows[i][0], text(row, R.id.room));
            assertEquals(rows[i][1], text(row, R.id.type));
            // Money leaving the account (a table stake or a payout) is drawn in the outgoing
            // colour.
            assertEquals(rows[i][2].equals("out"), outgoing(row));
        }
        assertEquals("01 Dec 2026 09:00", text(grid.getChildAt(0), R.id.date));
        assertEquals("5000 FCFA", text(grid.getChildAt(0), R.id.prix));
    }

    @Test
    public void aRefusedHistoryShowsTheServersMessage() throws Exception {
        loggedIn("alice", "alice123");
        call("/forgotpassword.html", "user_email", "alice@garame.test");
        history(start(HomeActivity.class));
        assertEquals("Wrong login or password", dialog());
    }

    @Test
    public void aPurchaseStaysInProgressUntilTheBillingSaysPaid() throws Exception {
        loggedIn("alice", "alice123");
        HomeActivity home = start(HomeActivity.class);
        click(home, R.id.btn_toBuy);
        PaypalActivity buy = next(home, PaypalActivity.class);
        click(buy, R.id.btn_buy);
        // An empty amount is refused before any request is made.
        assertEquals("The amount must be a whole number of FCFA", dialog());
        type(buy, R.id.edt_amount, "1000");
        click(buy, R.id.btn_buy);
        PaymentDetails details = next(buy, PaymentDetails.class);
        // The billing has not been marked paid, so the payment shows as in progress and the credit
        // stays at 5000.
        assertTrue(shows(details, R.id.inProg));
        started(details, HomeActivity.class);
        assertEquals(5000, credit());

        // From here on the billing reports this user as paid.
        call("/stub/paid", "user", "alice");
        click(home, R.id.btn_toBuy);
        PaypalActivity again = next(home, PaypalActivity.class);
        type(again, R.id.edt_amount, "1000");
        click(again, R.id.btn_buy);
        PaymentDetails paid = next(again, PaymentDetails.class);
        assertTrue(shows(paid, R.id.Success));
        started(paid, HomeActivity.class);
        // The 1000 FCFA purchase raises the credit from 5000 to 6000, both on the server and in
        // the stored session.
        assertEquals(6000, credit());
        assertEquals(6000, new JSONObject(new Class_session(paid).getUserInfo()).getInt("credit"));
        assertTrue(shows(start(PaymentDetails.class), R.id.inProg)); // no status: not paid
    }

    @Test
    public void aPayoutWithinTheBalanceLowersItAndShowsInHistory() throws Exception {
        loggedIn("alice", "alice123");
        HomeActivity home = start(HomeActivity.class);
        click(home, R.id.btn_toPay);
        PayoutActivity pay = next(home, PayoutActivity.class);
        // Gabon is the country selected by default.
        assertEquals("Gabon", ((Spinner) pay.findViewById(R.id.edt_country)).getSelectedItem());
        type(pay, R.id.edt_phone, "074222222");
        type(pay, R.id.edt_amount, "99999");
        click(pay, R.id.btn_payout);
        // Asking for more than the balance is refused.
        assertEquals("Your balance is too low for this withdrawal", dialog());
        type(pay, R.id.edt_amount, "1500");
        click(pay, R.id.btn_payout);
        assertEquals("1500 FCFA sent to 074222222", dialog());
        // 5000 − 1500 leaves 3500.
        assertEquals(3500, credit());

        LinearLayout grid = history(home).findViewById(R.id.grid);
        // The payout adds a fifth row, at the end of the history.
        waitFor(() -> grid.getChildCount() == 5);
        // The payout's reference carries the country code and the phone number that were sent.
        assertEquals("Paypal Ref : GAAIR 074222222", text(grid.getChildAt(4), R.id.room));
        assertTrue(outgoing(grid.getChildAt(4)));
    }
}
