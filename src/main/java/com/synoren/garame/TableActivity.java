/*
 * Shows the tables of the room stored in the session as pages of a landscape ViewPager, and lets
 * the user create a new table. onCreate opens the socket.io connection, sets the header and
 * locale, refreshes the user's credit through a login request, loads the table list with GetTable
 * and wires the add-table form. GetTable fills the pager, binds the arrow buttons and registers a
 * "freeplaces" socket listener. That listener starts ReloadTable, which keeps the current page in
 * cur across the refresh. SetTable posts the form and restarts the activity on success, and
 * onDestroy detaches the socket listener that GetTable stored in freeplaces.
 */
package com.synoren.garame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.synoren.garame.Config.Class_connexion;
import com.synoren.garame.Config.Class_params;
import com.synoren.garame.Config.Class_session;
import com.synoren.garame.Config.Class_sha1;
import com.synoren.garame.Config.Class_webservice;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableActivity extends AppCompatActivity {
    /**
     * Table list from the last successful get. The arrow listeners read its length as the page
     * count, and ReloadTable replaces it before swapping adapters.
     */
    JSONArray data ;
    LinearLayout Ladd_table;
    EditText edt_tablename,edt_nbplace,edt_code;
    Spinner edt_access;
    TextView add_table;
    Button btn_cancel,btn_add;
    LinearLayout list_item;
    /**
     * Assigned only in GetTable's success branch. ReloadTable and the socket listener both use it,
     * and they can only start after that assignment.
     */
    ViewPager viewPager ;
    /**
     * Header text "Room <money extra or session value> > Table ". It is built once in onCreate and
     * handed to every ViewPagerAdapter this screen creates.
     */
    String En_tete;
    Class_session Session;
    private Socket mSocket ;
    Class_webservice WS ;
    Class_sha1 sha1 ;
    /**
     * Page index read on the UI thread just before a socket-triggered reload, so ReloadTable can
     * put the pager back on the same page.
     */
    int cur ;
    /**
     * Kept so onDestroy can remove exactly this listener. It stays null if GetTable never reaches
     * its success branch.
     */
    Emitter.Listener freeplaces;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.activity_table);

        Class_connexion cd = new Class_connexion(getApplicationContext());
        cd.testConnexion(TableActivity.this);
        try {
            // The socket connects here, but it gets its "freeplaces" listener only once GetTable
            // succeeds.
            mSocket =  IO.socket(getResources().getString(R.string.io_link));
        } catch (URISyntaxException e) {

        }
        mSocket.connect();
        Session = new Class_session(TableActivity.this);
        sha1 = new Class_sha1() ;
        TextView en_tete = findViewById(R.id.en_tete);
        Intent mIntent = getIntent();

        // A "money" extra, when present, wins and is saved to the session. A later start without
        // it, such as SetTable's self-restart, then builds the same header from the session.
        if (mIntent.getStringExtra("money")!= null){
            Session.setEn_tete(mIntent.getStringExtra("money"));
            En_tete = "Room "+mIntent.getStringExtra("money")+" > Table ";
        }else{
            En_tete = "Room "+Session.En_tete()+" > Table ";
        }
        en_tete.setText(En_tete);


        WS = new Class_webservice(TableActivity.this);
        setLocal(Session.getLang());

        try {
            // The cached credit from the stored user info is set first, and getMoney then
            // overwrites it with the server's value. If the stored JSON does not parse, getMoney
            // is never started.
            JSONObject  jsonObject = new JSONObject(Session.getUserInfo());
            Session.setMoney(jsonObject.getString("credit"));
            new getMoney(TableActivity.this).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // GetTable and setAddTable are independent: the form wiring only touches the form views
        // and the spinner, not the pager or data.
        new GetTable(TableActivity.this).execute();
        setAddTable();





    }



    /**
     * Applies the language in four places: the session, the default Locale, the base context's
     * resource configuration (so later resource lookups use it), and "My_Lang" in the private
     * "Setting" preferences. onCreate passes the session's own language, so the session write
     * stores the value it already held.
     */
    private void setLocal(String lang) {
        Session.setLang(lang);
        Locale local = new Locale(lang);
        Locale.setDefault(local);
        Configuration configuration = new Configuration();
        //noinspection deprecation
        configuration.locale = local;
        //noinspection deprecation
        getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
        SharedPreferences.Editor editor = getSharedPreferences("Setting", Context.MODE_PRIVATE).edit();
        editor.putString("My_Lang", lang);
        editor.apply();
    }

    /**
     * Wires the add-table form. add_table and btn_cancel swap visibility between the form
     * (Ladd_table) and the table list (list_item), the access spinner toggles the code field, and
     * btn_add starts SetTable.
     */
    private   void setAddTable(){

        edt_tablename=findViewById(R.id.edt_tablename);
        edt_nbplace=findViewById(R.id.edt_nbplace);
        edt_code=findViewById(R.id.edt_code);

        add_table = findViewById(R.id.add_table);
        btn_cancel = findViewById(R.id.btn_cancel);
        btn_add = findViewById(R.id.btn_add);
        list_item = findViewById(R.id.list_item);
        Ladd_table = findViewById(R.id.Ladd_table);


        add_table.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               Ladd_table.setVisibility(View.VISIBLE);
               list_item.setVisibility(View.GONE);


            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                list_item.setVisibility(View.VISIBLE);
                Ladd_table.setVisibility(View.GONE);

            }
        });


        edt_access = findViewById(R.id.edt_access);
        // Spinner entries come from the access_spiner string array. The selection listener below
        // compares the selected text, so the literal "all" must match one entry exactly.
        ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(TableActivity.this, android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.access_spiner));
        myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        edt_access.setAdapter(myAdapter);
        edt_access.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Choosing "all" hides and empties the code field, so SetTable then hashes
                        // an empty string. Any other entry shows the field so a code can be typed.
                        if (edt_access.getSelectedItem().toString().equals("all")) {
                            edt_code.setVisibility(View.GONE);
                            edt_code.setText("");
                        }else{
                            edt_code.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new TableActivity.SetTable(TableActivity.this).execute();

            }
        });


    }

    @Override
    public void onBackPressed() {
        // Back always goes to RoomActivity with a left-to-right slide and finishes this screen,
        // rather than popping the back stack.
        startActivity(new Intent(TableActivity.this, RoomActivity.class));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only this screen's listener goes: IO.socket hands every screen the same socket.
        if (freeplaces != null) mSocket.off("freeplaces", freeplaces);
    }






    /**
     * Posts the add-table form with action "set" while a progress dialog blocks the screen.
     */
    private class SetTable extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog;

        public SetTable(Activity activity) {
            dialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Please wait...");
            dialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            List<Class_params> Parameter = new ArrayList<>();

            Parameter.add(new Class_params("action","set"));
            String room = Session.getRoom();
            Parameter.add(new Class_params("id_room",room));
            String tableName = edt_tablename.getText().toString();
            Parameter.add(new Class_params("table_name",tableName));
            // The seat count sent is always "5", whatever the form holds.
            Parameter.add(new Class_params("nb_place","5"));
            String accessType = edt_access.getSelectedItem().toString();
            Parameter.add(new Class_params("access_type",accessType));
            // The code is sent only as its SHA-1 from Class_sha1. If hashing throws, code_table is
            // left out and the request is still sent without it.
            try {
                String sh1 = sha1.SHA1(edt_code.getText().toString());
                Parameter.add(new Class_params("code_table",sh1));
            } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            return WS.Request("/table.html",Parameter);
        }

        @Override
        protected void onPostExecute(String results) {
            JSONObject jsonObject;
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // WS.Request reports failure as the string "404", which is checked before any JSON
            // parsing. A reply that is not valid JSON is dropped silently by the empty catch.
            if (results.equals("404")) {
                WS.Error404();
            } else {

                try {
                    jsonObject = new JSONObject(results);
                    String status =  jsonObject.getString("status");

                    // Any status other than "error" counts as success. The activity then starts a
                    // fresh copy of itself and finishes, so onCreate and GetTable reload the list
                    // including the new table, and the old instance's onDestroy drops its socket
                    // listener.
                    switch(status) {
                        case "error":
                            WS.Error500(jsonObject.getString("message"));
                            break;
                        default:
                            WS.Succes200(jsonObject.getString("message"));

                            startActivity(new Intent(getApplicationContext(), TableActivity.class));
                            finish();

                    }

                } catch (JSONException e) {
                }
            }

        }
    }



    /**
     * Maps animation time t to 1 - e^(-t/amplitude)·cos(frequency·t), which starts at 0,
     * overshoots and settles at 1. With GetTable's values 0.1 and 15: t=0 gives 0, t=0.1 gives
     * about 1 - 0.368·0.071 ≈ 0.97, t=0.2 gives about 1 + 0.135·0.99 ≈ 1.13, and at t=1 the factor
     * e^-10 leaves about 1.0000.
     */
    public class MyBounceInterpolator implements Interpolator {
        /**
         * The only constructor always overwrites these starting values.
         */
        private double mAmplitude = 1;
        private double mFrequency = 10;

        public MyBounceInterpolator(double amplitude, double frequency) {
            mAmplitude = amplitude;
            mFrequency = frequency;
        }

        public float getInterpolation(float time) {
            return (float) (-1 * Math.pow(Math.E, -time/ mAmplitude) *
                    Math.cos(mFrequency * time) + 1);
        }
    }


    /**
     * Sends the same "get" request as GetTable but is started only from the freeplaces listener.
     * It swaps a new adapter into the existing pager and keeps the arrow and socket listeners that
     * GetTable bound.
     */
    private class ReloadTable extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog;

        public ReloadTable(Activity activity) {
            dialog = new ProgressDialog(activity);
        }

        /**
         * No dialog is shown, so the background refresh runs without blocking the screen.
         */
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... args) {
            List<Class_params> Parameter = new ArrayList<>();

            Parameter.add(new Class_params("action","get"));
            Parameter.add(new Class_params("room",Session.getRoom()));
            return WS.Request("/table.html",Parameter);
        }

        @Override
        protected void onPostExecute(String results) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            Log.d("table_act1","Ato1_"+results);
            if (results.equals("404")) {
                WS.Error404();
            } else {
                JSONObject jsonObject ;
                try {
                    jsonObject = new JSONObject(results);
                    String status =  jsonObject.getString("status");

                    // An "error" status is ignored here, unlike in GetTable, so a failed refresh
                    // leaves the old pages and shows no message.
                    switch(status) {
                        case "error":
                            break;
                        default:
                            // data is replaced before the new adapter is set, so the arrow
                            // listeners from GetTable bound-check against the new table count.
                            data = jsonObject.getJSONArray("data");
                            Session.setlisteTable(jsonObject.getString("data"));
                            ViewPagerAdapter adapter = new ViewPagerAdapter(TableActivity.this,En_tete);
                            viewPager.setAdapter(adapter);
                            // A newly set adapter starts the pager at the first page, so cur is
                            // needed to return the user to the page they were viewing.
                            viewPager.setCurrentItem(cur);
                    }

                } catch (JSONException e) {
                }
            }
        }
    }



    /**
     * First load of the table list. On success it looks up the pager and binds every listener that
     * later refreshes rely on.
     */
    private class GetTable extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog;

        public GetTable(Activity activity) {
            dialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... args) {
            List<Class_params> Parameter = new ArrayList<>();

            Parameter.add(new Class_params("action","get"));
            Parameter.add(new Class_params("room",Session.getRoom()));
            return WS.Request("/table.html",Parameter);
        }

        @Override
        protected void onPostExecute(String results) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            Log.d("table_act","Ato_"+results);
            if (results.equals("404")) {
                WS.Error404();
            } else {
                JSONObject jsonObject ;
                try {
                    jsonObject = new JSONObject(results);
                    String status =  jsonObject.getString("status");

                    switch(status) {
                        case "error":
                            WS.Error500(jsonObject.getString("message"));

                            break;
                        default:

                            // One bounce animation, repeating forever, is shared by both arrows.
                            // It runs while an arrow is visible and is cleared whenever that arrow
                            // is hidden.
                            Animation myAnim = AnimationUtils.loadAnimation(TableActivity.this, R.anim.bounce);

                            MyBounceInterpolator interpolator = new MyBounceInterpolator(0.1, 15);
                            myAnim.setInterpolator(interpolator);
                            myAnim.setRepeatCount(Animation.INFINITE);

                            data = jsonObject.getJSONArray("data");

                            // The raw data array text is also stored in the session, the same way
                            // ReloadTable stores it.
                            Session.setlisteTable(jsonObject.getString("data"));
                            viewPager = findViewById(R.id.viewPager);

                            ViewPagerAdapter adapter = new ViewPagerAdapter(TableActivity.this,En_tete);
                            viewPager.setAdapter(adapter);

                            // Reload the tables when the server reports a change in free places
                            mSocket.on("freeplaces", freeplaces = new Emitter.Listener() {

                                @Override
                                public void call(Object... args) {
                                    // Socket events arrive off the main thread, so reading the
                                    // current page and starting ReloadTable are posted to the UI
                                    // thread. Every event triggers a full reload.
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            cur = viewPager.getCurrentItem();
                                            new TableActivity.ReloadTable(TableActivity.this).execute();
                                        }
                                    });
                                }
                            });

                            // The first arrow state is computed before the jump below, while the
                            // pager is still on page 0. Prev hides, and next hides only when there
                            // is exactly one table. With an empty list next stays visible, but its
                            // click cannot move because 0 + 1 < 0 is false.
                            ImageView prev = findViewById(R.id.Prev);
                            ImageView next = findViewById(R.id.Next);
                            if (viewPager.getCurrentItem() == 0) {
                                prev.setVisibility(View.GONE);
                            } else {
                                prev.setVisibility(View.VISIBLE);
                            }
                            if (viewPager.getCurrentItem() == data.length() - 1) {
                                next.setVisibility(View.GONE);
                            } else {
                                next.setVisibility(View.VISIBLE);
                            }
                            // Smooth-scrolls to the page index returned by Session.tablee(), after
                            // the initial arrow state was set for page 0.
                            viewPager.setCurrentItem(Session.tablee(), true);
                            prev.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {

                                    // Steps back only when not already on the first page, then
                                    // works out both arrows from the new position. For example,
                                    // with 4 tables, moving from page 1 to 0 hides prev and keeps
                                    // next visible and bouncing.
                                    if (viewPager.getCurrentItem() - 1 >= 0)
                                        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                                    if (viewPager.getCurrentItem() == 0) {

                                        prev.setVisibility(View.GONE);
                                        prev.clearAnimation();
                                    } else {
                                        prev.setVisibility(View.VISIBLE);
                                        prev.startAnimation(myAnim);
                                    }
                                    if (viewPager.getCurrentItem() == data.length() - 1) {
                                        next.clearAnimation();
                                        next.setVisibility(View.GONE);
                                    } else {
                                        next.setVisibility(View.VISIBLE);
                                        next.startAnimation(myAnim);
                                    }


                                }
                            });

                            next.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {

                                    // Mirrors prev: it advances only while the next index is below
                                    // data.length(). With 4 tables, reaching page 3 hides next and
                                    // leaves prev bouncing.
                                    if (viewPager.getCurrentItem() + 1 < data.length())
                                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                                    if (viewPager.getCurrentItem() == 0) {
                                        prev.setVisibility(View.GONE);
                                        prev.clearAnimation();
                                    } else {
                                        prev.setVisibility(View.VISIBLE);
                                        prev.startAnimation(myAnim);
                                    }
                                    if (viewPager.getCurrentItem() == data.length() - 1) {
                                        next.clearAnimation();
                                        next.setVisibility(View.GONE);
                                    } else {
                                        next.setVisibility(View.VISIBLE);
                                        next.startAnimation(myAnim);
                                    }
                                }
                            });
                            // onPageScrolled fires for swipes and programmatic scrolls alike, so
                            // the arrows follow every move, not only button clicks. Each callback
                            // restarts the bounce on whichever arrows are visible.
                            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageScrolled(int i, float v, int i1) {
                                    if (viewPager.getCurrentItem() == 0) {
                                        prev.setVisibility(View.GONE);
                                        prev.clearAnimation();

                                    } else {
                                        prev.setVisibility(View.VISIBLE);
                                        prev.startAnimation(myAnim);

                                    }
                                    if (viewPager.getCurrentItem() == data.length() - 1) {
                                        next.clearAnimation();
                                        next.setVisibility(View.GONE);
                                    } else {
                                        next.setVisibility(View.VISIBLE);
                                        next.startAnimation(myAnim);
                                    }
                                }

                                @Override
                                public void onPageSelected(int i) {

                                }

                                @Override
                                public void onPageScrollStateChanged(int i) {

                                }
                            });




                    }


                } catch (JSONException e) {
                }
            }
        }
    }


    /**
     * Refreshes the session credit by repeating the login with the pseudo and password saved in
     * the user info. The Activity argument is not used.
     */
    private class getMoney extends AsyncTask<String, Void, String> {


        public getMoney(Activity activity) {


        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... args) {
            List<Class_params> Parameter = new ArrayList<>();
            JSONObject jsonObject;
            // If the stored user info does not parse, the request is still sent with whatever
            // parameters were added before the failure.
            try {
                jsonObject = new JSONObject(Session.getUserInfo());
                Parameter.add(new Class_params("user_garame", jsonObject.getString("user_pseudo")));
                Parameter.add(new Class_params("pwd_garame", jsonObject.getString("user_password")));
                // The stored password is sent unchanged, together with pwd_sh1 set to "true".
                Parameter.add(new Class_params("pwd_sh1", "true"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return WS.Request("/login.html", Parameter);
        }

        @Override
        protected void onPostExecute(String results) {
            // Only the credit inside the response's data object is kept. A "404", an "error"
            // status or malformed JSON leaves the cached credit from onCreate in place and shows
            // no message.
            if (!results.equals("404")) {

                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(results);

                    String status = jsonObject.getString("status");
                    if (!status.equals("error")) {
                        jsonObject = jsonObject.getJSONObject("data");
                        Session.setMoney(jsonObject.getString("credit"));

                        Log.d("Money_Table",jsonObject.getString("credit"));

                    }


                } catch (JSONException e) {

                }
            }
        }
    }

}
