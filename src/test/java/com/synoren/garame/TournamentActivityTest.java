/*
 * Robolectric tests for the tournament screen against the test server. Each test first sets server
 * state through `call` on subscribe and stub paths, then logs in and starts the activity, and
 * finally waits for the cards, labels, toasts or notifications that this state produces. The
 * helpers subscribe a user to a pack, fetch a card once the list has rendered, and read a card's
 * subscribe button label. Because the screen loads packs after it starts, each assertion on loaded
 * content polls with `waitFor` instead of checking once.
 */
package com.synoren.garame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.synoren.garame.Config.Class_session;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

public class TournamentActivityTest extends AppTest {

    /**
     * Asserting on the status makes a failed subscription fail the test at setup, not at a later
     * assertion that would be harder to trace.
     */
    static void subscribe(String userId, String packId) throws Exception {
        assertEquals("subscribedSuccess", call("/tournement.html", "action", "saveSubscriber", "pack_id", packId, "user_id", userId).getString("status"));
    }

    /** The card of that pack, once the list shows its cards. */
    static View card(TournamentActivity t, int index) throws Exception {
        // Cards sit inside rows of this list, and this helper only reaches the first row, so
        // `index` picks a card within that row.
        LinearLayout list = t.findViewById(R.id.liste_tourn);
        // Until the packs arrive the list is empty, and `getChildAt(0)` would return null and
        // throw on the cast.
        waitFor(() -> list.getChildCount() > 0);
        return ((ViewGroup) list.getChildAt(0)).getChildAt(index);
    }

    /**
     * Tests poll this label because it starts with one text and changes once the pack's state has
     * been fetched.
     */
    static String label(View card) {
        return ((Button) card.findViewById(R.id.btn_ins)).getText().toString();
    }

    @Test
    public void openPacksAreListedWithTheirTextsColourAndButtons() throws Exception {
        // User 1 in pack 1 at step 3 is the state that makes the Noel button offer the final
        // stage.
        subscribe("1", "1");
        call("/stub/step", "pack_id", "1", "step", "3");
        loggedIn("alice", "alice123");
        TournamentActivity t = start(TournamentActivity.class);
        View noel = card(t, 0);
        View nouvelAn = card(t, 1);
        // The first row holds only the two open packs, so the ended pack is left out of the list.
        assertEquals(2, ((ViewGroup) ((LinearLayout) t.findViewById(R.id.liste_tourn)).getChildAt(0)).getChildCount()); // the ended pack is left out
        assertEquals("Coupe de Noel\n1000 FCFA", text(noel, R.id.room_prix));
        // The pack colour is applied as a fully opaque `ColorDrawable` on the price view.
        assertEquals(0xFF1565C0, ((ColorDrawable) noel.findViewById(R.id.room_prix).getBackground()).getColor());
        assertTrue(text(noel, R.id.about_tour).contains("4 tables de 5 GARAMEURS"));
        waitFor(() -> label(noel).equals("Passer à l'étape finale") && label(nouvelAn).equals("S'inscrire"));
        // The active pack's button carries an animation, checked only for being set.
        assertNotNull(noel.findViewById(R.id.btn_ins).getAnimation());
        assertEquals(View.GONE, nouvelAn.findViewById(R.id.btn_stat).getVisibility()); // no subscriber yet

        noel.findViewById(R.id.btn_stat).performClick();
        StatGroupActivity stats = next(t, StatGroupActivity.class);
        ViewGroup row = (ViewGroup) ((LinearLayout) stats.findViewById(R.id.liste_table)).getChildAt(0);
        // 20 subscribers at five per table give 20 / 5 = 4 tables, one child view each in the row.
        assertEquals(4, row.getChildCount()); // 20 players, one table of five each
        // The fourth child is named after the pack followed by its table number, 4.
        assertEquals("Coupe de Noel TABLE 4", text(row.getChildAt(3), R.id.tour_table));
    }

