/*
 * Shows the subscription terms of one tournament pack, taken from intent extras, and registers the
 * user when the terms box is ticked. Registration is three background requests to
 * "/tournement.html" that run strictly in order: a capacity check, an already-subscribed check,
 * then saving the subscriber. Each task starts the next one only from its onPostExecute, and only
 * when the returned status matches, so any other answer ends the chain with a toast. All three
 * tasks share the activity's packId, userId, WS and prog_circle fields, and each handles the
 * literal result "404" through WS.Error404 instead of parsing JSON.
 */
package com.synoren.garame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.synoren.garame.Config.Class_params;
import com.synoren.garame.Config.Class_session;
import com.synoren.garame.Config.Class_webservice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeToTour extends AppCompatActivity {

    /**
     * garame_tour1 and garame_tour2 form the heading, and subs_pr1 to subs_pr8 are the bullet
     * lines that initializeView fills.
     */
    TextView garame_tour1,garame_tour2,subs_pr1,subs_pr2,subs_pr3,subs_pr4,subs_pr5,subs_pr6,subs_pr7,subs_pr8;
    ProgressBar prog_circle;
    Button bt_insc;
    CheckBox chk_trm_cond;
    Class_webservice WS;
    Class_session Session;
    /**
     * packId and userId go into the requests. Each stays null when its extra or the session entry
     * is missing. packColor is only used to tint the subscribe button.
     */
    String packId, userId, packColor;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe_to_tour);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //Mets l'app en paysage
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        garame_tour1 = findViewById(R.id.garame_tour1);
        garame_tour2 = findViewById(R.id.garame_tour2);
        subs_pr1 = findViewById(R.id.subs_pr1);
        subs_pr2 = findViewById(R.id.subs_pr2);
        subs_pr3 = findViewById(R.id.subs_pr3);
        subs_pr4 = findViewById(R.id.subs_pr4);
        subs_pr5 = findViewById(R.id.subs_pr5);
        subs_pr6 = findViewById(R.id.subs_pr6);
        subs_pr7 = findViewById(R.id.subs_pr7);
        subs_pr8 = findViewById(R.id.subs_pr8);

        prog_circle = findViewById(R.id.prog_circle);
        chk_trm_cond = findViewById(R.id.chk_trm_cond);
        bt_insc = findViewById(R.id.bt_insc);

        //On recupere les parametres passer par l'activity precedente
        Intent intent = getIntent();
        if (intent.getStringExtra("packId") != null) {
            packId = intent.getStringExtra("packId");
        }
        if (intent.getStringExtra("packColor") != null) {
            packColor = intent.getStringExtra("packColor");
            // A colour that Color.parseColor cannot read (it reads "#RRGGBB" and colour names)
            // leaves the button in its own colour.
            try {
                // If the extra holds text that parseColor cannot read, it throws
                // IllegalArgumentException. The catch block below handles it, so onCreate keeps
                // going.
                bt_insc.setBackgroundColor(Color.parseColor(packColor));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // initializeView reads the intent again on its own, so it does not depend on the fields
        // set above.
        initializeView();

        // WS and Session must exist before getUserInfos runs and before any task can start,
        // because the tasks use WS directly.
        WS = new Class_webservice(this);
        Session = new Class_session(this);
        // userId is set here, before the click listener below exists, so each request chain sees
        // the value read at creation.
        getUserInfos();

        bt_insc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox is read at click time, and every accepted click starts a fresh
                // three-step chain from the first step.
                if (chk_trm_cond.isChecked()){
                    new SubscribeToTour.SubscribeProcess1(SubscribeToTour.this).execute();
                }
                else{//Si l'utilisateur n'a pas cochee
                    Toast.makeText(SubscribeToTour.this, "Veuillez cochee les conditions et les termes!!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Parses the session's user info string as JSON and keeps its "user_id". If the JSON is
     * malformed or the key is missing, the JSONException is caught and userId keeps its previous
     * value, which is null on the first call.
     */
    private void getUserInfos(){
        JSONObject luserInfos;
        try {
            luserInfos = new JSONObject(Session.getUserInfo());
            userId = luserInfos.getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initializeView(){

        garame_tour1.setText("Pour participer au tournoi");

        //On recupere les parametres passer par l'activity precedente
        Intent intent = getIntent();
        if (intent.getStringExtra("packName") != null) {
            garame_tour2.setText(intent.getStringExtra("packName"));
        }
        if (intent.getStringExtra("packPrice") != null) {
            subs_pr1.setText("\u2022 Votre compte garame sera d\u00e9bit\u00e9" + " du prix de l'inscription \u00e0 ce tournoi "+intent.getStringExtra("packPrice")+" FCFA");
        }
        if (intent.getStringExtra("packWinPrice") != null) {
            subs_pr2.setText("\u2022 Le gagnant gagnera " + intent.getStringExtra("packWinPrice") + " FCFA");
        }
        if (intent.getStringExtra("packWinSecon") != null) {
            subs_pr3.setText("\u2022 Le second place gagnera " + intent.getStringExtra("packWinSecon") + " FCFA");
        }
        if (intent.getStringExtra("DateTournDeb") != null && intent.getStringExtra("DateTournFin") != null) {
            subs_pr4.setText("\u2022 Debut inscription " + intent.getStringExtra("DateTournDeb") + " et fin inscription " + intent.getStringExtra("DateTournFin"));
        }
        if (intent.getStringExtra("DateTourn") != null) {
            subs_pr5.setText("\u2022 Le tournoi commencera le " + intent.getStringExtra("DateTourn"));
        }
        subs_pr6.setText("\u2022 2 VICTOIRES est la condition pour acc\u00e9der au tour suivant.");
        subs_pr7.setText("\u2022 Les qualifications se joueront sur une table de 200 FCFA.");
        subs_pr8.setText("\u2022 Le site Garame ne sera pas responsable de vos erreurs");
    }

    /**
     * The first step asks whether the pack still accepts participants. Only the "canSubscribe"
     * status moves on to SubscribeProcess2.
     */
    private class SubscribeProcess1 extends AsyncTask<String, Void, String> {

        //Constructor
        public SubscribeProcess1(Activity pActivity) {
        }

        @Override
        protected void onPreExecute() {
            // The spinner shown here is hidden when a step's answer stops the chain, and by
            // SubscribeProcess3.onPostExecute.
            prog_circle.setVisibility(View.VISIBLE);
        }
        @Override
        protected String doInBackground(String... args) {

            // This step sends only the action and pack_id; the user is not identified yet.
            List<Class_params> Parameter = new ArrayList<>();
            Parameter.add(new Class_params("action", "canSubscribed"));
            Parameter.add(new Class_params("pack_id", packId));
            return WS.Request("/tournement.html", Parameter);
        }

        @Override
        protected void onPostExecute(String ResultJSON) {
            Log.d("SubsyD","Subs1_"+ResultJSON);
            // The spinner is hidden before the result is examined and shown again only when the
            // next step starts. This way it stays hidden on every stop, including a JSON parse
            // failure.
            prog_circle.setVisibility(View.INVISIBLE);

            if (ResultJSON.equals("404")) {
                WS.Error404();
            }
            else {
                try {
                    JSONObject responseObj = new JSONObject(ResultJSON);
                    // equalsIgnoreCase lets "CANSUBSCRIBE" pass as well. A response without
                    // "status" makes getString throw, which ends the chain silently in the catch
                    // block.
                    if(responseObj.getString("status").equalsIgnoreCase("canSubscribe")) {
                        prog_circle.setVisibility(View.VISIBLE);
                        new SubscribeProcess2(SubscribeToTour.this).execute();
                    }
                    else{
                        Toast.makeText(SubscribeToTour.this, "Le nombre maximal des participants est atteint!!!", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The second step checks whether this user is already in the pack.
     */
    private class SubscribeProcess2 extends AsyncTask<String, Void, String> {

        //Constructor
        public SubscribeProcess2(Activity pActivity) {
        }

        @Override
        protected String doInBackground(String... args) {

            List<Class_params> Parameter = new ArrayList<>();
            Parameter.add(new Class_params("action", "isSubscribed"));
            Parameter.add(new Class_params("pack_id", packId));
            // user_id joins the request from this step onward.
            Parameter.add(new Class_params("user_id", userId));
            return WS.Request("/tournement.html", Parameter);
        }

        @Override
        protected void onPostExecute(String ResultJSON) {
            Log.d("SubsyD","Subs2_"+ResultJSON);
            prog_circle.setVisibility(View.INVISIBLE);

            if (ResultJSON.equals("404")) {
                WS.Error404();
            }
            else {
                try {
                    JSONObject responseObj = new JSONObject(ResultJSON);
                    // This step also proceeds only on "canSubscribe". Any other status is reported
                    // as an existing subscription.
                    if(responseObj.getString("status").equalsIgnoreCase("canSubscribe")) {
                        prog_circle.setVisibility(View.VISIBLE);
                        new SubscribeProcess3(SubscribeToTour.this).execute();
                    }
                    else{
                        Toast.makeText(SubscribeToTour.this, "Vous etes deja inscrit!!!", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //Tache qui enregistre l'inscription au tournoi
    private class SubscribeProcess3 extends AsyncTask<String, Void, String> {

        //Constructor
        public SubscribeProcess3(Activity pActivity) {
        }

        /**
         * The last step saves the subscription for the pack and user.
         */
        @Override
        protected String doInBackground(String... args) {

            List<Class_params> Parameter = new ArrayList<>();
            Parameter.add(new Class_params("action", "saveSubscriber"));
            Parameter.add(new Class_params("pack_id", packId));
            Parameter.add(new Class_params("user_id", userId));
            return WS.Request("/tournement.html", Parameter);
        }

        @Override
        protected void onPostExecute(String ResultJSON) {
            Log.d("SubsyD","Subs3_"+ResultJSON);

            // As the last step, it always hides the spinner, whatever the outcome.
            prog_circle.setVisibility(View.INVISIBLE);
            if (ResultJSON.equals("404")) {
                WS.Error404();
            }
            else {
                try {
                    JSONObject responseObj = new JSONObject(ResultJSON);
                    // There are three outcomes: "subscribedSuccess" confirms, "alreadysubscribed"
                    // repeats the duplicate message, and any other status is shown as the pack
                    // being full.
                    if(responseObj.getString("status").equalsIgnoreCase("subscribedSuccess")) {
                        Toast.makeText(SubscribeToTour.this, "Les administrateurs ont reçu votre inscription vous allez recevoir un email de confirmation !", Toast.LENGTH_SHORT).show();
                    }
                    else if(responseObj.getString("status").equalsIgnoreCase("alreadysubscribed")){
                        Toast.makeText(SubscribeToTour.this, "Vous etes deja inscrit!!!", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(SubscribeToTour.this, "Le nombre maximal des participants est atteint!!!!!!", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    //Retour vers l'activite des tournois
    @Override
    public void onBackPressed() {
        // Back always opens TournamentActivity with a left-slide animation and finishes this
        // screen, rather than returning to whatever screen started it.
        Intent intent = new Intent(this, TournamentActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        this.finish();
    }

}
