/*
 * Drives the game screen against the test server. Each test first sets a deck or a failure through
 * call, then opens a table whose room, stake and table id are stored in Class_session, and plays
 * the other players through Seat sockets while alice acts through her views. The helpers build on
 * one another: gameScreen writes the session, table sets the screen up, joined clicks join and
 * waits for her seat, and play waits for bob's seat to count one more throw. Because of that wait,
 * each step of a script finishes before the next one starts.
 */
package com.synoren.garame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.synoren.garame.Config.Class_session;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class GameActivityTest extends AppTest {

    /** The game screen of a table of the 200 FCFA room, opened as its page's join button opens it. */
    static GameActivity table(String user, String idtable) throws Exception {
        // setup runs the lifecycle through resume, so the screen reads the session values that
        // gameScreen has just written.
        return gameScreen(user, idtable).setup().get();
    }

    /**
     * Returns the controller before any lifecycle call, so the back-button test can drive pause,
     * stop and destroy itself; the session has to be written first, because the screen takes room,
     * stake and table from it.
     */
    static ActivityController<GameActivity> gameScreen(String user, String idtable) throws Exception {
        // The password follows the fixtures' pattern, e.g. "alice" logs in with "alice123".
        loggedIn(user, user + "123");
        Class_session session = new Class_session(RuntimeEnvironment.getApplication());
        session.setRoom("1");
        session.setRoomP("200");
        session.setTable(idtable);
        // Resume starts at "false"; the back-button test waits for the screen to turn it to "true"
        // once its server check is done.
        session.setResume("false");
        // The "table" extra carries the header text that a table page's join button sends, as
        // RoomTableTest checks.
        return Robolectric.buildActivity(GameActivity.class, new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra("table", "Room 200FCFA > Table Libreville"));
    }

    /**
     * Joins table 1 by waiting for the join button, clicking it, and returning only once her own
     * seat view joueur_self shows.
     */
    static GameActivity joined(String user) throws Exception {
        GameActivity game = table(user, "1");
        waitFor(() -> shows(game, R.id.btn_joindre));
        click(game, R.id.btn_joindre);
        waitFor(() -> shows(game, R.id.joueur_self));
        return game;
    }

    /** One throw of the script: alice's through her screen, bob's through his socket. */
    static void play(GameActivity alice, Seat bob, boolean alicePlays, int card) throws Exception {
        // The count is taken before the move, so the wait below ends on this throw and not on an
        // earlier one.
        int seen = bob.throwsSeen.get();
        if (alicePlays) {
            waitFor(() -> alice.my_card[card].isShown());
            alice.my_card[card].performClick();
        } else {
            // bob's throw goes straight to the server over his socket, with the card's index in
            // his hand.
            bob.socket.emit("throwCard", new JSONObject().put("myId", 1).put("cardId", card));
        }
        // Each throw by either player reaches bob's seat once, so one more throw seen means this
        // one is done.
        waitFor(() -> bob.throwsSeen.get() == seen + 1);
    }

    /**
     * Reads the expected string through the activity, so the text compared is in the screen's
     * current language.
     */
    static void message(GameActivity game, int text) throws Exception {
        waitFor(() -> shows(game, R.id.message) && text(game, R.id.txt_msg).equals(game.getString(text)));
    }

    @Test
    public void aGameIsDealtPlayedLostThenReplayedWonAndQuit() throws Exception {
        // alice gets the first five cards (3S 4S 5S 6S 5H) and bob the next five (8S 9S 10S 7H
        // 4H), as the thrown 3S and 8S below bear out.
        call("/stub/deck", "cards", "3S,4S,5S,6S,5H,8S,9S,10S,7H,4H");
        GameActivity alice = joined("alice");
        assertEquals("alice", text(alice, R.id.pseudo0));
        Seat bob = sit("bob", "1");
        waitFor(() -> shows(alice, R.id.my_card5) && shows(alice, R.id.card1));
        for (ImageView card : alice.my_card) assertTrue(card.isShown());

        // Her 3S leads and bob's 8S takes the trick, so bob leads next.
        play(alice, bob, true, 0);
        waitFor(() -> !alice.my_card[0].isShown() && Arrays.asList(alice.cardthrowed).contains("3S"));
        alice.my_card[1].performClick(); // bob's turn
        message(alice, R.string.pastour);
        // A refused click leaves the card in her hand.
        assertTrue(alice.my_card[1].isShown());
        play(alice, bob, false, 0);
        waitFor(() -> Arrays.asList(alice.cardthrowed).contains("8S"));

        play(alice, bob, false, 3); // bob leads hearts
        alice.my_card[1].performClick(); // a spade, while she holds a heart
        // She still holds 5H at index 4, so a spade on bob's 7H is refused.
        message(alice, R.string.memefleur);
        assertTrue(alice.my_card[1].isShown());
        // bob's cards outrank hers in every trick, so he keeps the lead and her last card ends the
        // game lost.
        play(alice, bob, true, 4);
        play(alice, bob, false, 4);
        play(alice, bob, true, 1);
        play(alice, bob, false, 1);
        play(alice, bob, true, 2);
        play(alice, bob, false, 2);
        play(alice, bob, true, 3);
        waitFor(() -> shows(alice, R.id.messageEnd));
        assertEquals("You lost: bob won the game.", text(alice, R.id.txt_msgEnd));

        // In the replay alice holds 10H 9S 8S 7S 6S and bob holds 3H 4S 5S 6D 7D.
        call("/stub/deck", "cards", "10H,9S,8S,7S,6S,3H,4S,5S,6D,7D");
        click(alice, R.id.reJouer);
        // Asking to replay clears the thrown cards at once, before bob's answer.
        for (ImageView thrown : alice.card_throw) assertNull(thrown.getDrawable());
        // bob's positive answer to the end-of-game request starts the new deal.
        bob.socket.emit("endgameresponse", new JSONObject().put("response", true).put("idplayer", 1));
        waitFor(() -> alice.my_card[0].isShown());
        // Each pair is {alice plays ? 1 : 0, card index}: bob leads 3H and her 10H takes it, then
        // she leads spades that bob cannot beat.
        int[][] script = {{0, 0}, {1, 0}, {1, 1}, {0, 1}, {1, 2}, {0, 2}, {1, 3}, {0, 3}, {1, 4}, {0, 4}};
        for (int[] turn : script) play(alice, bob, turn[0] == 1, turn[1]);
        waitFor(() -> shows(alice, R.id.messageEnd) && text(alice, R.id.txt_msgEnd).equals("You won!"));
        // 5000, less two stakes of 200, plus the pot of 400 less a tenth
        waitFor(() -> text(alice, R.id.txt_piece).equals("4960 FCFA"));

        click(alice, R.id.quiterJeu);
        // Leaving the game returns to the table list.
        started(alice, TableActivity.class);
    }

    /** A new player with 1000 FCFA: registered, confirmed with the mailed code, then paid in. */
    static String player(String name) throws Exception {
        String email = name + "@mail.test";
        // Registration answers with the new user_id, which the confirm call needs together with
        // the code mailed to that address.
        String id = call("/inscription.html", "user_pseudo", name, "user_name", name, "user_lastname", name,
                "user_password", name + "123", "user_email", email).getJSONObject("data").getString("user_id");
        call("/inscription.html", "action", "confirm", "user_id", id, "code", InscriptionActivityTest.mailedCode(email));
        // Marks the user's billing as paid, so the 1000 FCFA purchase below is credited and not
        // left in progress (see MoneyTest).
        call("/stub/paid", "user", name);
        call("/paypal.html", "user_garame", name, "pwd_garame", name + "123", "amount", "1000");
        return name;
    }

    @Test
    public void atAFullTableEachOtherPlayersCountGoesFromFiveToNone() throws Exception {
        // alice's spades take three rounds; the first other's 7H takes her 3H, so he leads the last round
        // and every count reaches 0 before her last card, whose game over sets them back to 5
        call("/stub/deck", "cards", "10S,9S,8S,3H,7S,10H,9H,8H,7H,6H,3D,4D,5D,6D,7D,8D,9D,10D,3C,4C,5C,6C,7C,8C,9C");
        // The 25 cards deal five to each of the five players, alice first.
        String[] names = {"bob", player("erin"), player("fred"), player("gus")};
        GameActivity alice = joined("alice");
        // Seats are kept by name because each pseudo slot is matched to a player by the name it
        // shows, not by the order they sat down.
        Map<String, Seat> seats = new HashMap<>();
        for (String name : names) seats.put(name, sit(name, "1"));
        waitFor(() -> shows(alice, R.id.card4));
        int[] pseudos = {R.id.pseudo1, R.id.pseudo2, R.id.pseudo3, R.id.pseudo4};
        for (int round = 0; round < 5; round++) {
            // In round 4 the first other leads, and her last card is never played.
            if (round < 4) play(alice, seats.get("bob"), true, round);
            for (int other = 0; other < 4; other++) {
                // Before his throw in a round r, each other's count is 5 − r; for example, in
                // round 2 he shows 3 cards and then 2 after throwing.
                assertEquals(5 - round, alice.nbCard[other]);
                play(alice, seats.get(text(alice, pseudos[other])), false, round);
                // The lambda needs effectively final copies of the loop values.
                int slot = other, left = 4 - round;
                waitFor(() -> alice.nbCard[slot] == left);
            }
        }
    }

    @Test
    public void aSpectatorIsLedBackToTheTablesOnceAfterTheGame() throws Exception {
        call("/stub/deck", "cards", "10S,9S,8S,7S,6S,3H,4H,5H,6H,7H");
        String erin = player("erin");
        // alice only opens the table and never joins, so she watches as a spectator.
        GameActivity alice = table("alice", "1");
        waitFor(() -> shows(alice, R.id.btn_joindre));
        Seat bob = sit("bob", "1"); // each seat taken tells her the table again
        waitFor(() -> text(alice, R.id.pseudo1).equals("bob")); // bob has the first seat and leads
        Seat other = sit(erin, "1");
        waitFor(() -> shows(alice, R.id.card1));
        for (int card = 0; card < 5; card++) {
            // bob and erin alternate, five cards each; the throws carry no myId.
            for (Seat seat : new Seat[] {bob, other}) {
                int seen = bob.throwsSeen.get();
                seat.socket.emit("throwCard", new JSONObject().put("cardId", card));
                waitFor(() -> bob.throwsSeen.get() == seen + 1);
            }
        }
        // After the tenth throw the spectator is sent back to the table list.
        started(alice, TableActivity.class);
        // No second start follows the one just checked.
        assertNull(shadowOf(alice).getNextStartedActivity());
    }

    @Test
    public void aGameLeftByBackDoesNotReopenItselfThreeMinutesLater() throws Exception {
        // The task list reports a game screen on top, as if another game had been opened since.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), GameActivity.class); // another game opened since
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(top));
        ActivityController<GameActivity> left = gameScreen("alice", "1").setup();
        waitFor(() -> new Class_session(left.get()).getResume().equals("true")); // its server check is done
        left.get().onBackPressed();
        started(left.get(), TableActivity.class);
        // The left screen is fully destroyed before the clock moves.
        left.pause().stop().destroy();
        // Advances the main looper three minutes, so anything posted with a delay up to then runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void aMessageSentAtTheTableShowsForBothPlayers() throws Exception {
        GameActivity alice = joined("alice");
        Seat bob = sit("bob", "1");
        waitFor(() -> text(alice, R.id.pseudo1).equals("bob")); // bob is at the table
        click(alice, R.id.showChat);
        // The chat panel opens on showChat.
        assertTrue(shows(alice, R.id.Lchat));
        type(alice, R.id.edt_chat, "Bonne chance");
        click(alice, R.id.send_chat);
        LinearLayout chat = alice.findViewById(R.id.Laffichage);
        waitFor(() -> bob.last.containsKey("sendMessage"));
        // Her own message adds one entry to her chat list, as well as reaching bob.
        waitFor(() -> chat.getChildCount() == 1);
        assertEquals("Bonne chance", ((JSONObject) bob.last.get("sendMessage")).getString("content"));

        bob.socket.emit("sendMessage", new JSONObject().put("pseudo", "bob").put("content", "Merci").put("image", "bob.png"));
        // bob's message adds a second entry that shows his content and pseudo.
        waitFor(() -> chat.getChildCount() == 2);
        assertEquals("Merci", text(chat.getChildAt(1), R.id.msg));
        assertEquals("bob", text(chat.getChildAt(1), R.id.pseudo));
    }

    @Test
    public void aShortBalanceIsToldAndLedBackToTheTables() throws Exception {
        GameActivity carol = table("carol", "1");
        waitFor(() -> shows(carol, R.id.btn_joindre));
        click(carol, R.id.btn_joindre);
        // carol's join is refused with the notenoughmoney message, and she is then sent back to
        // the tables.
        message(carol, R.string.notenoughmoney);
        started(carol, TableActivity.class);
    }

    @Test
    public void aFailingServerCheckLeadsBackToTheTables() throws Exception {
        // Makes the server check's script request fail, which the screen answers with a toast and
        // a return to the tables.
        call("/stub/fail", "path", "/socket.io/socket.io.js");
        GameActivity game = table("alice", "1");
        started(game, TableActivity.class);
        assertEquals("Impossible de connecter au serveur...", ShadowToast.getTextOfLatestToast());
    }
}