    @Test
    public void withNoOpenPackEveryPackIsListedAndWithNoPackTheServersMessageShows() throws Exception {
        // Marking every pack ended means no pack is open, so all three are listed instead of being
        // filtered.
        call("/stub/packs", "ended", "1");
        loggedIn("alice", "alice123");
        TournamentActivity t = start(TournamentActivity.class);
        View ended = card(t, 0);
        // Three cards at two per row need two rows.
        waitFor(() -> ((LinearLayout) t.findViewById(R.id.liste_tourn)).getChildCount() == 2); // three packs, two a row
        // `INVISIBLE`, unlike `GONE`, keeps the button's space, so the ended card keeps its
        // layout.
        waitFor(() -> ended.findViewById(R.id.btn_ins).getVisibility() == View.INVISIBLE);

        // With no packs at all, the screen shows the server's message in a dialog rather than an
        // empty list.
        call("/stub/packs");
        start(TournamentActivity.class);
        assertEquals("No tournament for now", dialog());
    }

    @Test
    public void subscribingNeedsTheTermsAndEndsOnSuccessAlreadySubscribedOrFull() throws Exception {
        loggedIn("alice", "alice123");
        TournamentActivity t = start(TournamentActivity.class);
        View nouvelAn = card(t, 1);
        waitFor(() -> label(nouvelAn).equals("S'inscrire"));
        nouvelAn.findViewById(R.id.btn_ins).performClick();
        SubscribeToTour s = next(t, SubscribeToTour.class);
        assertEquals("Coupe du Nouvel An", text(s, R.id.garame_tour2));
        // With the terms box unchecked, clicking only shows the toast.
        click(s, R.id.bt_insc);
        assertEquals("Veuillez cochee les conditions et les termes!!", ShadowToast.getTextOfLatestToast());
        ((CheckBox) s.findViewById(R.id.chk_trm_cond)).setChecked(true);
        click(s, R.id.bt_insc);
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Les administrateurs ont reçu votre inscription"));
        // The account's credit after subscribing is read back through the login reply.
        assertEquals(4500, call("/login.html", "user_garame", "alice", "pwd_garame", "alice123").getJSONObject("data").getInt("credit"));
        // A second attempt by the same user is refused as already subscribed.
        click(s, R.id.bt_insc);
        waitFor(() -> ShadowToast.getTextOfLatestToast().equals("Vous etes deja inscrit!!!"));
        // Each ending, success or refusal, has to hide the progress circle again.
        assertFalse(shows(s, R.id.prog_circle));

        // Pack 2 has two places and this subscription takes the last one, so dave's attempt meets
        // a full pack.
        subscribe("2", "2"); // the second and last place
        loggedIn("dave", "dave123");
        // The `packId` extra opens the subscribe screen for pack 2 directly, without going through
        // the list.
        SubscribeToTour full = start(new Intent(t, SubscribeToTour.class).putExtra("packId", "2"), SubscribeToTour.class);
        ((CheckBox) full.findViewById(R.id.chk_trm_cond)).setChecked(true);
        click(full, R.id.bt_insc);
        waitFor(() -> ShadowToast.getTextOfLatestToast().equals("Le nombre maximal des participants est atteint!!!"));
        assertFalse(shows(full, R.id.prog_circle));
    }

    @Test
    public void aColourThatCannotBeReadLeavesThePackListedAndOpenToSubscribe() throws Exception {
        // An unreadable colour must not drop the pack or block subscribing.
        call("/stub/packs", "color", "bleu");
        loggedIn("alice", "alice123");
        TournamentActivity t = start(TournamentActivity.class);
        View noel = card(t, 0);
        waitFor(() -> label(noel).equals("S'inscrire"));
        noel.findViewById(R.id.btn_ins).performClick();
        assertEquals("Coupe de Noel", text(next(t, SubscribeToTour.class), R.id.garame_tour2));
    }

    @Test
    public void openedFromANotificationTheListRestartsOnce() throws Exception {
        loggedIn("alice", "alice123");
        // The notification extra makes the screen start a new copy of itself.
        TournamentActivity notified = start(new Intent(RuntimeEnvironment.getApplication(), TournamentActivity.class)
                .putExtra("INTENT_KEY_NOTIF", "1"), TournamentActivity.class);
        // The new copy is not finishing, which shows the restart happens once and does not repeat.
        assertFalse(next(notified, TournamentActivity.class).isFinishing());
    }

