/*
 * Shows open tournaments as a grid of cards, and posts a local notification when a socket event
 * names the logged-in user. On creation the activity sizes the grid from the screen class,
 * connects a socket.io client, reads the user id from the session and starts GetAllTournament.
 * That task fetches the packs from the web service, keeps those not yet ended and hands them to
 * ShowListJson. For each card whose dates parse, ShowListJson fills shared static fields and then
 * starts three background requests whose own fields copy those statics and the card's button, so
 * each request acts on the card it was started for. The testNotif listener is attached at the end
 * of onCreate and detached in onDestroy.
 */
package com.synoren.garame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.synoren.garame.Config.Class_connexion;
import com.synoren.garame.Config.Class_params;
import com.synoren.garame.Config.Class_session;
import com.synoren.garame.Config.Class_webservice;
import com.synoren.garame.Config.NotificationService;

import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public static fields hold the values of the card most recently built and are read by the
 * AsyncTask inner classes when they are constructed.
 */
public class TournamentActivity extends AppCompatActivity {

    Intent intent;
    /**
     * Cards per grid row. onCreate replaces it with 2 on normal-size screens and 3 otherwise, so
     * the initial 4 only applies before that.
     */
    int nb_TableParlign = 4;
    /**
     * Fixed height, in pixels, given to every card and filler cell; normal-size screens raise it
     * to 1150.
     */
    int params_height = 450;
    /**
     * Row count, computed in ShowListJson as the ceiling of the card count over nb_TableParlign.
     */
    int nblign;
    int nb_parLign;
    int nbTotaltable;
    /**
     * ShowListJson writes this static and its siblings for each card, and the next
     * CreateUrlIfSubscribed and IsTournClosed copy them; after the loop they hold the last card's
     * values.
     */
    public static String id_pack;
    public static String step_pack;
    public static String pack_color;
    public static String pack_subscriber_max_c;
    public static String pack_price_table_c;
    /**
     * Subscribe button of the card being built. Each AsyncTask copies it into its own field when
     * constructed, because the next card overwrites this static.
     */
    public static Button btn_ins;
    Class_webservice WS;
    Button btn_game_stage;
    Class_session Session;
    private Socket mSocket;
    String last_pack_id;
    String packIfSub;
    public static String name_pack;
    public static String price_pack;
    public static String price_winner_pack;
    public static String price_second_pack;
    public static String strDateNew;
    public static String strDateEndNew;
    public static String strtournDate;
    NotificationService NotifTournament;
    String userId;
    /**
     * Channel used on Android O and later. The builder is first given
     * default_notification_channel_id and is switched to this id there.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "10001";
    private final static String default_notification_channel_id = "default" ;
    /**
     * Full text of the last socket payload handled, used to skip a repeated identical event.
     */
    String notifStep;


