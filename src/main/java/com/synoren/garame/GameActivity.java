/*
 * Runs one table of an online card game, for ordinary tables and for tournament rounds, over a
 * socket.io connection. onResume starts TestServer, which probes the server over HTTP and, on
 * success, opens mSocket, emits playerconnect and registers the Emitter.Listener fields; each
 * server event is then handled on the UI thread to redraw seats, hands, the thrown-card pile,
 * timers, chat and qualifier notices. The latest table snapshot is kept as JSON text in DATAtable
 * and parsed again by the card listeners, while myId holds this user's index in its refPlayer
 * array, -1 while only watching. Seats are filled by walking refPlayer as a ring that starts at
 * myId, so seat 0 is this user and opponents follow in server order. Leaving usually disconnects
 * and clears mSocket, opens TournamentActivity when a packName extra is present or TableActivity
 * otherwise, and finishes; an inactivity Runnable, a connectivity TimerTask and several server
 * events can trigger that exit or a restart.
 */
package com.synoren.garame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Ack;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.synoren.garame.Config.Class_connexion;
import com.synoren.garame.Config.Class_params;
import com.synoren.garame.Config.Class_session;
import com.synoren.garame.Config.Class_webservice;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifTextView;

/**
 * Suppresses warnings for the deprecated platform APIs used below, such as AsyncTask,
 * ProgressDialog, getRunningTasks, getAllNetworkInfo and Resources.getDrawable.
 */
@SuppressWarnings("deprecation")
public class GameActivity extends AppCompatActivity {
    /**
     * Created and connected in TestServer.onPostExecute. Exit paths call disconnect and off and
     * then set it to null, so several later paths test it for null before use.
     */
    private Socket mSocket;
    /**
     * Image loader built in InitialiseView around an OkHttp client limited to HTTP/1.1; card
     * faces, avatars and the cadr1_ count drawables are loaded through picasso.get().
     */
    Picasso picasso;
    /**
     * Session wrapper read and written throughout: user info, table, room, room price, money, and
     * the resume and join flags that decide whether this screen connects or leaves.
     */
    Class_session Session;
    TextView txt_piece;
    /**
     * Parsed in onCreate from the session user info. Its user_id is compared with each refPlayer
     * nPlayer to find this user's seat, and user_pseudo and user_avatar go into the join, chat and
     * display text.
     */
    JSONObject userInfo;
    /**
     * my_card holds this user's five card slots, card_throw the 25 slots of the thrown pile,
     * cardJoueur one card-count image per opponent (four of them), and image_player and contour
     * the five seat avatars and turn rings where index 0 is this user; all are bound in
     * InitialiseView.
     */
    ImageView[] image_player, my_card, card_throw, cardJoueur, contour;
    /**
     * Seat name labels: index 0 for this user, 1 to 4 for opponents in ring order.
     */
    TextView[] pseudo;
    /**
     * myId is this user's index in refPlayer, -1 until playerjointable replies or playerconnect
     * finds the user in a snapshot. deja_Join counts playerjointable emits since the socket
     * opened; playerconnect rejoins automatically only while it is 0. tmps is only logged.
     */
    int myId, test, tmps,deja_Join;
    /**
     * Opponent seat frames; opponent number n in ring order (1 to 4) uses Fjoueur[n - 1], and
     * playerconnect hides all four before showing the occupied ones.
     */
    FrameLayout[] Fjoueur;
    /**
     * Remaining card count per opponent slot, starting at 5. throwCard lowers it and the value N
     * picks the drawable named cadr1_N, so a count of 3 shows cadr1_3.
     */
    int[] nbCard;
    /**
     * Loaded once in onCreate; cardplay attaches them to the master card image and its label.
     */
    Animation blink, fade_in, fade_out;
    ImageView card_master;
    /**
     * message shows short timed notices through txt_msg, messageEnd is the end-of-round panel
     * holding quiterJeu and reJouer, and joueur_self is this user's seat, shown once a snapshot
     * lists the user.
     */
    LinearLayout joueur_self, message, messageEnd;
    TextView master, chrono, Stat, btn_joindre, txt_msg, txt_msgEnd,quiterJeu, reJouer,name_Tour,qual_Tour,manche_Tour;
    /**
     * Web service client, assigned in the onPreExecute of TestLogin and GetNotifResult; getMoney
     * also calls it, so one of those tasks has to have started first.
     */
    Class_webservice WS;
    /**
     * Login credentials copied from the session user info in onPreExecute and sent by
     * TestLogin.doInBackground to /login.html.
     */
    String psw, mail;
    private int lastInteractionTime;
    /**
     * Set from the nPlayer value of the first refPlayer entry in each snapshot.
     */
    int nbPlayerOut;
    ProgressBar progressBar;
    String userId;

