/*
 * Fetches a list of rooms from the web service, shows them as a grid of cards in equal-width rows,
 * lets the user add a room with an amount, and opens TableActivity for the card that is tapped.
 * onCreate sets up the screen, picks how many cards go in a row from the screen size, creates the
 * session and web service helpers, applies the stored language and starts GetRoom. GetRoom posts
 * action=get to /room.html and passes the returned data array to ShowList. SetRoom posts
 * action=set with the typed amount, then clears the grid and rebuilds it from the response.
 * Session, WS, the three layouts and the row counters are fields shared by these steps.
 */
package com.synoren.garame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synoren.garame.Config.Class_connexion;
import com.synoren.garame.Config.Class_params;
import com.synoren.garame.Config.Class_session;
import com.synoren.garame.Config.Class_webservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomActivity  extends AppCompatActivity {
    Class_session Session;
    Class_webservice WS ;
    LinearLayout liste_room;
    LinearLayout list_item;
    LinearLayout add_room;
    int nb_parLign ;
    int nbTotaltable ;
    /**
     * Cards per row. onCreate replaces the initial 4 before any list is built: 4 on normal-size
     * screens, 3 on every other size.
     */
    int nb_TableParlign=4;
    /**
     * Number of rows. ShowList recomputes it on each call as the room count divided by cards per
     * row, rounded up.
     */
    int nblign;
    /**
     * The lint suppression covers the fixed landscape orientation set below.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);


    /* Verification de la connexion */
        Class_connexion cd = new Class_connexion(getApplicationContext());
        // This check runs before any web request is started further down.
        cd.testConnexion(RoomActivity.this);

        // The mask keeps only the size bits of screenLayout, so the test below compares against
        // the small, normal, large or xlarge values alone.
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        if(size  == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            nb_TableParlign = 4;
        }
        else{
            nb_TableParlign=3;
        }

        // liste_room receives the generated rows. list_item and add_room are swapped in visibility
        // to switch between the list and the add form.
        liste_room = findViewById(R.id.liste_room);
        list_item = findViewById(R.id.list_item);
        add_room = findViewById(R.id.add_room);

        /* Recuperer les donnees persistante */
        Session = new Class_session(this);

        /* web service*/
        WS = new Class_webservice(this);

        /* langue*/
        setLocal( Session.getLang() );

        /* Construire la liste */
        new GetRoom(this).execute();

        /* Bouton Annuler */
        Button btn_cancel = findViewById(R.id.btn_cancel);
        // Cancel only switches back to the list. Nothing is sent to the server.
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                list_item.setVisibility(View.VISIBLE);
                add_room.setVisibility(View.GONE);
            }
        });

        /* Bouton Valider */
        Button btn_add = findViewById(R.id.btn_add);
        // SetRoom reads the amount field itself when it runs. Nothing checks the value here.
        btn_add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                /* Ajout d'une ligne */
                new SetRoom(RoomActivity.this).execute();
            }
        });
    }

    /**
     * The language goes to three places: the session, the JVM default locale with the resource
     * configuration, and the "My_Lang" key in the "Setting" preferences. The layout set at the top
     * of onCreate was inflated before this call, so it keeps its loaded text. Resources read
     * later, such as the room cards and the devise string, use the new locale.
     */
    private void setLocal(String lang){
        /* Sauvegarde */
        Session.setLang(lang);
        /* Structure */
        Locale local = new Locale(lang);
        Locale.setDefault(local);
        Configuration config = new Configuration();
        config.locale = local;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        SharedPreferences p = getSharedPreferences("Setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        e.putString("My_Lang", lang);
        e.apply();
    }

    /**
     * The constructor ignores its argument. The request runs in the background, and the views are
     * built in onPostExecute on the main thread.
     */
    private class GetRoom extends AsyncTask<String, Void, String> {

        public GetRoom(Activity activity) {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... args) {
            // Construction
            List<Class_params> Parameter = new ArrayList<Class_params>();
            Parameter.add(new Class_params("action",
                    "get"));
            /* Execution */
            return  WS.Request("/room.html",Parameter);
        }

        @Override
        protected void onPostExecute(String ResultJSON) {
            Log.d("WS@II_0", "ATO_"+ResultJSON );
            // WS.Request signals a missing page with the literal text "404". Any other result is
            // parsed as JSON with a status field, a message on error and a data array otherwise.
            if(ResultJSON.equals("404"))
            {
                WS.Error404();
            }
            else{
                try {
                    JSONObject jsonObject = new JSONObject(ResultJSON);
                    // Any status other than "error" is treated as success, so "data" must be
                    // present.
                    if ( jsonObject.getString("status").equals("error") ){
                        WS.Error500(jsonObject.getString("message"));
                    }else{
                        // construire la liste
                        ShowList(jsonObject.getJSONArray("data"));
                    }

                } catch (JSONException e) { }
            }
        }
    }

    /**
     * Same request and response handling as GetRoom, with action=set and the amount added. A
     * success reply carries both a message and the full refreshed room list.
     */
    private class SetRoom extends AsyncTask<String, Void, String> {

        public SetRoom(Activity activity) {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... args) {
            // Construction
            List<Class_params> Parameter = new ArrayList<Class_params>();
            Parameter.add(new Class_params("action",
                    "set"));
            /* Execution */
            EditText edt_money = findViewById(R.id.edt_money);
            // The amount is sent exactly as typed, as text. An empty field sends an empty value.
            Parameter.add(new Class_params("money",
                    edt_money.getText().toString()));
            return  WS.Request("/room.html",Parameter);
        }

        @Override
        protected void onPostExecute(String ResultJSON) {
            if(ResultJSON.equals("404"))
            {
                WS.Error404();
            }
            else{
                try {
                    JSONObject jsonObject = new JSONObject(ResultJSON);
                    if ( jsonObject.getString("status").equals("error") ){
                        WS.Error500(jsonObject.getString("message"));
                    }else{
                        // ShowList only appends rows. Without removeAllViews, the old grid would
                        // stay above the new one.
                        WS.Succes200(jsonObject.getString("message"));
                        // construire la liste
                        liste_room.removeAllViews();
                        ShowList(jsonObject.getJSONArray("data"));
                        // After a successful add, the form is hidden and the refreshed list is
                        // shown.
                        list_item.setVisibility(View.VISIBLE);
                        add_room.setVisibility(View.GONE);
                    }
                } catch (JSONException e) { }
            }
        }
    }
    /*  Construit la liste des tables */
    @SuppressLint("ResourceType")
    private void ShowList(JSONArray dataJSON) throws JSONException {
        // Declaration
        LinearLayout[] tr_head ;
        View[] roomForm ;


        // compter gives each card or filler a sequential id starting at 0. RoomNb indexes into
        // dataJSON and advances for fillers too.
        int compter = 0;
        int RoomNb=0;

        // nombre total de table
        this.nbTotaltable= dataJSON.length();

        // nombre de lignes selon le nombre de table par ligne
        this.nblign = (this.nbTotaltable % this.nb_TableParlign !=0) ?
                ((this.nbTotaltable / this.nb_TableParlign)+1) :
                (this.nbTotaltable/this.nb_TableParlign);


        // Worked example: 10 rooms at 4 per row gives 10 % 4 = 2, which is not zero, so 10 / 4 + 1
        // = 3 rows. The third row holds 2 cards and 2 fillers. With 0 rooms, no rows are created
        // and nothing is added.
        tr_head = new LinearLayout[this.nblign];

        for(int i=0; i< this.nblign; i++){
            tr_head[i] = new LinearLayout(getApplicationContext());
            // Row ids start at 1 while card ids start at 0, so a row and a card can share an id.
            tr_head[i].setId(i+1);
            //Params
            LinearLayout.LayoutParams params_tr = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            tr_head[i].setLayoutParams(params_tr);
            tr_head[i].setOrientation(LinearLayout.HORIZONTAL);

           /* Liste de table par ligne */
            nb_parLign = this.nb_TableParlign;
            // A new array is made for each row. It only holds the views until they are added to
            // the row.
            roomForm = new View[nb_parLign];
            for (int c=0; c < nb_parLign ; c++)
            {
                // Once every room is placed, the remaining slots get empty layouts. This keeps the
                // last row's cards the same width as those in full rows.
                if (RoomNb < this.nbTotaltable) {
                    /* Inflater table */
                    roomForm[c] =  getLayoutInflater().inflate(R.layout.room_linear, null);
                    roomForm[c].setId(compter);
                    compter++;
                    // Declared final so the click listener below keeps this card's own room
                    // object.
                    final JSONObject roomO = dataJSON.getJSONObject(RoomNb);

                    /* Elements suivant l'id */
                    TextView room_prix = roomForm[c].findViewById(R.id.room_prix);
                    LinearLayout  go_to_room = roomForm[c].findViewById(R.id.go_to_room);

                    /* Recuperation d'information */
                    room_prix.setText(roomO.getString("priceroom"));

                    /* Action suivant l'id */
                    go_to_room.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try{
                                // The room id and price are stored in the session before
                                // TableActivity opens. A missing key prints the stack trace and
                                // the navigation still goes ahead.
                                Session.setRoom( roomO.getString("id_room") ) ;
                                Session.setRoomP( roomO.getString("priceroom") );
                            }catch(JSONException e) {
                                e.printStackTrace();
                            }

                            // The session's table value is reset to 0 each time a room is opened.
                            Session.settablee(0);

                            Intent i = new Intent(RoomActivity.this, TableActivity.class);
                            try{
                                // The extra is the price followed by the devise string, for
                                // example "500" followed by that string's text.
                                i.putExtra("money",roomO.getString("priceroom")+
                                        getResources().getString(R.string.devise));
                            }catch(JSONException e) {
                                e.printStackTrace();
                            }
                            startActivity(i);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                    });

                    //params
                    LinearLayout.LayoutParams params_card = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Width 0 with weight 1 splits the row width equally among its slots. Height
                    // is a fixed 320 pixels, with 7 pixels of margin on each side.
                    params_card.width = 0;
                    params_card.weight = 1.00f;
                    params_card.height = 320;
                    params_card.setMargins(7, 7, 7, 7);
                    roomForm[c].setLayoutParams(params_card);
                    //Ajout a la ligne
                    tr_head[i].addView(roomForm[c]);
                }else{
                    LinearLayout vide =new LinearLayout(getApplicationContext());
                    vide.setId(compter);
                    compter++;
                    // Params
                    LinearLayout.LayoutParams params_card = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Same sizing as a real card, so a filler takes exactly one card's share of
                    // the row.
                    params_card.width = 0;
                    params_card.weight = 1.00f;
                    params_card.height = 320;
                    params_card.setMargins(7, 7, 7, 7);
                    vide.setLayoutParams(params_card);
                    //Ajout a la ligne
                    tr_head[i].addView( vide );
                }

                // Ajout d'un element par ligne
                RoomNb++;

                // A row is added to liste_room only after its last slot is filled, so each row is
                // appended once and complete.
                if ( c ==(nb_parLign -1) ) {
                    liste_room.addView(tr_head[i]);
                }
            }
        }
    }
    /* vers la page precedente */
    @Override
    public void onBackPressed() {
        // Back always opens HomeActivity explicitly and finishes this activity, instead of
        // returning to whatever screen came before.
        Intent i = new Intent(RoomActivity.this, HomeActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

}