    /**
     * Sets up a full-screen landscape display, the grid size, the socket, the session and the web
     * service, then loads the tournaments. Session must exist before getUserInfos reads it, and WS
     * must exist before GetAllTournament's background work calls it.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tournament);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Check la taille de l'écran
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            // Normal-size screens get two taller cards per row; every other size class gets three
            // at the default height of 450.
            nb_TableParlign = 2;
            params_height = 1150;
        } else {
            nb_TableParlign = 3;
        }


        // Vérification de la connexion (Internet)
        Class_connexion cd = new Class_connexion(getApplicationContext());
        cd.testConnexion(this);

        // Connexion socket.io
        try {
            // The server address comes from the io_link string resource.
            mSocket = IO.socket(getResources().getString(R.string.io_link));
        } catch (URISyntaxException e) {}
        // connect starts the connection in the background; the testNotif handler is attached only
        // at the end of onCreate.
        mSocket.connect();


        // Instanciation de Class_session
        Session = new Class_session(this);

        // Must follow the Session creation because it reads the stored user JSON from it; if that
        // JSON fails to parse or lacks user_id, userId stays null.
        getUserInfos();

        //GetListTournament
        WS = new Class_webservice(this);

        NotifTournament = new NotificationService();
        intent = getIntent();
        // When opened with the INTENT_KEY_NOTIF extra, the activity removes the extra and restarts
        // itself. getIntent then returns the same intent without the key, so the new instance does
        // not restart again. The rest of onCreate still runs on this finishing instance.
        if (intent.getStringExtra("INTENT_KEY_NOTIF") != null) {
            intent.removeExtra("INTENT_KEY_NOTIF");
            finish();
            startActivity(getIntent());
        }

        // Fetches the packs off the main thread; the grid is built in the task's onPostExecute.
        new GetAllTournament(this).execute();

        mSocket.on("testNotif", testNotif);
    }

    /**
     * Keeps the session user's user_id, which is later sent with the subscription requests and
     * used to filter socket notifications.
     */
    private void getUserInfos() {
        try {
            JSONObject userLogged = new JSONObject(Session.getUserInfo());
            userId = userLogged.getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades the view from transparent to opaque over d milliseconds after a first delay of off
     * milliseconds, reversing and repeating without end until clearAnimation is called. It returns
     * the same view so callers can keep using it.
     */
    public View makeMeBlink(View v,int d ,int off) {
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(d);
        anim.setStartOffset(off);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        v.startAnimation(anim);
        return v;

    }

    /**
     * Stops any running animation, including the endless blink started by makeMeBlink.
     */
    public void removeBlinkingText(View v){
        v.clearAnimation();
    }



    /**
     * Posts a notification saying stage etape is about to begin, with nom in the ticker; tapping
     * it opens this activity in a fresh task.
     */
    public void createNotificationInside(String etape, String nom){

        Intent notificationIntent = new Intent(this, TournamentActivity.class);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 1 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent instead
        // of creating a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Removes every notification this app is showing, so only the newest tournament notice
        // remains.
        mNotificationManager.cancelAll();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), default_notification_channel_id);
        mBuilder.setContentTitle("Garame notification");
        mBuilder.setContentText("L'etape "+etape+" va commencer");
        mBuilder.setTicker("Garame notification from tournament "+nom);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher_round);
        mBuilder.setAutoCancel(true);
        mBuilder.setLights(Color.BLUE, 500, 500);
        // The first value is a delay, then durations alternate between on and off, in
        // milliseconds: after 500 ms it vibrates four times for 500 ms, with 500 ms gaps.
        long[] pattern = {500,500,500,500,500,500,500,500,500};
        mBuilder.setVibrate(pattern);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(alarmSound);