    /**
     * Index of the next slot to draw in card_throw. It is advanced after each drawn card but held
     * at 24, so any card beyond the 25th is drawn into the last slot. CardPlayer resets it to 0
     * when it rebuilds the pile.
     */
    int ThrowId = 0;
    /**
     * Gate for the join button after the first three seconds: the InitialiseView timer shows
     * btn_joindre only if this is still 1 and myId is still -1. Places that hide the button
     * usually set it to 0, and playerconnect sets it back to 1 when countDown is 0.
     */
    int withmyId = 1;
    String packSub;
    Handler myHandler;
    Runnable myRunnable;
    Intent intent;
    /**
     * JSON text of the latest table snapshot from playerconnect or cardisset. throwCard, the
     * throwCardstatus listeners and playerFirst parse it again to look up players and card ids.
     * Until the first snapshot it holds no JSON object, so parsing throws a JSONException that
     * those listeners catch.
     */
    String DATAtable = "";
    /**
     * Number of qualifiers allowed out of step 1, set in onCreate as packSub / 5 with integer
     * division (packSub 22 gives 4). makeQualifiedData compares it with the qualifier count, and
     * join payloads send it as nbConfirmStep1.
     */
    int nbConfirmStep1Var;
    String intent_table;
    /**
     * Set true when gameover reaches a seated player; playerconnect then leaves the table on its
     * own if this user is alone while the end panel is showing.
     */
    boolean winByDual = false;
    TextView textNotif;
    Timer timer;
    /**
     * Card ids already drawn on the pile. Every draw first checks membership through
     * Arrays.asList(...).contains, so a card announced twice is drawn once; only membership is
     * read, so the index an id sits at does not matter.
     */
    String[] cardthrowed;
    /**
     * Tournament pack name, id and step from the intent extras. At ordinary tables packid and step
     * keep their nopackid and nostep defaults; both are sent in the connect and join payloads and
     * matched against the packid and step of qualifier events.
     */
    String packnameVic,packid = "nopackid", step = "nostep";
    /**
     * packWinner and packSecond hold final results found by GetNotifResult; mynbVic is this user's
     * victoire count from the last snapshot; IwinByDual is set to yes by gameover and
     * playerconnect and is only logged; winOtherWise is yes when gameover carries a type, which
     * makes reJouer clear this user's cards; stepGlobal is the packStep extra, empty at ordinary
     * tables.
     */
    String packWinner = "",packSecond = "",mynbVic,IwinByDual,winOtherWise,stepGlobal;
    /**
     * While true, the delayed redirect that gameover queues for a spectator still runs. The stay
     * and leave buttons and the inactivity restart set it false so that pending redirect does
     * nothing.
     */
    Boolean is_Spect = true;
    private Boolean isScreenOff = false;
    /**
     * Tournament-only listener, registered in TestServer when packName is set, that opens
     * HomeActivity when this user's id appears in the playerId_ list. The list is matched as text
     * with a bracket or comma on each side of the id, so one id cannot match inside a longer one:
     * for id 34, [34,12], [12,34,56], [12,34] and [34] match while [134] does not. This activity
     * is not finished here.
     */
    private Emitter.Listener testNotif = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    Log.d("testNotif","testNotif_2"+data);
                    // An empty payload object is ignored.
                    if(data.length() != 0){
                        try {
                            String idPlayers = data.getString("playerId_");
                            Log.d("testNotif","testNotif_3"+data);
                            if (idPlayers.contains("[" + userInfo.getString("user_id") + ",") || idPlayers.contains("," + userInfo.getString("user_id") + ",") || idPlayers.contains("," + userInfo.getString("user_id") + "]") || idPlayers.contains("[" + userInfo.getString("user_id") + "]")) {
                                startActivity(new Intent(GameActivity.this, HomeActivity.class));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    };
    /**
     * Shows the qualifier list pushed for a pack and step, only when both equal this activity's
     * packid and step ignoring case, so events for other tournaments or for ordinary tables
     * (packid nopackid) are dropped.
     */
    private Emitter.Listener newQualified = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    Log.d("NewQualified","New_"+data);
                    String qualified;
                    try {
                        String packidQ = data.getString("packid");
                        String stepQ = data.getString("step");
                        if(packid.equalsIgnoreCase(packidQ) && step.equalsIgnoreCase(stepQ)) {
                            // The li tags are removed so qual_Tour shows plain names.
                            qualified = data.getString("data").replace("<li>","");
                            qualified = qualified.replace("</li>","");
                            qual_Tour.setText(qualified);
                            // In step 1 the user is congratulated when their pseudo occurs
                            // anywhere in the list text; this is a substring test on the whole
                            // string.
                            if(stepQ.equalsIgnoreCase("1") && qualified.contains(userInfo.getString("user_pseudo"))){
                                Toast.makeText(GameActivity.this, "Felicitation"+ userInfo.getString("user_pseudo") +"! vous \u00eates qualifi\u00e9 pour l'etape 2", Toast.LENGTH_LONG).show();
                            }
                         }
                        } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    /**
     * Processes the full qualifier table for a pack and step and decides whether this user may
     * still join. Each element of data carries data, step and idroom; elements whose step equals
     * stepGlobal and whose idroom equals the current session room are counted in nbQuals and
     * appended to all, which becomes the scrolling textNotif text.
     */
    private Emitter.Listener makeQualifiedData = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    String all = "LES QUALIFI\u00c9S : ";
                    String allAll = "QUALIFI\u00c9S: ";
                    String testData = "";
                    textNotif = findViewById(R.id.textNotif);
                    Log.d("makeQualifiedData", "makeQ_" +Session.getRoom()+"=="+data);
                    try {
                        String packidQ = data.getString("packid");
                        String stepQ = data.getString("step");
                        // Same pack and step filter as newQualified; the payload is ignored
                        // otherwise.
                        if(packid.equalsIgnoreCase(packidQ) && step.equalsIgnoreCase(stepQ)) {
                            JSONArray quals = data.getJSONArray("data");
                            int allQuals = quals.length();
                            int  nbQuals = 0;
                            for (int i = 0; i < allQuals; i++) {
                                JSONObject data0 = quals.getJSONObject(i);
                                // allAll gathers every element regardless of step and room, with
                                // the same tag stripping and HTML decoding as all.
                                allAll = allAll + data0.getString("data") + " >>> ";
                                allAll = allAll.replace("<li>","");
                                allAll = allAll.replace("</li>","");
                                // Html.fromHtml decodes entities and drops remaining markup; it
                                // runs over the whole accumulated text after each append.
                                allAll = Html.fromHtml(allAll).toString();
                                // Only elements for the current step and the current room count
                                // toward the join limit below.
                                if(data0.getString("step").equalsIgnoreCase(stepGlobal) && data0.getString("idroom").equalsIgnoreCase(Session.getRoom())){
                                    nbQuals = nbQuals + 1;
                                    testData = data0.getString("data");
                                    all = all + data0.getString("data") + " >>> ";
                                    all = all.replace("<li>","");
                                    all = all.replace("</li>","");
                                    all = Html.fromHtml(all).toString();
                                }
                            }
                            // The ticker is shown, and selected so a marquee can scroll, only in a
                            // tournament and only when at least one element matched.
                            if(intent.getStringExtra("packName") != null && !testData.isEmpty()){
                                textNotif.setSelected(true);
                                textNotif.setVisibility(View.VISIBLE);
                            }
                            // Join rules per tournament step: the user is kept from joining when
                            // already listed, or when the qualifier count for this step has
                            // reached its limit, nbConfirmStep1Var in step 1, 2 in step 2 and 1 in
                            // any other step. Blocking sets withmyId to 0 so the startup timer in
                            // InitialiseView cannot show btn_joindre again.
                            if(intent.getStringExtra("packName") != null) {
                                if (intent.getStringExtra("packStep").equalsIgnoreCase("1")) {
                                    if (all.contains(userInfo.getString("user_pseudo"))) {
                                        withmyId = 0;
                                        btn_joindre.setVisibility(View.INVISIBLE);
                                        Toast.makeText(GameActivity.this, userInfo.getString("user_pseudo") + "! vous \u00eates d\u00e9j\u00e0 qualifi\u00e9, attend l'etape 2", Toast.LENGTH_LONG).show();
                                    } else if (nbQuals > 0) {
                                        // Integer.compare returns 0 only for equal values, so this
                                        // condition holds exactly when nbQuals equals the limit:
                                        // with nbConfirmStep1Var 4, three qualifiers leave the
                                        // button alone and four hide it. A count above the limit
                                        // does not hide it.
                                        int resultComp = Integer.compare(nbConfirmStep1Var, nbQuals);
                                        if (resultComp <= 0 && resultComp >= 0) {
                                            withmyId = 0;
                                            btn_joindre.setVisibility(View.INVISIBLE);
                                            Toast.makeText(GameActivity.this, "Le nombre de joueur qualifi\u00e9 pour l'\u00e9tape 2 est atteint!", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } else if (intent.getStringExtra("packStep").equalsIgnoreCase("2")) {
                                    if (all.contains(userInfo.getString("user_pseudo"))) {
                                        withmyId = 0;
                                        btn_joindre.setVisibility(View.INVISIBLE);
                                        Toast.makeText(GameActivity.this, userInfo.getString("user_pseudo") + "! vous \u00eates d\u00e9j\u00e0 qualifi\u00e9 pour la finale", Toast.LENGTH_LONG).show();
                                    } else if (nbQuals > 0) {
                                        // Step 2 allows exactly two qualifiers for the final.
                                        int resultComp = Integer.compare(2, nbQuals);
                                        if (resultComp <= 0 && resultComp >= 0) {
                                            withmyId = 0;
                                            btn_joindre.setVisibility(View.INVISIBLE);
                                            Toast.makeText(GameActivity.this, "Les deux joueurs qualifi\u00e9s pour la finale sont d\u00e9j\u00e0 connus!", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } else if (packWinner != null && packWinner.contains(userInfo.getString("user_pseudo"))) {
                                    withmyId = 0;
                                    btn_joindre.setVisibility(View.INVISIBLE);
                                    textNotif.setVisibility(View.GONE);
                                    Toast.makeText(GameActivity.this, userInfo.getString("user_pseudo") + "! vous \u00eates d\u00e9j\u00e0 le CHAMPION de cette tournoi", Toast.LENGTH_LONG).show();
                                } else if (packSecond != null && packSecond.contains(userInfo.getString("user_pseudo"))) {
                                    withmyId = 0;
                                    btn_joindre.setVisibility(View.INVISIBLE);
                                    textNotif.setVisibility(View.GONE);
                                    Toast.makeText(GameActivity.this, userInfo.getString("user_pseudo") + ", vous avez perdu au finale!", Toast.LENGTH_LONG).show();
                                } else if (nbQuals > 0) {
                                    int resultComp = Integer.compare(1, nbQuals);
                                    if (resultComp <= 0 && resultComp >= 0) {
                                        withmyId = 0;
                                        btn_joindre.setVisibility(View.INVISIBLE);
                                        Toast.makeText(GameActivity.this, userInfo.getString("user_pseudo") + ", d\u00e9sol\u00e9, vous avez perdu au finale!", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            // When the text ends in a space its last four characters are dropped,
                            // which trims the separator appended after the last matching element.
                            if (all.endsWith(" ")) {
                                all = all.substring(0, all.length() - 4);
                            }
                            // The text is set even when nothing matched, leaving only the heading.
                            textNotif.setText(all);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    /**
     * Reports the champion of a finished tournament pack, only when the activity has a packId
     * extra. If the event carries id2nd and id_user and its packid matches, the user gets a
     * winning toast and the img_load animation for 3000 ms when id_user equals their user_id, and
     * a losing toast otherwise. An event lacking those keys, or for another pack, shows the
     * qualifier-limit toast instead.
     */
    private Emitter.Listener fullQualified = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    Log.d("fullQualifiedData","fullQ_"+data);
                    String champion, packId;
                    try {
                        String packid = data.getString("packid");
                        if (intent.getStringExtra("packId") != null) {
                            packId = intent.getStringExtra("packId");
                            if (data.has("id2nd") && data.has("id_user") && packId.equalsIgnoreCase(packid)) {
                                champion = data.getString("id_user");
                                final GifTextView img_load = findViewById(R.id.img_load);
                                if (userInfo.getString("user_id").equalsIgnoreCase(champion)) {
                                    Toast.makeText(GameActivity.this, "Felicitation " + userInfo.getString("user_pseudo") + "! vous \u00eates le CHAMPION de cette tournoi", Toast.LENGTH_LONG).show();
                                    Handler handler = new Handler();
                                    img_load.setVisibility(View.VISIBLE);
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            img_load.setVisibility(View.GONE);
                                        }
                                    }, 3000);
                                } else {
                                    Toast.makeText(GameActivity.this, "D\u00e9sol\u00e9 " + userInfo.getString("user_pseudo") + "! vous avez perdu", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(GameActivity.this, "Le nombre de joueur qualifi\u00e9 pour l'\u00e9tape suivante est atteint!", Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }; private Emitter.Listener gameover = new Emitter.Listener() {
        // gameover listener: ends a round. It blanks the four opponent card-count images, then
        // takes the spectator path when myId is -1 and the seated-player path otherwise.
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final JSONObject JOb = (JSONObject) args[0];
                    winOtherWise = "no";
                    cardJoueur[0].setImageResource(0);
                    cardJoueur[1].setImageResource(0);
                    cardJoueur[2].setImageResource(0);
                    cardJoueur[3].setImageResource(0);

                    Log.d("GO_myId", String.valueOf(myId));

                    // A spectator gets the end panel with stay (rester) and leave (quiter) buttons
                    // and a loader. After 4200 ms it is sent back to the tournament or table list
                    // unless one of the buttons has already set is_Spect to false.
                    if (myId == -1) {
                        final TextView btn_oui = findViewById(R.id.rester), btn_non = findViewById(R.id.quiter);
                        final GifTextView loader5 = findViewById(R.id.loader5);
                        txt_msgEnd.setText(getResources().getString(R.string.spect_message));
                        messageEnd.setVisibility(View.VISIBLE);
                        btn_oui.setVisibility(View.VISIBLE);
                        loader5.setVisibility(View.VISIBLE);
                        btn_non.setVisibility(View.VISIBLE);
                        Log.d("Chono", String.valueOf(tmps));
                        btn_joindre.setVisibility(View.INVISIBLE);
                        chrono.setVisibility(View.INVISIBLE);
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loader5.setVisibility(View.GONE);
                                if (is_Spect) {
                                    if (intent.getStringExtra("packName") != null) {
                                        startActivity(new Intent(GameActivity.this, TournamentActivity.class));
                                    } else {
                                        startActivity(new Intent(GameActivity.this, TableActivity.class));
                                    }
                                    finish();
                                }
                            }
                        }, 4200);

                        // Staying restarts this activity with the same intent. Session resume is
                        // set to false first because onResume of the new instance opens a socket
                        // through TestServer only when that flag is false; this instance's socket
                        // is closed and cleared before finish.
                        btn_oui.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                is_Spect = false;
                                Session.setResume("false");
                                mSocket.disconnect();
                                mSocket.off();
                                mSocket = null;
                                finish();
                                startActivity(getIntent());

                            }
                        });
                        // Leaving closes the socket and returns to the list right away, and
                        // is_Spect false stops the pending delayed redirect from opening a second
                        // screen.
                        btn_non.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                is_Spect = false;
                                mSocket.disconnect();
                                mSocket.off();
                                mSocket = null;
                                if (intent.getStringExtra("packName") != null) {
                                    startActivity(new Intent(GameActivity.this, TournamentActivity.class));
                                } else {
                                    startActivity(new Intent(GameActivity.this, TableActivity.class));
                                }
                                finish();

                            }
                        });
                    } else {
                        // mynbVic is set only once a snapshot has listed this user; while it is
                        // null the isEmpty call throws and the catch discards it.
                        try {
                            chrono.setText("");
                            IwinByDual = "yes";
                            if(!mynbVic.isEmpty()){
                                Log.d("NBVict",mynbVic);
                            }
                        }catch (Exception e){

                        }
                        try {
                            Log.d("New_rule","New_rule_"+JOb+"="+String.valueOf(myId)+"=="+userInfo.getString("user_id"));
                            // winByDual lets a later playerconnect snapshot end the game
                            // automatically if this user turns out to be alone at the table.
                            winByDual = true;
                            IwinByDual = "yes";
                             // The panel text depends on who won: idWin or idMess equal to this
                             // user's id gives a win text, anything else a loss text naming the
                             // payload pseudo. A type of 21 or threeSeven picks the
                             // gagne21/gagne37 or perdu21/perdu37 strings and sets winOtherWise;
                             // without a type, gagne or perdu2 is used, with (Korat) appended when
                             // korat is true.
                             if (JOb.has("idWin") && JOb.getString("idWin").equalsIgnoreCase(userInfo.getString("user_id"))) {
                                 if (JOb.has("type") ) {
                                        winOtherWise = "yes";
                                     Log.d("New_rule_11","New_rule_11"+JOb);
                                     if(JOb.getString("type").equalsIgnoreCase("21")) {
                                            txt_msgEnd.setText(getResources().getString(R.string.gagne21));
                                            Log.d("ATO","ATOIZY1_"+JOb);
                                        }else if(JOb.getString("type").equalsIgnoreCase("threeSeven")) {
                                         txt_msgEnd.setText(getResources().getString(R.string.gagne37));
                                         Log.d("ATO","ATOIZY2_"+JOb);
                                     }
                                    } else {
                                        txt_msgEnd.setText(getResources().getString(R.string.gagne));
                                        final GifTextView img_load = findViewById(R.id.img_load);
                                        Log.d("ATO","ATOIZY5");
                                        // getBoolean throws when korat is absent; the outer catch
                                        // then ends this block, and the gagne text already set
                                        // stays on the panel.
                                        if (JOb.getBoolean("korat")) {
                                            txt_msgEnd.setText(getResources().getString(R.string.gagne)+" (Korat) ");
                                            Log.d("ATO","ATOIZY6");
                                            // The img_load animation plays for 3000 ms only at
                                            // ordinary tables, that is without a packName extra.
                                            if(intent.getStringExtra("packName") == null) {
                                                Handler handler = new Handler();
                                                img_load.setVisibility(View.VISIBLE);
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        img_load.setVisibility(View.GONE);
                                                    }
                                                }, 3000);
                                            }
                                        }
                                    }
                                } else if (JOb.has("idMess") && JOb.getString("idMess").equalsIgnoreCase(userInfo.getString("user_id"))) {
                                 // idMess is handled exactly like idWin above.
                                 if (JOb.has("type") ) {
                                     winOtherWise = "yes";
                                     Log.d("New_rule_12","New_rule_12"+JOb);
                                     if(JOb.getString("type").equalsIgnoreCase("21")) {
                                         txt_msgEnd.setText(getResources().getString(R.string.gagne21));
                                         Log.d("ATO","ATOIZY3_"+JOb);
                                     }else if(JOb.getString("type").equalsIgnoreCase("threeSeven")) {
                                         txt_msgEnd.setText(getResources().getString(R.string.gagne37));
                                         Log.d("ATO","ATOIZY4_"+JOb);
                                     }
                                 } else {
                                     txt_msgEnd.setText(getResources().getString(R.string.gagne));
                                     final GifTextView img_load = findViewById(R.id.img_load);
                                        Log.d("ATO","ATOIZY5");
                                        if (JOb.getBoolean("korat")) {
                                            txt_msgEnd.setText(getResources().getString(R.string.gagne)+" (Korat) ");
                                            Log.d("ATO","ATOIZY6");
                                            if(intent.getStringExtra("packName") == null) {
                                                Handler handler = new Handler();
                                                img_load.setVisibility(View.VISIBLE);
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        img_load.setVisibility(View.GONE);
                                                    }
                                                }, 3000);
                                            }
                                        }
                                    }
                                } else {
                                // Loss texts are built as perdu1, the winner's pseudo from the
                                // payload, then the type-specific or default ending.
                                try {
                                    if (JOb.has("type") ) {
                                        winOtherWise = "yes";
                                        if(JOb.getString("type").equalsIgnoreCase("21")) {
                                            txt_msgEnd.setText(getResources().getString(R.string.perdu1) + " " + JOb.getString("pseudo") + " " + getResources().getString(R.string.perdu21));
                                            Log.d("ATO","ATOIZY17_"+JOb);
                                        }else if(JOb.getString("type").equalsIgnoreCase("threeSeven")) {
                                            txt_msgEnd.setText(getResources().getString(R.string.perdu1) + " " + JOb.getString("pseudo") + " " + getResources().getString(R.string.perdu37));
                                            Log.d("ATO","ATOIZY18_"+JOb);
                                        }
                                    } else {
                                        txt_msgEnd.setText(getResources().getString(R.string.perdu1) + " " + JOb.getString("pseudo") + " " + getResources().getString(R.string.perdu2));
                                        Log.d("ATO","ATOIZY19");
                                        if (JOb.getBoolean("korat")) {
                                            txt_msgEnd.setText(getResources().getString(R.string.perdu1) + " " + JOb.getString("pseudo") + " " + getResources().getString(R.string.perdu2) + " (Korat) ");
                                            Log.d("ATO","ATOIZY20");
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                           } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Opponent card counts go back to five ready for the next deal.
                        nbCard[0] = 5;
                        nbCard[1] = 5;
                        nbCard[2] = 5;
                        nbCard[3] = 5;
                        nbCard[4] = 5;
                        // Quit from the end panel: tells the server with endgameresponse
                        // {response:false, idplayer:myId}, marks the session as not joined, closes
                        // the socket and returns to the list. The view updates after finish()
                        // still run on this finishing instance.
                        quiterJeu.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                JSONObject obj = null;
                                Session.setIsJoin("No");
                                try {
                                    // The payload is built as text; myId is an int, so the
                                    // concatenation yields valid JSON.
                                    obj = new JSONObject("{\"response\":false,\"idplayer\":" + myId + "}");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                mSocket.emit("endgameresponse", obj);
                                mSocket.disconnect();
                                mSocket.off();
                                mSocket = null;
                                if (intent.getStringExtra("packName") != null) {
                                    startActivity(new Intent(GameActivity.this, TournamentActivity.class));
                                } else {
                                    startActivity(new Intent(GameActivity.this, TableActivity.class));
                                }
                                finish();
                                messageEnd.setVisibility(View.GONE);
                                quiterJeu.setVisibility(View.INVISIBLE);
                                reJouer.setVisibility(View.INVISIBLE);
                            }
                        });
                        // Play again: sends endgameresponse with response true, empties the 25
                        // pile images and the cardthrowed record, re-enables btn_quit and hides
                        // the panel and the master card. ThrowId is not reset here; CardPlayer
                        // sets it to 0 when the next deal arrives.
                        reJouer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                JSONObject obj = null;
                                try {
                                    obj = new JSONObject("{\"response\":true,\"idplayer\":" + myId + "}");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                for (int l = 0; l < 25; l++) {
                                    card_throw[l].setImageResource(0);
                                }
                                cardthrowed = new String[25];
                                Log.d("New_rule","cardJoueur_"+winOtherWise);
                                // This user's own cards are cleared only when the round ended
                                // through a typed result (21 or threeSeven); otherwise they stay
                                // until the next deal redraws them.
                                if(winOtherWise.equalsIgnoreCase("yes")){
                                    for (int j = 0; j < 5; j++) {
                                        my_card[j].setImageResource(0);
                                    }
                                }
                                TextView btn_quit = findViewById(R.id.btn_quit);
                                btn_quit.setEnabled(true);
                                mSocket.emit("endgameresponse", obj);
                                messageEnd.setVisibility(View.GONE);
                                quiterJeu.setVisibility(View.INVISIBLE);
                                reJouer.setVisibility(View.INVISIBLE);
                                card_master.setImageResource(0);
                                master.setText("");

                            }
                        });
                        if(myId != -1){
                            messageEnd.setVisibility(View.VISIBLE);
                            quiterJeu.setVisibility(View.VISIBLE);
                            reJouer.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    };
    /**
     * Draws another player's thrown card and lowers that opponent's card count. Id is the
     * thrower's refPlayer index and cardId the slot in that player's cards array of the last
     * snapshot, so the face is looked up locally in DATAtable. This client's own throws are drawn
     * by the throwCardstatus listeners instead.
     */
    private Emitter.Listener throwCard = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        if (data.getInt("Id") != myId) {
                            JSONArray refPlayer = new JSONObject(DATAtable).getJSONArray("refPlayer");
                            JSONObject Player = refPlayer.getJSONObject(data.getInt("Id"));
                            JSONArray Cards = Player.getJSONArray("cards");
                            if (!Arrays.asList(cardthrowed).contains(Cards.getJSONObject(data.getInt("cardId")).getString("idCard"))) {
                                // The image URL is the card_link string followed by the idCard and
                                // .png; the back_card drawable shows until it loads.
                                picasso.get().load(getResources().getString(R.string.card_link) + Cards.getJSONObject(data.getInt("cardId")).getString("idCard") + ".png")
                                        .placeholder(getApplicationContext().getResources().getDrawable(R.drawable.back_card))
                                        .fit().centerInside().into(card_throw[ThrowId]);
                                // The pile index advances after each draw but stops at the last
                                // slot.
                                if (ThrowId < card_throw.length - 1) {
                                    ThrowId = ThrowId + 1;
                                }
                                // The id is stored at the index reached after the increment; only
                                // membership in cardthrowed is ever read.
                                cardthrowed[ThrowId] = Cards.getJSONObject(data.getInt("cardId")).getString("idCard");
                            }
                            Log.d("Throwcard", "_" + Cards.getJSONObject(data.getInt("cardId")).getString("idCard"));
                            // The loop walks refPlayer as a ring from this user's index (0 for a
                            // spectator) to find which opponent slot the thrower holds, counting
                            // numplay only for other players. Example with myId 2 among four
                            // players and Id 0: index 2 is this user, index 3 becomes opponent 1,
                            // index 0 is opponent 2, so nbCard[1] drops by one and cardJoueur[1]
                            // gets the new cadr1_ image.
                            int numplay = 1;
                            int cptNum;
                            // A throw received while myId is -1 hides the join button and sets
                            // withmyId to 0.
                            if (myId == -1) {
                                cptNum = 0;
                                withmyId = 0;
                                btn_joindre.setVisibility(View.GONE);
                                Log.d("Visitor", "_2");
                            } else {
                                cptNum = myId;
                            }
                            Log.d("Numplayer: ", String.valueOf(refPlayer));
                            for (int i = 0; i < refPlayer.length(); i++) {
                                if (userInfo.getString("user_id").equals(refPlayer.getJSONObject(cptNum).getString("nPlayer"))) {

                                } else {
                                    // numplay < 5 keeps the index within the four cardJoueur
                                    // images and the first four nbCard entries.
                                    if (data.getInt("Id") == cptNum && numplay < 5) {
                                        nbCard[numplay - 1] = nbCard[numplay - 1] - 1;
                                        String mDrawableName = "cadr1_" + nbCard[numplay - 1];
                                        // getIdentifier resolves cadr1_N by name at run time; any
                                        // exception from the load is ignored so the ring walk
                                        // continues.
                                        int resID = getResources().getIdentifier(mDrawableName, "drawable", getPackageName());
                                        Log.d("Numplayer: ", String.valueOf(numplay) + "_" + mDrawableName);
                                        try {
                                            picasso.get().load(resID)
                                                    .fit().centerInside()
                                                    .into(cardJoueur[numplay - 1]);
                                        } catch (Exception e) {
                                        }
                                    }
                                    numplay++;
                                }
                                cptNum++;
                                if (cptNum >= refPlayer.length()) {
                                    cptNum = 0;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    };
    /**
     * Closes the game when the server targets this user: sessionId is compared with user_id from
     * the stored session, read fresh here; idplayer is only logged.
     */
    private Emitter.Listener redirect = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    String player;
                    try {
                        player = data.getString("idplayer");
                        Log.d("moneymoneyredirect", player);
                        JSONObject userObject = new JSONObject(Session.getUserInfo());
                        if (data.getString("sessionId").equals(userObject.getString("user_id"))) {
                          // disconnect and off sit in their own try so a socket that is already
                          // null or closed does not stop the return to the list.
                          try {
                              mSocket.disconnect();
                              mSocket.off();
                          }catch (Exception e){ }

                            mSocket = null;
                            if (intent.getStringExtra("packName") != null) {
                                startActivity(new Intent(GameActivity.this, TournamentActivity.class));
                            } else {
                                startActivity(new Intent(GameActivity.this, TableActivity.class));
                            }
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    /**
     * Hides the end panel when the server names this user's seat; a missing idplayer is caught by
     * the general catch.
     */
    private Emitter.Listener removeDialog = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        Log.d("Remove dialog", data+"=="+String.valueOf(data.getInt("idplayer"))+"=="+String.valueOf(myId));
                        if(data.getInt("idplayer") == myId) {
                            messageEnd.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {e.printStackTrace();}
                }
            });
        }
    };
    /**
     * Re-enables all five of this user's cards for any payload; a failure is only logged.
     */
    private Emitter.Listener unlockCards = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        my_card[0].setEnabled(true);
                        my_card[1].setEnabled(true);
                        my_card[2].setEnabled(true);
                        my_card[3].setEnabled(true);
                        my_card[4].setEnabled(true);
                        Log.d("Afeno","le Btn o_");
                    } catch (Exception e) {
                        Log.d("Afeno","le Btn o_"+e.getMessage().toString());
                    }
                }
            });
        }
    };
    /**
     * Disables this user's five cards when idplayer equals myId.
     */
    private Emitter.Listener lockCards = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        if(data.getInt("idplayer") == myId) {
                            my_card[0].setEnabled(false);
                            my_card[1].setEnabled(false);
                            my_card[2].setEnabled(false);
                            my_card[3].setEnabled(false);
                            my_card[4].setEnabled(false);
                        }
                        Log.d("Afeno","le Btn o_"+data);
                    }
                    catch (JSONException e) {
                        Log.d("Afenoloc","le Btn o_"+e.getMessage().toString());
                    } catch (Exception e){
                        Log.d("Afenoloc","le Btn o_"+e.getMessage().toString());
                    }
                    // btn_joindre is disabled on every lockCards event, whichever seat it names
                    // and even when the payload could not be read.
                    btn_joindre.setEnabled(false);
                }
            });
        }
    };
    /**
     * Appends one incoming chat row: inflates chat_linear, fills the sender's name, the text and a
     * round-cropped avatar, inserts it at position NB and advances NB, then shows the newmsg
     * marker.
     */
    private Emitter.Listener sendMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];

                    LinearLayout Laffichage = findViewById(R.id.Laffichage);
                    ScrollView scchat = findViewById(R.id.scchat);
                    try {
                        View gridQ = getLayoutInflater().inflate(R.layout.chat_linear, null);
                        ImageView image = gridQ.findViewById(R.id.image);
                        TextView msg = gridQ.findViewById(R.id.msg);
                        TextView pseudo = gridQ.findViewById(R.id.pseudo);
                        TextView newmsg = findViewById(R.id.newmsg);
                        newmsg.setVisibility(View.VISIBLE);

                        pseudo.setText(data.getString("pseudo"));
                        msg.setText(data.getString("content"));

                        picasso.get().load(getResources().getString(R.string.img_link) + data.getString("image"))
                                .placeholder(getApplicationContext().getResources().getDrawable(R.drawable.back))
                                .transform(new CircleTransform())
                                .into(image);
                        // NB is reset and recounted by playerconnect when it rebuilds the chat, so
                        // new rows go after the rebuilt ones.
                        Laffichage.addView(gridQ, NB);
                        NB++;
                        // Scrolling is posted to the ScrollView so it runs after the new row is
                        // laid out.
                        scchat.post(new Runnable() {
                            @Override
                            public void run() {
                                scchat.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    };
    /**
     * Shows the current master card and the hands text from the payload; master holds hands as
     * given, while CardPlayer may instead resolve a numeric hands value to a pseudo.
     */
    private Emitter.Listener cardplay = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];

                    try {
                        picasso.get().load(getResources().getString(R.string.card_link)+ data.getString("card") + ".png")
                                .placeholder(getApplicationContext().getResources().getDrawable(R.drawable.back_card))
                                .fit().centerInside().into(card_master);
                        master.setText(data.getString("hands"));
                        Log.d("Master_hand","Hands0_"+data.getString("hands"));
                        // An empty card fades the master image out, any other card fades it in;
                        // the label always gets the blink animation.
                        if(data.getString("card").equals("")){
                            card_master.setAnimation(fade_out);
                        } else {
                            card_master.setAnimation(fade_in);
                        }
                        master.setAnimation(blink);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    /**
     * Shows the notenoughmoney notice for four seconds, a CountDownTimer of 4000 ms whose 1000 ms
     * ticks rewrite the same text, then closes the socket and returns to the list.
     */
    private Emitter.Listener notenoughmoney = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new CountDownTimer(1000 * 4, 1000) {
                        @Override
                        public void onTick(long l) {
                            txt_msg.setText(getResources().getString(R.string.notenoughmoney));
                            message.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onFinish() {
                            message.setVisibility(View.INVISIBLE);
                            mSocket.disconnect();
                            mSocket.off();
                            mSocket = null;
                            if (intent.getStringExtra("packName") != null) {
                                startActivity(new Intent(GameActivity.this, TournamentActivity.class));
                            } else {
                                startActivity(new Intent(GameActivity.this, TableActivity.class));
                            }
                            finish();
                        }
                    }.start();
                }
            });
        }
    };
    /**
     * Server verdict on this user's throw of card slot 0, received as throwCardstatusAnd0 once
     * playerjointable has registered it; events for other seat ids are ignored. The slot number
     * matches the cardId sent by my_card[0]'s click in CardPlayer. status true confirms the throw;
     * false, master and notmaster show the pastour, maitre or memefleur notice for four seconds;
     * isSend changes nothing.
     */
    private Emitter.Listener throwCardstatus0 = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject stat = (JSONObject) args[0];
                    Log.d("JSON_1", "TB_1" + stat);
                    try {
                        if (stat.getInt("Id") == myId) {
                            String tb = stat.getString("status");
                            Log.d("JSON_", "TB_" + tb);
                            if (tb.equals("true")) {
                                // topchrono is emitted before the local redraw, so it is sent even
                                // when DATAtable cannot be parsed.
                                mSocket.emit("topchrono");
                                my_card[0].setVisibility(View.INVISIBLE);
                                // The thrown card is read from refPlayer[myId].cards[0] in the
                                // stored snapshot and drawn on the pile unless cardthrowed already
                                // holds it.
                                try {
                                    JSONArray refPlayer = new JSONObject(DATAtable).getJSONArray("refPlayer");
                                    JSONArray Cards = refPlayer.getJSONObject(myId).getJSONArray("cards");
                                    if (!Arrays.asList(cardthrowed).contains(Cards.getJSONObject(0).getString("idCard"))) {
                                        picasso.get().load(getResources().getString(R.string.card_link) + Cards.getJSONObject(0).getString("idCard") + ".png")
                                                .placeholder(getApplicationContext().getResources().getDrawable(R.drawable.back_card))
                                                .fit().centerInside().into(card_throw[ThrowId]);
                                        // Same pile index handling as throwCard: advance after
                                        // drawing, held at the last slot.
                                        if (ThrowId < card_throw.length - 1) {
                                            ThrowId = ThrowId + 1;
                                        }
                                        cardthrowed[ThrowId] = Cards.getJSONObject(0).getString("idCard");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else if (tb.equals("false")) {
                                // Four seconds of notice with one-second ticks; onFinish hides the
                                // message panel again.
                                new CountDownTimer(1000 * 4, 1000) {
                                    @Override
                                    public void onTick(long l) {
                                        txt_msg.setText(getResources().getString(R.string.pastour));
                                        message.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onFinish() {
                                        message.setVisibility(View.INVISIBLE);
                                    }
                                }.start();
                            } else if (tb.equals("master")) {
                                new CountDownTimer(1000 * 4, 1000) {
                                    @Override
                                    public void onTick(long l) {
                                        txt_msg.setText(getResources().getString(R.string.maitre));
                                        message.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onFinish() {
                                        message.setVisibility(View.INVISIBLE);
                                    }
                                }.start();
                            } else if (tb.equals("notmaster")) {
                                new CountDownTimer(1000 * 4, 1000) {
                                    @Override
                                    public void onTick(long l) {
                                        txt_msg.setText(getResources().getString(R.string.memefleur));
                                        message.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onFinish() {
                                        message.setVisibility(View.INVISIBLE);
                                    }
                                }.start();
                            } else if (tb.equals("isSend")) {

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    /**
     * Same handling as throwCardstatus0 for card slot 1: throwCardstatusAnd1, my_card[1] and cards
     * index 1.
     */
    private Emitter.Listener throwCardstatus1 = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject stat = (JSONObject) args[0];
                    try {
                        if (stat.getInt("Id") == myId) {
                            String tb = stat.getString("status");
                            if (tb.equals("true")) {
                                mSocket.emit("topchrono");
                                // The confirmed card leaves the hand; CardPlayer makes the slot
                                // visible again on the next deal.
                                my_card[1].setVisibility(View.INVISIBLE);
                                try {
                                    JSONArray refPlayer = new JSONObject(DATAtable).getJSONArray("refPlayer");
                                    JSONArray Cards = refPlayer.getJSONObject(myId).getJSONArray("cards");
                                    if (!Arrays.asList(cardthrowed).contains(Cards.getJSONObject(1).getString("idCard"))) {
                                        picasso.get().load(getResources().getString(R.string.card_link) + Cards.getJSONObject(1).getString("idCard") + ".png")
                                                .placeholder(getApplicationContext().getResources().getDrawable(R.drawable.back_card))
                                                .fit().centerInside().into(card_throw[ThrowId]);
                                        if (ThrowId < card_throw.length - 1) {
                                            ThrowId = ThrowId + 1;
                                        }
                                        cardthrowed[ThrowId] = Cards.getJSONObject(1).getString("idCard");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else if (tb.equals("false")) {
                                new CountDownTimer(1000 * 4, 1000) {
                                    @Override
                                    public void onTick(long l) {
                                        txt_msg.setText(getResources().getString(R.string.pastour));
                                        message.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onFinish() {
                                        message.setVisibility(View.INVISIBLE);
                                    }
                                }.start();
                            } else if (tb.equals("master")) {
                                new CountDownTimer(1000 * 4, 1000) {
                                    @Override
                                    public void onTick(long l) {
                                        txt_msg.setText(getResources().getString(R.string.maitre));
                                        message.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onFinish() {
                                        message.setVisibility(View.INVISIBLE);
                                    }
                                }.start();
                            } else if (tb.equals("notmaster")) {
                                new CountDownTimer(1000 * 4, 1000) {
                                    @Override
                                    public void onTick(long l) {
                                        txt_msg.setText(getResources().getString(R.string.memefleur));
                                        message.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onFinish() {
                                        message.setVisibility(View.INVISIBLE);
                                    }
                                }.start();
                            } else if (tb.equals("isSend")) {

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    /**
     * Same handling as throwCardstatus0 for card slot 2: throwCardstatusAnd2, my_card[2] and cards
     * index 2.
     */
    private Emitter.Listener throwCardstatus2 = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject stat = (JSONObject) args[0];
                    try {
                        if (stat.getInt("Id") == myId) {
                            String tb = stat.getString("status");
                            if (tb.equals("true")) {
                                mSocket.emit("topchrono");
                                my_card[2].setVisibility(View.INVISIBLE);
                                try {
                                    JSONArray refPlayer = new JSONObject(DATAtable).getJSONArray("refPlayer");
                                    JSONArray Cards = refPlayer.getJSONObject(myId).getJSONArray("cards");
                                    if (!Arrays.asList(cardthrowed).contains(Cards.getJSONObject(2).getString("idCard"))){
                                        picasso.get().load(getResources().getString(R.string.card_link) + Cards.getJSONObject(2).getString("idCard") + ".png")
                                                .placeholder(getApplicationContext().getResources().getDrawable(R.drawable.back_card))
                                                .fit().centerInside().into(card_throw[ThrowId]);
                                        if (ThrowId < card_throw.length - 1) {
                                            ThrowId = ThrowId + 1;
                                        }
                                        cardthrowed[ThrowId] = Cards.getJSONObject(2).getString("idCard");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else if (tb.equals("false")) {
                                new CountDownTimer(1000 * 4, 1000) {
                                    @Override
                                    public void onTick(long l) {
                                        txt_msg.setText(getResources().getString(R.string.pastour));
                                        message.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onFinish() {
                                        message.setVisibility(View.INVISIBLE);
                                    }
                                }.start();
                            } else if (tb.equals("master")) {
                                new CountDownTimer(1000 * 4, 1000) {
                                    @Override
                                    public void onTick(long l) {
                                        txt_msg.setText(getResources().getString(R.string.maitre));
                                        message.setVisibility(View.VISIBLE);
                                    }
                                    @Override
                                    public void onFinish() {
                                        message.setVisibility(View.INVISIBLE);
                                    }
                                }.start();
                            } else if (tb.equals("notmaster")) {
                                new CountDownTimer(1000 * 4, 1000) {
                                    @Override
                                    public void onTick(long l) {
                                        txt_msg.setText(getResources().getString(R.string.memefleur));
                                        message.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onFinish() {
                                        message.setVisibility(View.INVISIBLE);
                                    }
                                }.start();
                            } else if (tb.equals("isSend")) {

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    /**
     * Same handling as throwCardstatus0 for card slot 3: throwCardstatusAnd3, my_card[3] and cards
     * index 3.
     */
    private Emitter.Listener throwCardstatus3 = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject stat = (JSONObject) args[0];
                    try {
                        if (stat.getInt("Id") == myId) {
                            String tb = stat.getString("status");
                            if (tb.equals("true")) {
                                mSocket.emit("topchrono");
                                my_card[3].setVisibility(View.INVISIBLE);
                                try {
                                    JSONArray refPlayer = new JSONObject(DATAtable).getJSONArray("refPlayer");
                                    JSONArray Cards = refPlayer.getJSONObject(myId).getJSONArray("cards");
                                    if (!Arrays.asList(cardthrowed).contains(Cards.getJSONObject(3).getString("idCard"))){
                                        picasso.get().load(getResources().getString(R.string.card_link) + Cards.getJSONObject(3).getString("idCard") + ".png")
                                                .placeholder(getApplicationContext().getResources().getDrawable(R.drawable.back_card))
                                                .fit().centerInside().into(card_throw[ThrowId]);

                                        if (ThrowId < card_throw.length - 1) {
                                            ThrowId = ThrowId + 1;
                                        }
                                        cardthrowed[ThrowId] = Cards.getJSONObject(3).getString("idCard");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else if (tb.equals("false")) {
                                new CountDownTimer(1000 * 4, 1000) {
                                    @Override
                                    public void onTick(long l) {
                                        txt_msg.setText(getResources().getString(R.string.pastour));
                                        message.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onFinish() {
                                        message.setVisibility(View.INVISIBLE);
                                    }
                                }.start();
                            } else if (tb.equals("master")) {
                                new CountDownTimer(1000 * 4, 1000) {
                                    @Override
                                    public void onTick(long l) {
                                        txt_msg.setText(getResources().getString(R.string.maitre));
                                        message.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onFinish() {
                                        message.setVisibility(View.INVISIBLE);
                                    }
                                }.start();
                            } else if (tb.equals("notmaster")) {
                                new CountDownTimer(1000 * 4, 1000) {
                                    @Override
                                    public void onTick(long l) {
                                        txt_msg.setText(getResources().getString(R.string.memefleur));
                                        message.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onFinish() {
                                        message.setVisibility(View.INVISIBLE);
                                    }
                                }.start();
                            } else if (tb.equals("isSend")) {

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    /**
     * Same handling as throwCardstatus0 for card slot 4: throwCardstatusAnd4, my_card[4] and cards
     * index 4.
     */
    private Emitter.Listener throwCardstatus4 = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject stat = (JSONObject) args[0];
                    try {
                        if (stat.getInt("Id") == myId) {
                            String tb = stat.getString("status");
                            if (tb.equals("true")) {
                                mSocket.emit("topchrono");
                                my_card[4].setVisibility(View.INVISIBLE);
                                try {
                                    JSONArray refPlayer = new JSONObject(DATAtable).getJSONArray("refPlayer");
                                    JSONArray Cards = refPlayer.getJSONObject(myId).getJSONArray("cards");
                                    if (!Arrays.asList(cardthrowed).contains(Cards.getJSONObject(4).getString("idCard"))) {
                                        picasso.get().load(getResources().getString(R.string.card_link) + Cards.getJSONObject(4).getString("idCard") + ".png")
                                                .placeholder(getApplicationContext().getResources().getDrawable(R.drawable.back_card))
                                                .fit().centerInside().into(card_throw[ThrowId]);
                                        if (ThrowId < card_throw.length - 1) {
                                            ThrowId = ThrowId + 1;
                                        }
                                        cardthrowed[ThrowId] = Cards.getJSONObject(4).getString("idCard");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else if (tb.equals("false")) {
                                new CountDownTimer(1000 * 4, 1000) {
                                    @Override
                                    public void onTick(long l) {
                                        txt_msg.setText(getResources().getString(R.string.pastour));
                                        message.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onFinish() {
                                        message.setVisibility(View.INVISIBLE);
                                    }
                                }.start();
                            } else if (tb.equals("master")) {
                                new CountDownTimer(1000 * 4, 1000) {
                                    @Override
                                    public void onTick(long l) {
                                        txt_msg.setText(getResources().getString(R.string.maitre));
                                        message.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onFinish() {
                                        message.setVisibility(View.INVISIBLE);
                                    }
                                }.start();
                            } else if (tb.equals("notmaster")) {
                                new CountDownTimer(1000 * 4, 1000) {
                                    @Override
                                    public void onTick(long l) {
                                        txt_msg.setText(getResources().getString(R.string.memefleur));
                                        message.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onFinish() {
                                        message.setVisibility(View.INVISIBLE);
                                    }
                                }.start();
                            } else if (tb.equals("isSend")) {

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    /**
     * Receives this user's seat index after a join and only then registers the five throw-status
     * listeners and the setmoney listener, whose event name carries the seat, for example
     * setmoney2 for seat 2.
     */
    private Emitter.Listener playerjointable = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // args[0] may arrive as a number or as text; String.valueOf followed by
                    // parseInt accepts both.
                    String id = String.valueOf(args[0]);
                    myId = Integer.parseInt(id);
                    Log.d("MyplaJoinTable", String.valueOf(myId));
                    mSocket.on("throwCardstatusAnd0", throwCardstatus0);
                    mSocket.on("throwCardstatusAnd1", throwCardstatus1);
                    mSocket.on("throwCardstatusAnd2", throwCardstatus2);
                    mSocket.on("throwCardstatusAnd3", throwCardstatus3);
                    mSocket.on("throwCardstatusAnd4", throwCardstatus4);
                    mSocket.on("setmoney" + myId, setmoney);
                }
            });
        }
    };
    /**
     * A new deal: shows the pot, stores the payload as the current snapshot, hides the join
     * button, draws every hand through CardPlayer and emits topchrono.
     */
    private Emitter.Listener cardisset = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        int enj;
                        TextView enjeu = findViewById(R.id.enjeu);
                        Log.d("Mizara: ", String.valueOf(data.getInt("nombreJoueurPaye")));
                        // The pot is nombreJoueurPaye times the table price, taken from the
                        // packPriceTable extra in a tournament and from the session room price
                        // otherwise.
                        if (intent.getStringExtra("packPriceTable") != null) {
                            enj = data.getInt("nombreJoueurPaye") * Integer.parseInt(intent.getStringExtra("packPriceTable"));
                        } else {
                            enj = data.getInt("nombreJoueurPaye") * Integer.parseInt(Session.getRoomP());
                        }
                        // Ninety percent of the pot is shown as a double: 4 payers at 50 give 200,
                        // shown as 180.0 followed by the devise string.
                        double gain = enj * 0.90;
                        enjeu.setText(gain + getResources().getString(R.string.devise));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Stored even when the pot could not be computed, since that JSONException is
                    // caught above.
                    DATAtable = String.valueOf(data);
                    withmyId = 0;
                    btn_joindre.setVisibility(View.GONE);
                    Log.d("Visitor", "_7");
                    // CardPlayer reads myId to orient the ring, so the seat reply or a snapshot
                    // has to have set it for this user's cards to land in my_card.
                    CardPlayer(data);
                    mSocket.emit("topchrono");
                }
            });
        }
    };
    /**
     * Receives this user's balance, saves it in the session and shows it; a payload that is not an
     * int fails the cast and is ignored.
     */
    private Emitter.Listener setmoney = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int data = (int) args[0];
                        Log.d("After_join_", "Mon_" + String.valueOf(data));
                        Session.setMoney(String.valueOf(data));
                        txt_piece.setText(data + " " + getResources().getString(R.string.devise));
                        Log.d("moneymoneySession_5", String.valueOf(data));
                    } catch (Exception e) {

                    }
                    // A TestLogin refresh runs in both cases, and its result overwrites the
                    // session user info, the credit and the label.
                    new TestLogin(GameActivity.this).execute();
                }
            });
        }
    };
    /**
     * Marks whose turn it is: args[0] is a refPlayer index. The ring walk from myId gives
     * contour[0] to this user and contour[1] onward to opponents in order; only the ring at the
     * given index gets circular_image_main, all others circular_image_crop. It parses DATAtable,
     * so it depends on a snapshot having arrived.
     */
    private Emitter.Listener playerFirst = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int id = (int) args[0], numplay = 1, cptNum;
                        JSONArray refPlayer;
                        JSONObject Player;
                        JSONObject JO = new JSONObject(DATAtable);
                        Log.d("IS_CONNEc","3=>"+String.valueOf(isNetworkConnected()));
                        // A NoWifi toast appears when no network is connected, but the marker is
                        // still drawn.
                        if(!isNetworkConnected()) {
                            Toast.makeText(GameActivity.this, "NoWifi", Toast.LENGTH_SHORT).show();
                        }
                        refPlayer = JO.getJSONArray("refPlayer");
                        if (myId == -1) {
                            cptNum = 0;
                        } else {
                            cptNum = myId;
                        }
                        for (int i = 0; i < refPlayer.length(); i++) {
                            // Only the first five players in ring order are considered, matching
                            // the five contour views.
                            if (i < 5) {
                                Player = refPlayer.getJSONObject(cptNum);
                                if (userInfo.getString("user_id").equals(Player.getString("nPlayer"))) {
                                    if (id == cptNum) {
                                        contour[0].setImageResource(R.drawable.circular_image_main);
                                    } else {
                                        contour[0].setImageResource(R.drawable.circular_image_crop);
                                    }
                                } else {
                                    // Opponents at refPlayer index 5 or above get no ring update,
                                    // though numplay still advances past them.
                                    if (cptNum < 5) {
                                        if (id == cptNum) {
                                            try {
                                                contour[numplay].setImageResource(R.drawable.circular_image_main);
                                            } catch (Exception e) {

                                            }

                                        } else {
                                            try {
                                                contour[numplay].setImageResource(R.drawable.circular_image_crop);
                                            } catch (Exception e) {

                                            }
                                        }
                                    }
                                    numplay++;
                                }
                            }
                            cptNum++;
                            if (cptNum >= refPlayer.length()) {
                                cptNum = 0;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    catch(Exception e){
                        Log.d("PlayerFirst","playerFirst_"+e.getMessage().toString());
                    }


                }
            });
        }
    };
    /**
     * Handles each countdown tick. Payloads with attent drive the end-panel countdown, those with
     * id the turn timer of that player, and the rest the table start countdown. chrono shows
     * minutes'seconds, so minutes 1 and seconds 5 give 1'5.
     */
    private Emitter.Listener chronoDown = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        chrono.setText(data.getString("minutes") + "'" + data.getString("seconds"));
                        if (data.has("attent")) {
                            // The quit button shows the remaining seconds in brackets after the
                            // Quiter string.
                            quiterJeu.setText(getResources().getString(R.string.Quiter) + " (" + data.getInt("seconds") + ")");
                            if (data.getInt("seconds") == 0) {
                                // At zero, the user is sent back to the list only if the quit
                                // button is still visible; after reJouer has hidden it nothing
                                // happens.
                                if(quiterJeu.getVisibility()==View.VISIBLE){
                                    if (mSocket != null) {
                                        mSocket.disconnect();
                                        mSocket.off();
                                        mSocket = null;
                                    }
                                    if (intent.getStringExtra("packName") != null) {
                                        startActivity(new Intent(GameActivity.this, TournamentActivity.class));
                                    } else {
                                        startActivity(new Intent(GameActivity.this, TableActivity.class));
                                    }
                                    finish();
                                }
                            }
                        } else if (data.has("id")) {
                            // The ejection warning appears only for this user's own turn in its
                            // last seconds (minutes 0, seconds 0 to 5), with the seconds appended
                            // to the eject_joueur string.
                            if (data.getInt("minutes") == 0 && data.getInt("seconds") < 6 && data.getInt("id") == myId) {
                                txt_msg.setText(getResources().getString(R.string.eject_joueur) + " " + data.getString("seconds") + "s");
                                message.setVisibility(View.VISIBLE);
                                // At one second or less a one-second timer closes the socket and
                                // leaves. Ticks at 1 and at 0 both pass this test, so two timers
                                // can start; the try absorbs the second teardown once mSocket is
                                // null.
                                if (Integer.parseInt(data.getString("seconds")) <= 1) {
                                    new CountDownTimer(1000,1000) {
                                        @Override
                                        public void onTick(long l) {
                                        }

                                        @Override
                                        public void onFinish() {
                                        try {
                                            mSocket.disconnect();
                                            mSocket.off();
                                            mSocket = null;
                                            if (intent.getStringExtra("packName") != null) {
                                                startActivity(new Intent(GameActivity.this, TournamentActivity.class));
                                            } else {
                                                startActivity(new Intent(GameActivity.this, TableActivity.class));
                                            }
                                            finish();
                                        }catch(Exception e){

                                        }
                                        }
                                    }.start();
                                }
                            }else{
                                // Any other turn-timer tick, including another player's, hides the
                                // warning.
                                txt_msg.setText("");
                                message.setVisibility(View.INVISIBLE);
                            }
                            }else if (data.getInt("minutes") == 0 && data.getInt("seconds") <= 1) {
                                // Start countdown about to end: the end panel and the join button
                                // are hidden and withmyId is cleared.
                                chrono.setText("");
                                messageEnd.setVisibility(View.GONE);
                                withmyId = 0;
                                btn_joindre.setVisibility(View.INVISIBLE);
                                Log.d("Visitor", "_4");
                            }
                        // Everything except attent shows minutes'seconds in chrono; it is cleared
                        // at 0'0 and whenever minutes carries a minus sign.
                        if (!data.has("attent")) {
                            chrono.setText(data.getString("minutes") + "'" + data.getString("seconds"));
                        }
                        if (data.getInt("minutes") == 0 && data.getInt("seconds") == 0) {
                            chrono.setText("");
                        }
                        if (data.getString("minutes").contains("-")) {
                            chrono.setText("");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    /**
     * Rebuilds the whole table from a snapshot: stores it in DATAtable, rebuilds the chat, sets
     * the join button from seat count and countDown, shows the pot, writes the stats text, places
     * this user and the opponents around the ring and, once cards are dealt, redraws the hands
     * through CardPlayer.
     */
    private Emitter.Listener playerconnect = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int cptNum;
                    JSONObject Player, data = (JSONObject) args[0];
                    JSONArray refPlayer, instanceChat;
                    int numplay = 1;
                    Log.d("chageId", String.valueOf(data));
                    DATAtable = String.valueOf(data);
                    LinearLayout Laffichage = findViewById(R.id.Laffichage);
                    // Reads the first player only: its nPlayer becomes nbPlayerOut and its card
                    // count is only logged. A snapshot whose refPlayer is empty throws here and is
                    // caught.
                    if(DATAtable.contains("refPlayer")){
                        try {
                            String refP = new JSONObject(DATAtable).getString("refPlayer");
                            JSONArray jrefP = new JSONArray(refP);
                            int size = jrefP.length();
                            Log.d("RefPlayer0",String.valueOf(size) +"_ETO_"+String.valueOf(myId));
                            JSONObject test = jrefP.getJSONObject(0);
                            String Strtest = String.valueOf(test);
                            String card = test.getString("cards");
                            JSONArray jcard = new JSONArray(card);
                            int sizeCd = jcard.length();
                            String nbPlayer = test.getString("nPlayer");
                            nbPlayerOut = Integer.valueOf(nbPlayer);
                            if(sizeCd > 0) {
                                Log.d("RefPlayer1", "ATO" + Strtest + "__" + String.valueOf(sizeCd));
                            }else{
                                Log.d("RefPlayer2", "ATO" + Strtest + "__" + String.valueOf(sizeCd));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    chrono.setText("");
                    try {
                        // Calling off before on for the same listener leaves a single registration
                        // of gameover and playerFirst however many snapshots arrive.
                        mSocket.off("gameover", gameover).on("gameover", gameover);
                        mSocket.off("playerFirst", playerFirst).on("playerFirst", playerFirst);
                    }catch(Exception e){}
                    try {
                        // The chat panel is rebuilt from instanceChat on each snapshot; NB
                        // restarts at 0 and counts the rows added so sendMessage appends after
                        // them.
                        instanceChat = data.getJSONArray("instanceChat");
                        Laffichage.removeAllViews();
                        NB = 0;
                        for (int i = 0; i < instanceChat.length(); i++) {
                            View grid = getLayoutInflater().inflate(R.layout.chat_linear, null);
                            ImageView image = grid.findViewById(R.id.image);
                            TextView msg = grid.findViewById(R.id.msg);
                            TextView pseudo = grid.findViewById(R.id.pseudo);

                            pseudo.setText(instanceChat.getJSONObject(i).getString("pseudo"));
                            msg.setText(instanceChat.getJSONObject(i).getString("content"));

                            picasso.get().load(getResources().getString(R.string.img_link) + instanceChat.getJSONObject(i).getString("image"))
                                    .placeholder(getApplicationContext().getResources().getDrawable(R.drawable.back))
                                    .transform(new CircleTransform())
                                    .into(image);
                            Laffichage.addView(grid, i);
                            NB++;
                        }

                        // A full table, nbPlace equal to nbPlayer compared as text, hides the join
                        // button.
                        if(data.getString("nbPlace").equals(data.getString("nbPlayer"))){
                            withmyId = 0;
                            btn_joindre.setVisibility(View.INVISIBLE);
                            Log.d("Visitor", "_5");
                        }
                        // All opponent frames are hidden here and the loop below shows only the
                        // seats that are occupied.
                        Fjoueur[0].setVisibility(View.INVISIBLE);
                        Fjoueur[1].setVisibility(View.INVISIBLE);
                        Fjoueur[2].setVisibility(View.INVISIBLE);
                        Fjoueur[3].setVisibility(View.INVISIBLE);

                            Log.d("countdowncountdown", data.getString("countDown"));
                            // A countDown of 0 or more clears the 25 pile images, while -1 or less
                            // only blanks chrono.
                            if (Long.parseLong(data.getString("countDown")) > -1) {
                                for (int l = 0; l < 25; l++) {
                                    card_throw[l].setImageResource(0);
                                }
                                Log.d("countdowncountdownSetIm", data.getString("countDown"));
                            } else {
                                chrono.setText("");
                            }

                        // countDown -1 hides the join button, and exactly 0 below shows it again
                        // with withmyId 1.
                        if (data.getString("countDown").equalsIgnoreCase("-1")) {
                            withmyId = 0;
                            btn_joindre.setVisibility(View.INVISIBLE);
                            Log.d("countdowncountdown", "ato_" + String.valueOf(myId));
                        }
                        refPlayer = data.getJSONArray("refPlayer");
                        int enj;
                        TextView enjeu = findViewById(R.id.enjeu);
                        if(data.getString("countDown").equalsIgnoreCase("0"))
                        {
                            withmyId = 1;
                            btn_joindre.setVisibility(View.VISIBLE);
                        }

                        // Same pot calculation as cardisset: payers times table price, shown at
                        // ninety percent.
                        if (intent.getStringExtra("packPriceTable") != null) {
                            enj = data.getInt("nombreJoueurPaye") * Integer.parseInt(intent.getStringExtra("packPriceTable"));
                        } else {
                            enj = data.getInt("nombreJoueurPaye") * Integer.parseInt(Session.getRoomP());
                        }
                        double gain = enj * 0.90;
                        enjeu.setText(gain + getResources().getString(R.string.devise));
                        Log.d("Mizara2: ", String.valueOf(data.getInt("nombreJoueurPaye")));
                        String stat = "";
                        // The ring starts at this user's seat, or at 0 while watching.
                        if (myId == -1) {
                            cptNum = 0;
                        } else {
                            cptNum = myId;
                        }
                       // A myId left over from a larger table restarts the walk at index 0.
                       if(cptNum >= refPlayer.length()){
                            cptNum = 0;
                       }

                        // The quit button is hidden until the loop finds this user alone at the
                        // table.
                        TextView btn_quit = findViewById(R.id.btn_quit);
                        btn_quit.setVisibility(View.GONE);
                        IwinByDual = "yes";
                        for (int i = 0; i < refPlayer.length(); i++) {
                            if (i < 5) {
                                Player = refPlayer.getJSONObject(cptNum);
                                // One stats line per player: the pseudo, a colon, the victoire
                                // count and vict., each on its own line.
                                stat = stat + Player.getString("pseudo") + "      : " + Player.getString("victoire") + " vict. " + "\n";
                                if(Player.getString("pseudo").equalsIgnoreCase(userInfo.getString("user_pseudo"))){
                                    mynbVic = Player.getString("victoire");
                                }
                                // Seat detection compares user_id and nPlayer as ints; the index
                                // found here becomes myId, so a snapshot corrects the seat even
                                // without a playerjointable reply. The money shown and saved in
                                // the session comes from this entry.
                                if (userInfo.getInt("user_id") == Player.getInt("nPlayer")) {
                                    myId = cptNum;
                                        txt_piece.setText(Player.getString("money") + " " + getResources().getString(R.string.devise));
                                        Session.setMoney(Player.getString("money"));
                                        Log.d("moneymoneySession_2", Player.getString("money"));
                                    // Alone at the table: the quit button is shown. With the end
                                    // panel open it is disabled and, when this client got gameover
                                    // as a seated player, the game is left automatically with
                                    // endgameresponse false and a toast; otherwise tapping quit
                                    // emits thisplayerquit and returns to the list.
                                    if (refPlayer.length() == 1) {
                                        btn_quit.setVisibility(View.VISIBLE);
                                        Log.d("moneymoneySession_22", Player.getString("money"));
                                        if (IwinByDual != null && !IwinByDual.isEmpty()) {
                                            Log.d("IwinByDual", "++" + IwinByDual);
                                        } else {
                                            Log.d("IwinByDual", "+Vide+");
                                        }

                                        if (messageEnd.getVisibility() == View.VISIBLE) {
                                        btn_quit.setEnabled(false);
                                        IwinByDual = "yes";
                                        if(winByDual) {
                                            JSONObject obj = null;
                                            Session.setIsJoin("No");
                                            try {
                                                obj = new JSONObject("{\"response\":false,\"idplayer\":" + myId + "}");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            if (mSocket != null){
                                                mSocket.emit("endgameresponse", obj);
                                                mSocket.disconnect();
                                                mSocket.off();
                                                mSocket = null;
                                            }
                                            if (intent.getStringExtra("packName") != null) {
                                                startActivity(new Intent(GameActivity.this, TournamentActivity.class));
                                            } else {
                                                startActivity(new Intent(GameActivity.this, TableActivity.class));
                                            }
                                            finish();
                                            Toast.makeText(GameActivity.this, getResources().getString(R.string.gagne) + " " + getResources().getString(R.string.giveup), Toast.LENGTH_LONG).show();
                                        }
                                    }else {
                                        btn_quit.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                mSocket.emit("thisplayerquit");
                                                mSocket.disconnect();
                                                if (intent.getStringExtra("packName") != null) {
                                                    startActivity(new Intent(GameActivity.this, TournamentActivity.class));
                                                } else {
                                                    startActivity(new Intent(GameActivity.this, TableActivity.class));
                                                }
                                                finish();

                                            }
                                        });
                                    }
                                    } else {
                                        btn_quit.setVisibility(View.GONE);
                                    }
                                    // The first snapshot that already lists this user sends one
                                    // playerjointable request; a reply reaches the playerjointable
                                    // listener, which sets myId and registers the per-seat
                                    // listeners. deja_Join blocks repeats until TestServer resets
                                    // it on a new socket.
                                    if (deja_Join==0) {
                                        JSONObject obj = null;
                                        Log.d("Deja_log","yes");
                                        try {
                                            // Join payload with table, room, user id, avatar,
                                            // pseudo, pack id, step and the per-step qualifier
                                            // limits; the join button in TestServer builds the
                                            // same text.
                                            obj = new JSONObject("{\"idtable\":" + Session.getTable() + ",\"room\":" + Session.getRoom() + ",\"is_join\":true,\"user_id\":" + userInfo.getString("user_id") + ",\"user_image\":\"" + userInfo.getString("user_avatar") + "\",\"user_money\":1000,\"pseudo\":\"" + userInfo.getString("user_pseudo") + "\",\"packid\":\"" + packid + "\",\"step\":\"" + step + "\",\"nbConfirmStep1\":\"" +  nbConfirmStep1Var+ "\",\"nbConfirmStep2\":2,\"nbConfirmStepFinal\":1\"}");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        mSocket.emit("playerjointable", obj);
                                        Log.d("After_join_Deja", String.valueOf(setmoney));
                                        deja_Join++;
                                    }
                                    // A seated user never sees the join button, so it is hidden on
                                    // every snapshot that lists them.
                                    withmyId = 0;
                                    btn_joindre.setVisibility(View.INVISIBLE);
                                    Log.d("Visitor", "_8");
                                    joueur_self.setVisibility(View.VISIBLE);
                                    pseudo[0].setText(userInfo.getString("user_pseudo"));

                                    picasso.get().load(getResources().getString(R.string.img_link) + userInfo.getString("user_avatar"))
                                            .placeholder(getApplicationContext().getResources().getDrawable(R.drawable.back))
                                            .transform(new CircleTransform())
                                            .into(image_player[0]);
                                } else {
                                    // Opponents at refPlayer index below 5 fill the next free
                                    // frame, name label and avatar; errors from views or missing
                                    // fields are ignored so the remaining seats still fill.
                                    if (cptNum < 5) {
                                        try {
                                            Fjoueur[numplay - 1].setVisibility(View.VISIBLE);
                                            pseudo[numplay].setText(Player.getString("pseudo"));
                                            picasso.get().load(getResources().getString(R.string.img_link) + Player.getString("image"))
                                                    .placeholder(getApplicationContext().getResources().getDrawable(R.drawable.back))
                                                    .transform(new CircleTransform())
                                                    .into(image_player[numplay]);
                                        }catch(Exception e){}

                                    }
                                    numplay++;
                                }
                                cptNum++;
                                if (cptNum >= refPlayer.length()) {
                                    cptNum = 0;
                                }
                            }
                        }
                        // Five players counts as full: a client not among them leaves with the
                        // player_max toast.
                        if(refPlayer.length() == 5){
                            if(myId == -1){
                                if (intent.getStringExtra("packName") != null) {
                                    startActivity(new Intent(GameActivity.this, TournamentActivity.class));
                                } else {
                                    startActivity(new Intent(GameActivity.this, TableActivity.class));
                                }
                                finish();
                            Toast.makeText(GameActivity.this, getResources().getString(R.string.player_max), Toast.LENGTH_SHORT).show();
                            }
                        }
                        Stat.setText(stat);
                        // Hands are redrawn only when the first player already holds cards, which
                        // happens after a deal.
                        if(refPlayer.length() > 0 && refPlayer.getJSONObject(0).getJSONArray("cards").length() > 0) {
                            CardPlayer(data);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    /**
     * Number of chat rows currently in Laffichage, used as the insertion index by sendMessage.
     */
    int NB = 0;

    /**
     * Sets up a fullscreen, landscape, always-on screen, loads animations and session data, reads
     * the tournament extras and binds views, then starts the connectivity check and the inactivity
     * timer. The socket is opened later, by onResume through TestServer.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Class_connexion cd = new Class_connexion(getApplicationContext());
        cd.testConnexion(this);

        blink = AnimationUtils.loadAnimation(this, R.anim.blink);
        fade_in = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fade_out = AnimationUtils.loadAnimation(this, R.anim.fade_out);

        Session = new Class_session(this);
        try {
            userInfo = new JSONObject(Session.getUserInfo());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView en_tete = findViewById(R.id.en_tete);

        intent = getIntent();
        en_tete.setText(intent.getStringExtra("table") + " > Game");
        intent_table = intent.getStringExtra("table");

        // Restarts the game screen after a period without user interaction
         myHandler = new Handler();
         // After three minutes without interaction the game restarts itself; the new instance
         // reconnects because the resume flag is set to false first.
         myRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("Userinactive", "Userinactive2");
                ActivityManager am = (ActivityManager) GameActivity.this.getSystemService(Context.ACTIVITY_SERVICE);
                // getRunningTasks(1) returns the task on top; the restart happens only while this
                // activity is in front, so a game left in the background is not reopened.
                ActivityManager.RunningTaskInfo ar = am.getRunningTasks(1).get(0);
                Log.d("Activity_current", ar.topActivity.getClassName());
                if (ar.topActivity.getClassName().equalsIgnoreCase("com.synoren.garame.GameActivity")) {
                    is_Spect = false;
                    Session.setResume("false");
                    if (mSocket != null) {
                        mSocket.disconnect();
                        mSocket.off();
                        mSocket = null;
                    }
                    // Removed before restarting so this instance does not fire again before it is
                    // destroyed.
                    myHandler.removeCallbacks(myRunnable);
                    finish();
                    startActivity(getIntent());
                }
            }
        };
        name_Tour = findViewById(R.id.name_Tour);
        qual_Tour = findViewById(R.id.qual_Tour);
        manche_Tour = findViewById(R.id.manche_Tour);
        // A packName extra marks tournament mode; the packId, packStep, packSub and packPriceTable
        // extras are then read from the same intent.
        if(intent.getStringExtra("packName") != null){
            stepGlobal = intent.getStringExtra("packStep");
        }else{
            stepGlobal = "";
        }
        if(intent.getStringExtra("packName") != null) {
            name_Tour.setVisibility(View.VISIBLE);
            packnameVic = intent.getStringExtra("packName");
            packid = intent.getStringExtra("packId");
            step = intent.getStringExtra("packStep");
            packSub = intent.getStringExtra("packSub");
            // packSub is parsed as an int, and integer division by 5 gives the step 1 limit: 12
            // gives 2, 25 gives 5.
            int paCkSubMax = Integer.parseInt(packSub);
            nbConfirmStep1Var = paCkSubMax/5;
            Log.d("Max_SUb","Sub_"+ String.valueOf(nbConfirmStep1Var));
            try {
                // Fetches this user's notifications to find the final winner and runner-up shown
                // in qual_Tour.
                new GetNotifResult(this).execute(userInfo.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            name_Tour.setText(intent.getStringExtra("packName") + " > Manche(" + intent.getStringExtra("packStep")+ ")");
            en_tete.setText("Table " + intent.getStringExtra("packName") + " > Game");
        }
        // InitialiseView reads the session money, so Session has to be created above first.
        InitialiseView();
        timer = new Timer();
        // CheckConnection runs on the Timer's background thread, first at once and then every 5000
        // ms.
        timer.schedule(new GameActivity.CheckConnection(this),0, 5000);
        // 180000 ms is three minutes; onUserInteraction pushes it back on every touch or key.
        myHandler.postDelayed(myRunnable, 180000);
    }
    @Override
    public void onUserInteraction(){
        super.onUserInteraction();
        // Removing before posting keeps a single pending inactivity runnable.
        myHandler.removeCallbacks(myRunnable);
        Log.d("Activity_current","onUserInteraction");
        myHandler.postDelayed(myRunnable, 180000);
    }
    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot be scheduled again and the only Timer is created in onCreate,
        // so the connectivity checks stop for this instance from here on.
        timer.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps the inactivity runnable from firing after the activity is gone.
        myHandler.removeCallbacks(myRunnable);
    }

    /**
     * Draws all hands, the thrown pile and the master card from a snapshot or deal payload. The
     * ring walk from myId (0 while watching) sends this user's entry to the five my_card slots and
     * each other entry to the next cardJoueur image, for at most five players.
     */
    private void CardPlayer(JSONObject data) {
        try {
            int numplay = 1, cptNum;
            JSONArray refPlayer = data.getJSONArray("refPlayer");
            chrono.setText("");
            withmyId = 0;
            btn_joindre.setVisibility(View.INVISIBLE);
            Log.d("Visitor", "_3");
            if (myId == -1) {
                cptNum = 0;
            } else {
                cptNum = myId;
            }
            for (int i = 0; i < refPlayer.length(); i++) {
                if (i < 5) {
                    JSONObject Player = refPlayer.getJSONObject(cptNum);
                    JSONArray cards = Player.getJSONArray("cards");
                    // The ring index only advances for players whose cards array is not empty.
                    if (cards.length() != 0) {
                        if (userInfo.getString("user_id").equals(Player.getString("nPlayer"))) {
                            // Exactly five entries are read; an entry with an empty idCard hides
                            // that slot, and a cards array shorter than five throws and ends the
                            // whole redraw through the catch below.
                            for (int j = 0; j < 5; j++) {
                                JSONObject idcard = cards.getJSONObject(j);
                                if (!idcard.getString("idCard").equals("")) {
                                    my_card[j].setVisibility(View.VISIBLE);
                                    picasso.get().load(getResources().getString(R.string.card_link) + idcard.getString("idCard") + ".png")
                                            .placeholder(getApplicationContext().getResources().getDrawable(R.drawable.back_card))
                                            .fit().centerInside().priority(Picasso.Priority.HIGH)
                                            .into(my_card[j]);
                                    // The loop index is copied into a final local so the click
                                    // listener can capture it.
                                    final int finalJ = j;
                                    // Each card click emits throwCard with the current myId and
                                    // this slot index; the server's answer comes back on
                                    // throwCardstatusAnd followed by that slot.
                                    my_card[j].setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            JSONObject obj = null;
                                            try {
                                                obj = new JSONObject("{\"myId\":" + myId + ",\"cardId\":" + finalJ + "}");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            try{
                                                mSocket.emit("throwCard", obj);
                                            }catch(Exception e){

                                            }
                                        }
                                    });
                                } else {
                                    my_card[j].setVisibility(View.INVISIBLE);
                                }
                            }
                        } else {
                            if (numplay < 5) {
                                cardJoueur[numplay - 1].setVisibility(View.VISIBLE);
                                int nbCard2 = 0;
                                // The opponent's count is the number of non-empty idCard values
                                // among five entries: cards a, empty, b, c, empty give 3, so
                                // cadr1_3 is shown and nbCard for that slot becomes 3.
                                for (int k = 4; k >= 0; k--) {
                                    if (!cards.getJSONObject(k).getString("idCard").equals("")) {
                                        nbCard2++;
                                    }
                                }
                                nbCard[numplay - 1] = nbCard2;
                                String mDrawableName = "cadr1_" + nbCard2;
                                int resID = getResources().getIdentifier(mDrawableName, "drawable", getPackageName());
                                picasso.get().load(resID)
                                        .fit().centerInside()
                                        .into(cardJoueur[numplay - 1]);
                            }
                            numplay++;
                        }
                        cptNum++;
                        if (cptNum >= refPlayer.length()) {
                            cptNum = 0;
                        }
                    }
                }
            }
            // The pile is rebuilt from scratch: all 25 images cleared, ThrowId back to 0,
            // cardthrowed emptied, then each lastThrow id drawn once in order.
            JSONArray lastThrow = data.getJSONArray("lastThrow");
            ThrowId = 0;
            for (int l = 0; l < 25; l++) {
                card_throw[l].setImageResource(0);
            }
            cardthrowed = new String[25];
            for (int j = 0; j < lastThrow.length(); j++) {
                if (!Arrays.asList(cardthrowed).contains(lastThrow.getString(j))) {
                    picasso.get().load(getResources().getString(R.string.card_link) + lastThrow.getString(j) + ".png")
                            .placeholder(getApplicationContext().getResources().getDrawable(R.drawable.back_card))
                            .fit().centerInside()
                            .into(card_throw[ThrowId]);
                    if (ThrowId < card_throw.length - 1) {
                        ThrowId = ThrowId + 1;
                    }
                    cardthrowed[ThrowId] = lastThrow.getString(j);
                }
            }
            // The master card is drawn only when cartMaster is non-empty.
            if (!data.getString("cartMaster").equals("")) {
                picasso.get().load(getResources().getString(R.string.card_link) + data.getString("cartMaster") + ".png")
                        .placeholder(getApplicationContext().getResources().getDrawable(R.drawable.back_card))
                        .fit().centerInside()
                        .into(card_master);
                // A numeric hands value is a refPlayer index whose pseudo is shown; any other
                // value is shown as it is.
                if (isInteger(data.getString("hands"))) {
                    JSONObject Player = refPlayer.getJSONObject(data.getInt("hands"));
                    master.setText(Player.getString("pseudo"));
                    Log.d("Master_hand", "Hands1_" + Player.getString("pseudo"));
                } else {
                    master.setText(data.getString("hands"));
                    Log.d("Master_hand", "Hands2_"+data.getString("hands"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when s parses as an int: "3" gives true, while "3.5", "abc" and null give
     * false.
     */
    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return false;
        } catch (NullPointerException e) {
            return false;
        }
        return true;
    }

    /**
     * Resets per-game state and binds every view array. It has to run after setContentView and
     * after Session is created, since it reads the session money.
     */
    private void InitialiseView() {
        cardthrowed = new String [25];
                // Picasso downloads through an OkHttp client restricted to HTTP/1.1.
                OkHttpClient client = new OkHttpClient.Builder()
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .build();
        picasso = new Picasso.Builder(getApplicationContext()).downloader(new OkHttp3Downloader(client)).build();
        // -1 marks a client that is only watching until the server assigns a seat.
        myId = -1;
        nbCard = new int[5];
        nbCard[0] = 5;
        nbCard[1] = 5;
        nbCard[2] = 5;
        nbCard[3] = 5;
        nbCard[4] = 5;

        Fjoueur = new FrameLayout[5];
        Fjoueur[0] = findViewById(R.id.joueur_1);
        Fjoueur[0].setVisibility(View.INVISIBLE);
        Fjoueur[1] = findViewById(R.id.joueur_2);
        Fjoueur[1].setVisibility(View.INVISIBLE);
        Fjoueur[2] = findViewById(R.id.joueur_3);
        Fjoueur[2].setVisibility(View.INVISIBLE);
        Fjoueur[3] = findViewById(R.id.joueur_4);
        Fjoueur[3].setVisibility(View.INVISIBLE);

        image_player = new ImageView[5];
        image_player[0] = findViewById(R.id.image_player0);
        image_player[1] = findViewById(R.id.image_player1);
        image_player[2] = findViewById(R.id.image_player2);
        image_player[3] = findViewById(R.id.image_player3);
        image_player[4] = findViewById(R.id.image_player4);

        contour = new ImageView[5];
        contour[0] = findViewById(R.id.contour0);
        contour[1] = findViewById(R.id.contour1);
        contour[2] = findViewById(R.id.contour2);
        contour[3] = findViewById(R.id.contour3);
        contour[4] = findViewById(R.id.contour4);

        pseudo = new TextView[5];
        pseudo[0] = findViewById(R.id.pseudo0);
        pseudo[1] = findViewById(R.id.pseudo1);
        pseudo[2] = findViewById(R.id.pseudo2);
        pseudo[3] = findViewById(R.id.pseudo3);
        pseudo[4] = findViewById(R.id.pseudo4);

        cardJoueur = new ImageView[4];
        cardJoueur[0] = findViewById(R.id.card1);
        cardJoueur[1] = findViewById(R.id.card2);
        cardJoueur[2] = findViewById(R.id.card3);
        cardJoueur[3] = findViewById(R.id.card4);
        cardJoueur[0].setVisibility(View.INVISIBLE);
        cardJoueur[1].setVisibility(View.INVISIBLE);
        cardJoueur[2].setVisibility(View.INVISIBLE);
        cardJoueur[3].setVisibility(View.INVISIBLE);

        card_master = findViewById(R.id.card_master);
        master = findViewById(R.id.master);

        my_card = new ImageView[5];
        my_card[0] = findViewById(R.id.my_card1);
        my_card[1] = findViewById(R.id.my_card2);
        my_card[2] = findViewById(R.id.my_card3);
        my_card[3] = findViewById(R.id.my_card4);
        my_card[4] = findViewById(R.id.my_card5);

        card_throw = new ImageView[25];
        card_throw[0] = findViewById(R.id.card_throw0);
        card_throw[1] = findViewById(R.id.card_throw1);
        card_throw[2] = findViewById(R.id.card_throw2);
        card_throw[3] = findViewById(R.id.card_throw3);
        card_throw[4] = findViewById(R.id.card_throw4);
        card_throw[5] = findViewById(R.id.card_throw5);
        card_throw[6] = findViewById(R.id.card_throw6);
        card_throw[7] = findViewById(R.id.card_throw7);
        card_throw[8] = findViewById(R.id.card_throw8);
        card_throw[9] = findViewById(R.id.card_throw9);
        card_throw[10] = findViewById(R.id.card_throw10);
        card_throw[11] = findViewById(R.id.card_throw11);
        card_throw[12] = findViewById(R.id.card_throw12);
        card_throw[13] = findViewById(R.id.card_throw13);
        card_throw[14] = findViewById(R.id.card_throw14);
        card_throw[15] = findViewById(R.id.card_throw15);
        card_throw[16] = findViewById(R.id.card_throw16);
        card_throw[17] = findViewById(R.id.card_throw17);
        card_throw[18] = findViewById(R.id.card_throw18);
        card_throw[19] = findViewById(R.id.card_throw19);
        card_throw[20] = findViewById(R.id.card_throw20);
        card_throw[21] = findViewById(R.id.card_throw21);
        card_throw[22] = findViewById(R.id.card_throw22);
        card_throw[23] = findViewById(R.id.card_throw23);
        card_throw[24] = findViewById(R.id.card_throw24);
         btn_joindre = findViewById(R.id.btn_joindre);
        // Keeps the join button hidden for the first three seconds, then shows it only if the user
        // is still unseated and no listener has set withmyId to 0 in the meantime.
        new CountDownTimer(3000,1000) {
            @Override
            public void onTick(long l) {
                btn_joindre.setVisibility(View.INVISIBLE);
                Log.d("Visitor", "_19");
            }
            @Override
            public void onFinish() {
                if(myId == -1){
                    if(withmyId == 1) {
                        btn_joindre.setVisibility(View.VISIBLE);
                    }
                }
                Log.d("withmyId", "withmyId_init" + String.valueOf(withmyId));
                Log.d("Visitor", "_9");
            }
        }.start();

        chrono = findViewById(R.id.chrono);
        chrono.setText("");
        Stat = findViewById(R.id.Stat);

        txt_piece = findViewById(R.id.txt_piece);
        // The balance shown at start comes from the session; setmoney, playerconnect and the login
        // refresh update it later.
        txt_piece.setText(Session.getMoney() + " " + getResources().getString(R.string.devise));
        Log.d("moneymoneySession", Session.getMoney());
        message = findViewById(R.id.message);
        message.setVisibility(View.INVISIBLE);
        messageEnd = findViewById(R.id.messageEnd);
        messageEnd.setVisibility(View.GONE);
        txt_msg = findViewById(R.id.txt_msg);
        txt_msgEnd = findViewById(R.id.txt_msgEnd);
        quiterJeu = findViewById(R.id.quiterJeu);
        reJouer = findViewById(R.id.reJouer);
        quiterJeu.setVisibility(View.INVISIBLE);
        reJouer.setVisibility(View.INVISIBLE);

        joueur_self = findViewById(R.id.joueur_self);
        joueur_self.setVisibility(View.INVISIBLE);

    }

    /**
     * Back always leaves the game: the socket is closed if one is open and the list screen opens
     * with a slide animation; IwinByDual is only logged.
     */
    @Override
    public void onBackPressed() {
        if(IwinByDual != null && IwinByDual.equalsIgnoreCase("yes")) {
            Log.d("OnBackpressed","yes_"+IwinByDual);
        }else{
            Log.d("OnBackpressed","No_");
        }

        if(mSocket != null) {
            mSocket.disconnect();
            mSocket.off();
            mSocket = null;
        }
                if (intent.getStringExtra("packName") != null) {
                    startActivity(new Intent(GameActivity.this, TournamentActivity.class));
                } else {
                    startActivity(new Intent(GameActivity.this, TableActivity.class));
                }
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                finish();
    }

    /**
     * Wires the chat panel: the send button, the button that opens the panel and the close button.
     * TestServer calls it once per new socket, after mSocket exists.
     */
    public void setChat() {
        View Lchat = findViewById(R.id.Lchat);
        ScrollView scchat = findViewById(R.id.scchat);
        ImageView exitChat = findViewById(R.id.exitChat);
        ImageView send_chat = findViewById(R.id.send_chat);
        RelativeLayout showChat = findViewById(R.id.showChat);
        EditText edt_chat = findViewById(R.id.edt_chat);

        showChat.setVisibility(View.VISIBLE);
        TextView newmsg = findViewById(R.id.newmsg);
        send_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject Aobj = null;
                try {
                    // The typed text goes through JSONObject.quote, which escapes quotes and
                    // backslashes, so a message containing them still parses; pseudo and avatar
                    // are inserted as they are.
                    Aobj = new JSONObject("{\"pseudo\":\"" + userInfo.getString("user_pseudo") + "\" ,\"idPLayer\":" + userInfo.getString("user_id") + ",\"content\":" + JSONObject.quote(edt_chat.getText().toString()) + ",\"image\":\"" + userInfo.getString("user_avatar") + "\"}");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The field is cleared right after the text is read, before the emit.
                edt_chat.setText("");

                // The Ack callback only logs; the message shows up locally when the server sends
                // it back as a sendMessage event.
                mSocket.emit("sendMessage", Aobj, new Ack() {
                    @Override
                    public void call(Object... args) {
                        Log.i("sendMessage", "test");
                    }
                });
            }
        });
        // Opening the panel hides the opener, scrolls to the newest row after layout and clears
        // the new-message marker.
        showChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChat.setVisibility(View.GONE);
                Lchat.setVisibility(View.VISIBLE);
                scchat.post(new Runnable() {
                    @Override
                    public void run() {
                        scchat.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
                newmsg.setVisibility(View.GONE);
            }
        });
        // Closing the panel drops keyboard focus from the input and clears the marker.
        exitChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Lchat.setVisibility(View.GONE);
                showChat.setVisibility(View.VISIBLE);
                edt_chat.clearFocus();
                newmsg.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Decides on each resume whether to connect or to leave.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("withmyId", Session.getResume());
        // A resume flag of false means a fresh start, so the server is probed and the socket
        // opened. TestServer sets it to true, so a later resume of the same game closes any socket
        // and returns to the list; the restart paths set it back to false before relaunching.
        if (Session.getResume().equals("false")) {
            new GameActivity.TestServer(this).execute();
        } else {
                if(mSocket != null) {
                    mSocket.disconnect();
                    mSocket.off();
                    mSocket = null;
                }
            if (intent.getStringExtra("packName") != null) {
                startActivity(new Intent(this, TournamentActivity.class));
            } else {
                startActivity(new Intent(this, TableActivity.class));
            }
            finish();
        }
    }
    /**
     * Returns true when any network reported by getAllNetworkInfo is in the CONNECTED state, false
     * when none is or the service cannot be obtained.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }

        }
        return false;
    }
    /**
     * Returns the active network's upstream bandwidth estimate in kbps from NetworkCapabilities on
     * API 23 and later; the downstream value is read and dropped, and upSpeed starts at 0.
     */
    public int testSpeedConnextion(){
        int upSpeed = 0;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.getActiveNetworkInfo();
        NetworkCapabilities nc = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            nc.getLinkDownstreamBandwidthKbps();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            upSpeed = nc.getLinkUpstreamBandwidthKbps();
        }
        return upSpeed;
    }

    /**
     * Timer task that leaves the game when no network is connected. It runs on the Timer thread
     * and calls startActivity and finish directly.
     */
    private class CheckConnection extends TimerTask {
        private Context context;
        public CheckConnection(Context context){
            this.context = context;
        }
        @Override
        public void run() {
                if(isNetworkConnected()){
                        Log.d("IS_CONNEcTim","Yes=>"+String.valueOf(isNetworkConnected()));
                }else {
                    Log.d("IS_CONNEcTim","No=>"+String.valueOf(isNetworkConnected()));
                    if (intent.getStringExtra("packName") != null) {
                        startActivity(new Intent(GameActivity.this, TournamentActivity.class));
                    } else {
                        startActivity(new Intent(GameActivity.this, TableActivity.class));
                    }
                    finish();
                }
        }
    }
    /**
     * Probes the socket server over HTTP in the background, then on the UI thread either opens the
     * socket and registers every listener or returns to the list.
     */
    private class TestServer extends AsyncTask<String,Void,String> {
        /**
         * The dialog is created and given a message, while a Loading toast is what appears on
         * screen.
         */
        private ProgressDialog dialog;

        public TestServer(Activity a) {
            dialog = new ProgressDialog(a);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Please wait...");
            Toast.makeText(GameActivity.this,"Loading...", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected String doInBackground(String... strings) {
            URL url;
            HttpURLConnection conn;
            StringBuilder result = new StringBuilder();

            try {
                // Reachability is tested by POSTing an empty body to the socket.io client script
                // under io_link, with a 15 s connect and a 10 s read timeout.
                url = new URL(getResources().getString(R.string.io_link)+"socket.io/socket.io.js");
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                int responseCode = conn.getResponseCode();
                // The body is returned only for HTTP 200; any other code or any I/O failure
                // returns the marker 404, which onPostExecute treats as unreachable.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                } else {
                    return "404";
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "404";
            } catch (ProtocolException e) {
                e.printStackTrace();
                return "404";
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "404";
            } catch (IOException e) {
                e.printStackTrace();
                return "404";
            }

            return result.toString();

        }
        @Override
        protected void onPostExecute(String ResultJSON) {
            Log.d("ResultJSON",ResultJSON);
            // An unreachable server shows a toast and returns to the tournament or table list.
            if (ResultJSON.equals("404")) {
                Toast.makeText(GameActivity.this, "Impossible de connecter au serveur...", Toast.LENGTH_SHORT).show();
                if (intent.getStringExtra("packName") != null) {
                    startActivity(new Intent(GameActivity.this, TournamentActivity.class));
                } else {
                    startActivity(new Intent(getApplicationContext(), TableActivity.class));
                }
                finish();

            } else {
                // The resume flag is checked again and flipped to true here, so only one result
                // per fresh start opens a socket.
                if (Session.getResume().equals("false")) {
                    Session.setResume("true");
                    try {
                        mSocket = IO.socket(getResources().getString(R.string.io_link));
                    } catch (URISyntaxException e) {

                    }
                    mSocket.connect();
                    // A new socket starts with no join sent, which lets playerconnect rejoin once.
                    deja_Join = 0;
                    // The join button marks the session as joined and emits playerjointable with
                    // the same payload playerconnect builds; the seat reply arrives on the
                    // playerjointable listener.
                    btn_joindre.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("btnJoin","join_");
                            JSONObject obj = null;
                                deja_Join++;
                                Session.setIsJoin("Yes");
                                try {
                                    obj = new JSONObject("{\"idtable\":" + Session.getTable() + ",\"room\":" + Session.getRoom() + ",\"is_join\":true,\"user_id\":" + userInfo.getString("user_id") + ",\"user_image\":\"" + userInfo.getString("user_avatar") + "\",\"user_money\":1000,\"pseudo\":\"" + userInfo.getString("user_pseudo") + "\",\"packid\":\"" + packid + "\",\"step\":\"" + step + "\",\"nbConfirmStep1\":\"" +  nbConfirmStep1Var+ "\",\"nbConfirmStep2\":2,\"nbConfirmStepFinal\":1\"}");
                                    Log.d("btnJoin","join_"+obj);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.d("btnJoin","notexecuted");
                                }
                            mSocket.emit("playerjointable", obj);
                        }
                    });
                    setChat();
                    JSONObject obj = null;
                    try {
                        // Connect payload with table, room, room price, step and packid;
                        // playerconnect snapshots are expected in return.
                        obj = new JSONObject("{\"idtable\":" + Session.getTable() + ",\"room\":" + Session.getRoom() + ",\"priceroom\":" + Session.getRoomP() + ",\"step\":\"" + step + "\",\"packid\":\"" + packid + "\"}");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d("OBJ", "After_join_Ato:-" + obj + "-=-" + Session.getNbPlace());
                    // The connect request is sent first and the listeners are registered right
                    // after in the same UI-thread call.
                    mSocket.emit("playerconnect", obj);
                    mSocket.on("redirect", redirect);
                    mSocket.on("playerconnect", playerconnect);
                    mSocket.on("chrono", chronoDown);
                    mSocket.on("cardisset", cardisset);
                    mSocket.on("playerjointable", playerjointable);
                    mSocket.on("throwCard", throwCard);
                    mSocket.on("notenoughmoney", notenoughmoney);
                    mSocket.on("cardplay", cardplay);
                    mSocket.on("sendMessage", sendMessage);
                    mSocket.on("removeDialog", removeDialog);
                    mSocket.on("unlockCards", unlockCards);
                    mSocket.on("lockCards", lockCards);
                    mSocket.on("newQualified", newQualified);
                    mSocket.on("makeQualifiedData", makeQualifiedData);
                    mSocket.on("fullQualified", fullQualified);
                    // testNotif is listened for only in tournament mode.
                    if(intent.getStringExtra("packName") != null) {
                        mSocket.on("testNotif", testNotif);
                        Log.d("TOURN_VE","YES");
                    }else{
                        Log.d("TOURN_VE","NO");
                    }
                } else {
                    // A result arriving after the flag is already true closes any socket, marks
                    // the user as not joined and leaves.
                    if(mSocket != null) {
                        mSocket.disconnect();
                        mSocket.off();
                        mSocket = null;
                    }
                    Session.setIsJoin("No");
                    if (intent.getStringExtra("packName") != null) {
                        startActivity(new Intent(GameActivity.this, TournamentActivity.class));
                    } else {
                        startActivity(new Intent(GameActivity.this, TableActivity.class));
                    }
                    finish();
                }
            }
        }
    }

    /**
     * Fetches the current credit by logging in to /login.html with the stored pseudo and password
     * and pwd_sh1 true, then shows it; WS has to be set by TestLogin or GetNotifResult beforehand.
     */
    private class getMoney extends AsyncTask<String, Void, String> {

        public getMoney(Activity a) { }

        @Override
        protected void onPreExecute() { }

        @Override
        protected String doInBackground(String... strings) {
            List<Class_params> Parameter = new ArrayList<>();
            try {
                JSONObject userObject = new JSONObject(Session.getUserInfo());
                Parameter.add(new Class_params("user_garame", userObject.getString("user_pseudo")));
                Parameter.add(new Class_params("pwd_garame", userObject.getString("user_password")));
                Parameter.add(new Class_params("pwd_sh1", "true"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return WS.Request("/login.html", Parameter);
        }

        @Override
        protected void onPostExecute(String ResultJSON) {
            // A 404 marker, an error status or an unreadable reply leaves the balance unchanged.
            if (!ResultJSON.equals("404")) {
                try {
                    JSONObject jsonObject = new JSONObject(ResultJSON);
                    if (!jsonObject.getString("status").equals("error")) {
                        JSONObject userObject = jsonObject.getJSONObject("data");
                        Session.setMoney(userObject.getString("credit"));
                        txt_piece.setText(Session.getMoney() + " " + getResources().getString(R.string.devise));
                        Log.d("moneymoneySession_3", Session.getMoney());
                    }
                } catch (JSONException e) { }
            }
        }
    }
    /**
     * Re-logs in with the stored credentials to refresh user info and credit, showing the img_load
     * animation while the request runs; setmoney starts it after each balance update.
     */
    private class TestLogin extends AsyncTask<String, Void, String> {
        /**
         * The field initializer runs before the constructor body, so img_load is already bound
         * when the constructor shows it; the task has to be created on the UI thread.
         */
        GifTextView img_load = findViewById(R.id.img_load);
        public TestLogin(Activity a) {
            img_load.setVisibility(View.VISIBLE);
         }
        @Override
        protected void onPreExecute() {
            // A new web service client is made for each run and stored in the shared WS field.
            WS = new Class_webservice(GameActivity.this);
            try {
                JSONObject userObject = new JSONObject(Session.getUserInfo());
                psw = userObject.getString("user_password");
                mail = userObject.getString("user_pseudo");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @Override
        protected String doInBackground(String... strings) {
            List<Class_params> Parameter = new ArrayList<>();
            Parameter.add(new Class_params("user_garame", mail));
            Parameter.add(new Class_params("pwd_garame", psw));
            Parameter.add(new Class_params("pwd_sh1", "true"));
            return WS.Request("/login.html", Parameter);
        }
        @Override
        protected void onPostExecute(String ResultJSON) {
            img_load.setVisibility(View.INVISIBLE);
            if (ResultJSON.equals("404")) {
                // A 404 marker is passed to WS.Error404 instead of being parsed.
                WS.Error404();
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(ResultJSON);
                    if (!jsonObject.getString("status").equals("error")) {
                        // On success the whole data object replaces the session user info and its
                        // credit becomes the session money.
                        Session.setUserInfo(jsonObject.getString("data"));
                        Session.setMoney(jsonObject.getJSONObject("data").getString("credit"));
                        // getString throws when data has no user_password; the catch then skips
                        // the label update below while the session keeps the new values.
                        jsonObject.getJSONObject("data").getString("user_password");
                        txt_piece.setText(jsonObject.getJSONObject("data").getString("credit")+" "+getResources().getString(R.string.devise));
                        Log.d("moneymoneySession_4", jsonObject.getJSONObject("data").getString("credit"));
                    }
                } catch (JSONException e) {
                }
            }
        }
    }
    /**
     * Loads this user's tournament notifications and, in onPostExecute, shows the final winner and
     * runner-up of this pack in qual_Tour and records them for makeQualifiedData.
     */
    private class GetNotifResult extends AsyncTask<String, Void, String> {
        public GetNotifResult(Activity a) { }
        @Override
        protected void onPreExecute() {
            WS = new Class_webservice(GameActivity.this);
            try {
                JSONObject userObject = new JSONObject(Session.getUserInfo());
                psw = userObject.getString("user_password");
                mail = userObject.getString("user_pseudo");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @Override
        protected String doInBackground(String... strings) {
            List<Class_params> Parameter = new ArrayList<>();
            Parameter.add(new Class_params("action", "getNotif"));
            Parameter.add(new Class_params("user_id", strings[0]));
            // strings[0] is the user id passed by onCreate.
            return WS.Request("/tournement.html", Parameter);
        }
        @Override
        protected void onPostExecute(String ResultJSON) {
            Log.d("All Notif", "notif_" + ResultJSON);
            if (!ResultJSON.equals("404")) {
                try {
                    JSONObject jsonObject = new JSONObject(ResultJSON);
                    // Any reply whose text contains status anywhere is taken as the
                    // no-notification case and nothing is shown.
                    if (ResultJSON.contains("status")) {
                        if (jsonObject.getString("status").equalsIgnoreCase("noNotif")) {

                        }
                    } else {
                        // Otherwise data is an array of notifications, each with a notif_data JSON
                        // text holding en and fr fields.
                        JSONArray dataJSON = jsonObject.getJSONArray("data");
                        int nbTot = dataJSON.length(), parenIndex;
                        Log.d("All Notif", "notif2_" + dataJSON);
                        String allNot = "";
                        qual_Tour.setVisibility(View.VISIBLE);

                        // Only when there are more than three notifications are the last two
                        // examined: the second to last for packWinner and the last for packSecond.
                        if (nbTot > 3) {
                            String notif_data = dataJSON.getJSONObject(nbTot - 2).getString("notif_data");
                            JSONObject notif_data_lg = new JSONObject(notif_data);
                            notif_data_lg.getString("en");
                            String notif_data_lg_fr = notif_data_lg.getString("fr");

                            // A notification counts when its notif_data text contains the pack
                            // name and its fr text contains the fixed phrase checked here.
                            if (notif_data.contains(packnameVic) && notif_data_lg_fr.contains("est le gagnant du")) {
                                parenIndex = notif_data_lg_fr.indexOf("(");
                                // The shown text starts at the first opening bracket of the fr
                                // text, HTML-decoded.
                                notif_data_lg_fr = notif_data_lg_fr.substring(parenIndex);
                                allNot = allNot + "FINALE: " + Html.fromHtml(notif_data_lg_fr) + " >>> ";
                                packWinner = allNot;
                            }

                            // The last notification is checked the same way and its decoded text
                            // becomes packSecond.
                            String notif_data1 = dataJSON.getJSONObject(nbTot - 1).getString("notif_data");
                            JSONObject notif_data_lg1 = new JSONObject(notif_data1);
                            notif_data_lg1.getString("en");
                            String notif_data_lg_fr1 = notif_data_lg1.getString("fr");
                            if (notif_data1.contains(packnameVic) && notif_data_lg_fr1.contains("est le gagnant du")) {
                                parenIndex = notif_data_lg_fr1.indexOf("(");
                                notif_data_lg_fr1 = notif_data_lg_fr1.substring(parenIndex);
                                allNot = allNot + Html.fromHtml(notif_data_lg_fr1);
                                packSecond = String.valueOf(Html.fromHtml(notif_data_lg_fr1));
                            }
                        }
                        // qual_Tour receives whatever was gathered, which is nothing when fewer
                        // than four notifications exist or neither of the last two matched.
                        qual_Tour.setText(allNot);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