    @Test
    public void aStepStartingNotifiesItsListedPlayersOnly() throws Exception {
        subscribe("1", "1");
        subscribe("2", "1");
        loggedIn("alice", "alice123");
        ActivityController<TournamentActivity> screen = Robolectric.buildActivity(TournamentActivity.class).setup();
        TournamentActivity t = screen.get();
        card(t, 0);
        ShadowNotificationManager notes = shadowOf((NotificationManager) t.getSystemService(Context.NOTIFICATION_SERVICE));
        waitFor(() -> {
            // Each pass resends the step, because a step sent before the socket connects is never
            // heard.
            call("/stub/step", "pack_id", "1", "step", "1"); // again until the screen's socket is connected
            return notes.size() == 1;
        });
        // This step still reaches `notifStep` but raises no notification, since alice is not in
        // pack 2.
        call("/stub/step", "pack_id", "2", "step", "2"); // alice is not in that pack
        waitFor(() -> t.notifStep.contains("Nouvel An"));
        // Step 0 updates `notifStep` and adds no notification, so the count stays at one.
        call("/stub/step", "pack_id", "1", "step", "0");
        waitFor(() -> t.notifStep.contains("\"step\":\"0\""));
        assertEquals(1, notes.size());
        Notification note = notes.getAllNotifications().get(0);
        assertEquals("L'etape 1 va commencer", shadowOf(note).getContentText().toString());

        // After destroy, the old screen's `notifStep` stays at step 0 while the new screen
        // receives step 2.
        screen.pause().stop().destroy(); // a closed screen hears no more steps
        TournamentActivity open = start(TournamentActivity.class);
        waitFor(() -> {
            call("/stub/step", "pack_id", "1", "step", "2");
            return open.notifStep != null;
        });
        assertTrue(t.notifStep.contains("\"step\":\"0\""));
    }

    @Test
    public void aTournamentTableIsPlayedAndItsWinnerQualifies() throws Exception {
        subscribe("1", "1");
        subscribe("2", "1");
        // Step 1 with alice subscribed makes her button read "Passer à l'étape 1", which launches
        // the game instead of subscribing.
        call("/stub/step", "pack_id", "1", "step", "1");
        loggedIn("alice", "alice123");
        TournamentActivity t = start(TournamentActivity.class);
        View noel = card(t, 0);
        waitFor(() -> label(noel).equals("Passer à l'étape 1"));
        noel.findViewById(R.id.btn_ins).performClick();
        Intent play = started(t, GameActivity.class);
        assertEquals("Coupe de Noel", play.getStringExtra("packName"));
        assertEquals("1", play.getStringExtra("packStep"));
        assertEquals("1", play.getStringExtra("packId"));
        // `packSub` is the 20 subscribers and `packPriceTable` the 200 price per table passed on
        // to the game.
        assertEquals("20", play.getStringExtra("packSub"));
        assertEquals("200", play.getStringExtra("packPriceTable"));
        // The chosen table is kept in the session, and bob sits at this same table further down.
        assertEquals("10110", new Class_session(t).getTable());

        // A fixed deck makes the deal, and so the winner, the same on every run.
        call("/stub/deck", "cards", "10S,9S,8S,7S,6S,3H,4H,5H,6H,7H");
        GameActivity alice = start(play, GameActivity.class);
        assertEquals("Coupe de Noel > Manche(1)", text(alice, R.id.name_Tour));
        waitFor(() -> shows(alice, R.id.btn_joindre));
        click(alice, R.id.btn_joindre);
        waitFor(() -> shows(alice, R.id.joueur_self));
        Seat bob = sit("bob", "10110");
        waitFor(() -> shows(alice, R.id.card1)); // dealt
        // Five rounds, each with one move by alice and then one by bob, play out the hand.
        for (int card = 0; card < 5; card++) {
            GameActivityTest.play(alice, bob, true, card);
            GameActivityTest.play(alice, bob, false, card);
        }
        // The winner is congratulated with a toast and qualifies for step 2.
        waitFor(() -> ShadowToast.showedToast("Felicitationalice! vous \u00eates qualifi\u00e9 pour l'etape 2"));
        assertEquals("alice", text(alice, R.id.qual_Tour));
        // Bob's side receives the `newQualified` message with alice's name in a list item.
        assertEquals("<li>alice</li>", ((JSONObject) bob.last.get("newQualified")).getString("data"));
    }
}