        // On Android O and later a notification needs a channel, so the high-importance channel is
        // created and the builder is pointed at it. Creating it again with the same id does not
        // change it. Older versions ignore the channel id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", importance);
            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        // The current time, truncated to int, serves as the notification id, so separate calls
        // normally get separate ids.
        mNotificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
    }


    /**
     * Handles the socket's testNotif event on the UI thread. The payload holds playerId as text
     * listing the recipients, data as a JSON string containing pack_name, and step as the stage.
     */
    private Emitter.Listener testNotif = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            TournamentActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // args[0] is cast straight to JSONObject, so this event must deliver an
                    // object.
                    JSONObject data = (JSONObject) args[0];
                    final boolean isNewNotif;
                    Log.d("testNotif", "testNotif_"+data);
                    // An empty object is ignored. A payload whose full text equals the previous
                    // one, ignoring case, is treated as a repeat and only logged.
                    if (!(data.length() == 0)){
                        if(!String.valueOf(data).equalsIgnoreCase(notifStep)){
                            notifStep = String.valueOf(data);
                            isNewNotif = true;
                            try {
                                String idPlayers = data.getString("playerId");
                                JSONObject packData = new JSONObject(data.getString("data"));
                                String pack_name = packData.getString("pack_name");
                                // The user id must be a whole element of the bracketed,
                                // comma-separated playerId text. For "[12,34,56]" and userId "34",
                                // ",34," matches, and "[34]" matches a list of one. For userId "3",
                                // none of the four patterns match.
                                if (idPlayers.contains("["+userId+",") || idPlayers.contains(","+userId+",") || idPlayers.contains(","+userId+"]") || idPlayers.contains("["+userId+"]")) {
                                    // Step 0 raises nothing, and step 3 is announced as the final.
                                    // Any other step is announced by its own text, for example
                                    // step 2 gives a message about stage 2.
                                    if(!data.getString("step").equalsIgnoreCase("0")){
                                        if (data.getString("step").equalsIgnoreCase("3")){
                                            createNotificationInside("finale", pack_name);
                                        } else {
                                            createNotificationInside(data.getString("step"), pack_name);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {isNewNotif = false;}
                        Log.d("testNotifT", "testNotif_T"+String.valueOf(isNewNotif));
                    }
                }
            });

        }
    };




    //Affichage l'onglet de tournoi

    private void ShowListJson(JSONArray dataJSON) throws JSONException {

        // Builds the grid under liste_tourn: one horizontal row per nb_TableParlign cells, each
        // card inflated from room_linear_tourn and filled from one JSON object.
        nbTotaltable = dataJSON.length();
        // i walks the rows and c the cells within a row. RoomNb indexes the JSON array and compter
        // numbers the views; both also count the filler cells.
        int i, c, RoomNb = 0, compter=0;

        // The row count is the ceiling of cards over cards per row. With 5 tournaments and 2 per
        // row, 5 % 2 = 1, so 5 / 2 + 1 = 3 rows, and the last row holds one card and one filler.
        if(nbTotaltable%nb_TableParlign != 0){
            nblign = nbTotaltable / nb_TableParlign + 1;
        } else {
            nblign = nbTotaltable / nb_TableParlign;
        }

        LinearLayout[] tr_head = new LinearLayout[nblign];
        View[] RoomForm;

        LinearLayout tour = findViewById(R.id.liste_tourn);

        JSONObject tournO;

        for (i = 0; i < nblign; i++) {

            tr_head[i] = new LinearLayout(getApplicationContext());
            tr_head[i].setId(i + 1);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tr_head[i].setLayoutParams(lp);
            tr_head[i].setOrientation(LinearLayout.HORIZONTAL);

            nb_parLign = nb_TableParlign;

            RoomForm = new View[nb_parLign];

            for (c = 0; c < nb_parLign; c++) {

                // RoomNb counts cells across all rows. Once it reaches the tournament count, the
                // rest of the last row is padded with empty weighted layouts so the cards keep the
                // same width.
                if (RoomNb < nbTotaltable) {

                    RoomForm[c] = getLayoutInflater().inflate(R.layout.room_linear_tourn, null);
                    RoomForm[c].setId(compter);
                    compter++;

                    // A missing key in this object throws JSONException out of ShowListJson;
                    // GetAllTournament's catch absorbs it, and the row in progress is never
                    // attached.
                    tournO = dataJSON.getJSONObject(RoomNb);

                    TextView room_prix = RoomForm[c].findViewById(R.id.room_prix);
                    TextView about_tour = RoomForm[c].findViewById(R.id.about_tour);
                    // btn_ins and btn_game_stage are overwritten for every card. The tasks started
                    // below copy btn_ins when constructed, which ties each task to this card's
                    // button.
                    btn_ins = RoomForm[c].findViewById(R.id.btn_ins);
                    Button btn_stat = RoomForm[c].findViewById(R.id.btn_stat);
                    btn_game_stage = RoomForm[c].findViewById(R.id.btn_game_stage);

                    // The name is HTML-decoded once here.
                    final String pack_name = Html.fromHtml(tournO.getString("pack_name")).toString();
                    String pack_price = tournO.getString("pack_price");

                    room_prix.setText(pack_name+"\n"+pack_price+" FCFA");

                    String pack_subscriber_max = tournO.getString("pack_subscriber_max");
                    String pack_winner_price = tournO.getString("pack_winner_price");
                    String pack_winner_second = tournO.getString("pack_winner_second");
                    String pack_date_deb = tournO.getString("pack_date_deb");
                    String pack_date_end = tournO.getString("pack_date_end");
                    String pack_date_tournament = tournO.getString("pack_date_tournament");
                    String pack_subscriber = tournO.getString("pack_subscriber");
                    String pack_step = tournO.getString("pack_step");
                    String pack_is_end = tournO.getString("pack_is_end");

                    final String pack_id = tournO.getString("pack_id");

                    // These statics are read by the CreateUrlIfSubscribed and IsTournClosed
                    // constructors below, so they must be set before those tasks are created.
                    id_pack = tournO.getString("pack_id");
                    last_pack_id = tournO.getString("pack_id");
                    name_pack = Html.fromHtml(tournO.getString("pack_name")).toString();
                    price_pack = tournO.getString("pack_price");
                    price_winner_pack = tournO.getString("pack_winner_price");
                    price_second_pack = tournO.getString("pack_winner_second");
                    step_pack = tournO.getString("pack_step");
                    pack_color = tournO.getString("pack_color");
                    pack_subscriber_max_c = tournO.getString("pack_subscriber_max");
                    pack_price_table_c = tournO.getString("pack_price_table");

                    // An unrecognised colour string leaves the title without its colour.
                    try {
                        room_prix.setBackgroundColor(Color.parseColor(pack_color));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }



                    // Start and end dates are parsed as yyyy-MM-dd, and parse ignores any text
                    // after the date; the tournament date needs hours and minutes too. A
                    // ParseException skips the rest of this block, so the card then shows only its
                    // title and price and starts no requests.
                    SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    SimpleDateFormat myFormat2 = new SimpleDateFormat("yyyy-MM-dd");

                    Date today = new Date();
                    Date newDate, newDateEnd, dateTourn;

                    String dateTournStr;
                    String todayStr;

                    String nb_garameurs;

                    try {
                        newDate = myFormat2.parse(pack_date_deb);

                        // Formatting again normalises the stored strings to the exact pattern, for
                        // example giving single-digit months a leading zero.
                        strDateNew = myFormat2.format(newDate);

                        newDateEnd = myFormat2.parse(pack_date_end);
                        strDateEndNew = myFormat2.format(newDateEnd);

                        dateTourn = myFormat.parse(pack_date_tournament);
                        dateTournStr = myFormat.format(dateTourn);
                        strtournDate = myFormat.format(dateTourn);
                        todayStr = myFormat.format(today);

                        // Only logs whether the current time is before the end date; nothing shown
                        // depends on it.
                        if(today.before(newDateEnd)){
                            Log.d("Before?", "ie_"+todayStr);
                        } else {
                            Log.d("Before?", "tsia");
                        }

                        int nbTables;
                        int pack_subscriber_max_Int = Integer.parseInt(pack_subscriber_max);

                        nb_garameurs = "5";

                        // Tables seat five, so the table count is the ceiling of the player limit
                        // over 5. A limit of 23 gives 23 % 5 = 3, so 23 / 5 + 1 = 5 tables; a
                        // limit of 25 gives exactly 5.
                        if(pack_subscriber_max_Int % 5 != 0){
                            nbTables = pack_subscriber_max_Int / 5 + 1;
                        } else {
                            nbTables = pack_subscriber_max_Int / 5;
                        }

                        about_tour.setText(pack_subscriber_max+" joueurs (insc. pour "+pack_price+" FCFA)\n\n"+nbTables+" tables de "+nb_garameurs+" GARAMEURS.\n"+
                                pack_winner_price+" FCFA + les gains enregistrés\n" +
                                "pendant les qualifications (pour le 1er)\n\n" +
                                pack_winner_second+" FCFA pour le second\n"+
                                "Date du tournoi "+dateTournStr+"\n\n" +
                                "Déjà inscrit(s) :"+pack_subscriber);


                        isaPack(c); //Penser à enlever

                        // The three requests below are queued on AsyncTask's default executor, and
                        // each one changes this card's subscribe button when it finishes.
                        Log.d("UserId", String.valueOf(userId));
                        //CheckIfSubscribed
                        new CheckIfSubscribe(this).execute(pack_id, userId);

                        //Create game-url, resume and subscribe button
                        new CreateUrlIfSubscribed(this).execute(pack_id, userId);

                        //Check if pack subscription closed en-tournGame / closed
                        new IsTournClosed(this).execute(pack_id);


                        Log.d("NBTable", "Table+" + nbTables);

                        // With no subscribers the stats button is hidden. Otherwise it opens the
                        // group statistics with the table count and the decoded name, both
                        // captured as finals for the listener.
                        if (pack_subscriber.equalsIgnoreCase("0")) {
                            btn_stat.setVisibility(View.GONE);
                        } else {
                            final int nb_tble = nbTables;
                            btn_stat.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(TournamentActivity.this, StatGroupActivity.class);
                                    intent.putExtra("nbTble", nb_tble);
                                    intent.putExtra("packName", pack_name);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                }
                            });
                        }

                    } catch (ParseException e) {
                    }


                    //Tournament linearLayout determine size
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // A width of zero with weight 1 shares each row equally among its cells, so
                    // cards and fillers get the same width.
                    params.width = 0;
                    params.weight = 1;
                    params.height = params_height;
                    params.setMargins(7, 7, 7, 7);
                    RoomForm[c].setLayoutParams(params);

                    tr_head[i].addView(RoomForm[c]);

                } else {

                    LinearLayout vide = new LinearLayout(getApplicationContext());
                    vide.setId(compter);
                    compter++;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.width = 0;
                    params.weight = 1;
                    params.height = params_height;
                    params.setMargins(7, 7, 7, 7);
                    vide.setLayoutParams(params);

                    tr_head[i].addView(vide);

                }

                RoomNb++;

                // A row is attached to the list once its last cell is added, so every row,
                // including a padded last row, holds nb_parLign cells.
                if(c == nb_parLign-1) {
                    tour.addView(tr_head[i]);
                }

            }
        }

    }

    /**
     * Only logs the index of the cell within its row.
     */
    private void isaPack(int k) {
        Log.d("IsaPack", "ZaoO_"+ k);
    }

    /**
     * Asks the service whether the user is in this pack, and hides the card's subscribe button
     * when the reply status is alreadySubscribed.
     */
    private class CheckIfSubscribe extends AsyncTask<String, Void, String>{

        /**
         * Copies the static btn_ins at construction, while ShowListJson is still on the card this
         * task belongs to.
         */
        Button ins_btn = btn_ins;

        public CheckIfSubscribe(Activity activity){
        }

        @Override
        protected String doInBackground(String... params) {
            List<Class_params> Parameter = new ArrayList<Class_params>();
            Parameter.add(new Class_params("action", "isSubscribed"));
            Parameter.add(new Class_params("pack_id", params[0]));
            Parameter.add(new Class_params("user_id", params[1]));
            return WS.Request("/tournement.html", Parameter);
        }

        @Override
        protected void onPostExecute(String ResultJSON) {
            Log.d("WSII", "Efa_misoratra_"+ResultJSON);
            // The literal reply 404 is passed to WS.Error404 before any JSON parsing; a reply that
            // is not valid JSON is only logged.
            if(ResultJSON.equals("404")){
                WS.Error404();
            } else {
                try {
                    JSONObject TournamentStat = new JSONObject(ResultJSON);
                    String status = TournamentStat.getString("status");
                    if (status.equalsIgnoreCase("alreadySubscribed")){
                        ins_btn.setVisibility(View.INVISIBLE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Sends action goto for this pack and user. It then sets the card's button either to enter the
     * game room or to open the subscription screen.
     */
    private class CreateUrlIfSubscribed extends AsyncTask<String, Void, String> {

        /**
         * Every field copies the statics at construction, so the click handlers use this card's
         * values and not those of whichever card was built last.
         */
        Button ins = btn_ins;
        String pcki = id_pack;
        String pckn = name_pack;
        String pckp = price_pack;
        String pckwp = price_winner_pack;
        String pcksp = price_second_pack;
        String stDNew = strDateNew;
        String stDEndNew = strDateEndNew;
        String stDTourn = strtournDate;
        String step_pack = TournamentActivity.step_pack;
        String pack_color = TournamentActivity.pack_color;
        String pack_subscriber_max_cC = TournamentActivity.pack_subscriber_max_c;
        String pack_price_table_cC = TournamentActivity.pack_price_table_c;

        public CreateUrlIfSubscribed(Activity activity){
        }

        @Override
        protected String doInBackground(String... params) {
            List<Class_params> Parameter = new ArrayList<Class_params>();
            Parameter.add(new Class_params("action", "goto"));
            Parameter.add(new Class_params("pack_id", params[0]));
            Parameter.add(new Class_params("user_id", params[1]));
            return WS.Request("/tournement.html", Parameter);
        }

        @Override
        protected void onPostExecute(String ResultJSON) {
            Log.d("WSIII", "ATO_3"+ResultJSON);
            if(ResultJSON.equals("404")){
                WS.Error404();
            } else {
                try {
                    JSONObject TournamentStat = new JSONObject(ResultJSON);
                    String status = TournamentStat.getString("status");
                    // On intournament, a click stores the room and table ids in the session, sets
                    // resume to false, and starts GameActivity with the pack name, step, id,
                    // player limit and table price.
                    if (status.equalsIgnoreCase("intournament")){
                        final String idroom = TournamentStat.getString("id_room");
                        final String idtable = TournamentStat.getString("id_table");
                        ins.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Session.setRoom(idroom);
                                Session.setTable(idtable);
                                Session.setResume("false");
                                Intent intent = new Intent(TournamentActivity.this, GameActivity.class);
                                intent.putExtra("packName", pckn);
                                intent.putExtra("packStep", step_pack);
                                intent.putExtra("packId", pcki);
                                intent.putExtra("packSub", pack_subscriber_max_cC);
                                intent.putExtra("packPriceTable", pack_price_table_cC);
                                startActivity(intent);
                            }
                        });
                    } else {
                        // Any other status stops the blink, relabels the button, and has a click
                        // send the pack's prices, colour and normalised dates to SubscribeToTour.
                        removeBlinkingText(ins);
                        ins.setText("S'inscrire");
                        ins.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Intent intent = new Intent(TournamentActivity.this, SubscribeToTour.class);
                                intent.putExtra("packId", pcki);
                                intent.putExtra("packName", pckn);
                                intent.putExtra("packPrice", pckp);
                                intent.putExtra("packWinPrice", pckwp);
                                intent.putExtra("packWinSecon", pcksp);
                                intent.putExtra("packColor", pack_color);
                                intent.putExtra("DateTournDeb", stDNew);
                                intent.putExtra("DateTournFin", stDEndNew);
                                intent.putExtra("DateTourn", stDTourn);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                            }
                        });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks whether this pack has ended. An end status hides the subscribe button. Otherwise the
     * button is shown, and for any step other than 0 it blinks and offers the next stage, with
     * step 3 labelled as the final.
     */
    private class IsTournClosed extends AsyncTask<String, Void, String> {

        Button ins = btn_ins;
        String step_pack = TournamentActivity.step_pack;


        public IsTournClosed(Activity activity){
        }

        @Override
        protected String doInBackground(String... params) {
            List<Class_params> Parameter = new ArrayList<Class_params>();
            Parameter.add(new Class_params("action", "isEnd"));
            Parameter.add(new Class_params("pack_id", params[0]));
            return WS.Request("/tournement.html", Parameter);
        }

        @Override
        protected void onPostExecute(String ResultJSON) {
            Log.d("ISEnd", "ATO_"+ ResultJSON+"="+step_pack);
            if(ResultJSON.equals("404")){
                WS.Error404();
            } else {
                try {
                    JSONObject TournamentStat = new JSONObject(ResultJSON);
                    String status = TournamentStat.getString("status");
                    if (status.equalsIgnoreCase("end")){
                        ins.setVisibility(View.INVISIBLE);

                    } else {
                        ins.setVisibility(View.VISIBLE);
                        if (!step_pack.equalsIgnoreCase("0")) {
                            // makeMeBlink returns the same button, so the cast and reassignment
                            // keep ins pointing at it; the fades last 250 ms and first start after
                            // 20 ms.
                            ins = (Button)makeMeBlink(ins, 250, 20);
                            if (step_pack.equalsIgnoreCase("3")) {
                                ins.setText("Passer à l'étape finale");
                            } else {
                                ins.setText("Passer à l'étape " + step_pack);
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches every pack with action getPack and builds the grid from the reply.
     */
    private class GetAllTournament extends AsyncTask<String, Void, String>{

        public GetAllTournament(Activity activity){
        }
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            List<Class_params> Parameter = new ArrayList<Class_params>();
            Parameter.add(new Class_params("action", "getPack"));

            return WS.Request("/tournement.html", Parameter);
        }

        @Override
        protected void onPostExecute(String ResultJSON) {
            Log.d("WSII", "ATO_"+ResultJSON);
            if(ResultJSON.equals("404")){
                WS.Error404();
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(ResultJSON);
                    String status = jsonObject.getString("status");
                    // packempty shows the server's message through WS.Error500 and builds no grid.
                    if (status.equals("packempty")){
                        Log.d("WSII_1", "ATO_1");
                        WS.Error500(jsonObject.getString("message"));
                    } else {
                        JSONArray tournament = jsonObject.getJSONArray("datapack");
                        JSONObject tournOn;
                        JSONArray tournOnArray = new JSONArray();

                        // Keeps only packs whose pack_is_end is 0, in their original order.
                        for(int i=0; i < tournament.length(); i++) {

                            tournOn = tournament.getJSONObject(i);
                            String term_end = tournOn.getString("pack_is_end");
                            if(term_end.equalsIgnoreCase("0")) {
                                tournOnArray.put(tournament.get(i));
                            }
                        }

                        tournament = tournOnArray;

                        Log.d("REsultFarany", String.valueOf(tournament));

                        // If no pack is open, the full unfiltered list is shown instead, so ended
                        // tournaments still appear; an empty datapack gives zero rows.
                        if(tournament.length() > 0) {
                            ShowListJson(tournament);
                        } else {
                            ShowListJson(jsonObject.getJSONArray("datapack"));
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Back opens HomeActivity with a left-to-right slide and finishes this activity.
     */
    @Override
    public void onBackPressed() {

        Intent intent;
        intent = new Intent(TournamentActivity.this, HomeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        this.finish();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the handler so the socket stops calling into this destroyed activity.
        mSocket.off("testNotif", testNotif);
    }

    /**
     * Takes a View so it can serve as a layout click handler; it only finishes the activity,
     * without starting HomeActivity as onBackPressed does.
     */
    public void closeApp(View view) {
        finish();
    }

}
