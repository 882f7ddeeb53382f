/*
 * Shows the signed-in user's game history and purchases on a full-screen landscape screen.
 * onCreate reads the stored user JSON to get the credentials, name and avatar, and fills the
 * header. It then starts GetHistory, which sends the credentials off the main thread. Back on the
 * main thread, GetHistory merges the two returned arrays by date into the parallel field arrays
 * and inflates one row per entry. The fields etat, dateA, roomA, tableA, prixA and typeA share one
 * index, so entry i of each array describes the same row. Pressing back goes to HomeActivity
 * rather than the previous screen.
 */
package com.synoren.garame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.synoren.garame.Config.Class_params;
import com.synoren.garame.Config.Class_session;
import com.synoren.garame.Config.Class_webservice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoriqueActivity extends AppCompatActivity {

    Class_session Session;
    Class_webservice WS;
    /**
     * Allocated in onPostExecute to the merged entry count. etat holds -1, 0 or 1 and decides
     * which row layout is used.
     */
    int [] etat;
    String [] dateA ;
    String []roomA ;
    String [] tableA ;
    String []prixA;
    String [] typeA;
    /**
     * doInBackground reads these, so onCreate must set them before GetHistory executes. If the
     * session JSON fails to parse, they stay null.
     */
    String psw, mail;
    LinearLayout gridView;
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historique);
        Session = new Class_session(this);
        WS = new Class_webservice(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        JSONObject userObject = null;
        try {
            // psw takes the "user_password" value and mail takes the "user_pseudo" value; both are
            // sent as the request credentials.
            userObject = new JSONObject(Session.getUserInfo());
            psw = userObject.getString("user_password");
            mail = userObject.getString("user_pseudo");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView money = findViewById(R.id.money);
        TextView txt_name = findViewById(R.id.txt_name);
        // The balance comes from the session, not from the history response, and the devise
        // resource is appended after it.
        money.setText(Session.getMoney() + " "+getResources().getString(R.string.devise));

        ImageView photo = findViewById(R.id.photo);
        final OkHttpClient client = new OkHttpClient.Builder()
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .build();

        Picasso.Builder builder = new Picasso.Builder(getApplicationContext());
        builder.downloader(new OkHttp3Downloader(client));
        builder.build();

        try {

            // The avatar URL is the img_link resource followed by the user_avatar value. The back
            // drawable shows until the image loads, and the image is passed through
            // CircleTransform.
            Picasso.get().load(getResources().getString(R.string.img_link)+userObject.getString("user_avatar"))
                    .placeholder(getApplicationContext().getResources().getDrawable(R.drawable.back)) // for Image
                    .transform(new CircleTransform()).into(photo);

            txt_name.setText(userObject.getString("user_name")+" "+userObject.getString("user_lastname")+" ("+userObject.getString("user_pseudo")+")");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Started last, so the credentials and header are ready before the task runs.
        new GetHistory(this).execute();
    }
    @Override
    public void onBackPressed()
    {
        // Opens HomeActivity with a left-to-right slide, then finishes this activity so it is
        // removed from the back stack.
        Intent a = new Intent(this,HomeActivity.class);
        startActivity(a);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    /**
     * Shows a progress dialog, fetches history on a background thread, then builds the rows on the
     * main thread. The dialog is created with the activity passed in, so it belongs to that
     * activity.
     */
    private class GetHistory extends AsyncTask<String, Void, String> {

        private ProgressDialog dialog;

        public GetHistory(Activity activity) {
            dialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Please wait...");
            dialog.show();

        }
        @Override
        protected String doInBackground(String... params) {

            List<Class_params> Parameter = new ArrayList<>();
            Parameter.add(new Class_params("user_garame", mail));
            Parameter.add(new Class_params("pwd_garame", psw));
            // The response string goes unchanged to onPostExecute as ResultJSON.
            return WS.Request("/gethistory.html", Parameter);
        }
        @Override
        protected void onPostExecute(String ResultJSON) {

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // The literal "404" result is handled before any JSON parsing, because it is not a
            // JSON body.
            if(ResultJSON.equals("404")) {
                WS.Error404();

            } else {
                try {
                    JSONObject jsonObject = new JSONObject(ResultJSON);


                    // Any other status value falls through to the data branch.
                    if(jsonObject.getString("status").equals("error")) {

                        WS.Error500(jsonObject.getString("message"));

                    } else {
                        JSONObject ja = jsonObject.getJSONObject("data");
                        JSONArray jahyst = ja.getJSONArray("hyst");
                        JSONArray trans = ja.getJSONArray("trans");

                        // Every entry from both arrays becomes exactly one row, so nb is their
                        // combined length.
                        int nb = jahyst.length() + trans.length();

                        etat = new int[nb];
                        dateA = new String[nb] ;
                        roomA = new String[nb] ;
                        tableA = new String[nb] ;
                        prixA= new String[nb];
                        typeA = new String[nb];

                        // nbH and nbT are the next unread positions in jahyst and trans. Each loop
                        // step advances exactly one of them.
                        int nbH = 0;
                        int nbT = 0;

                        JSONObject joH = null;
                        JSONObject joT = null;

                        // Merge game history and transactions by date; an exhausted list uses a far-future date
                        for(int i = 0; i<nb; i++) {
                            long dateH;
                            joH = null;
                            joT = null;


                            // An exhausted list gets the far-future sentinel so the other list's
                            // entry always wins. Both lists cannot be exhausted inside the loop,
                            // because it runs nb times and each step consumes one entry.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            if(nbH<jahyst.length()) {
                                joH = jahyst.getJSONObject(nbH);
                                dateH = sdf.parse(joH.getString("date")).getTime();
                            } else {
                                dateH = sdf.parse("2222-12-30 23:59:59").getTime();
                            }


                            long dateT;
                            if(nbT<trans.length()) {
                                joT = trans.getJSONObject(nbT);
                                dateT = sdf.parse(joT.getString("date_transaction")).getTime();
                            } else {
                                dateT = sdf.parse("2222-12-30 23:59:59").getTime();
                            }


                            // Ties go to the transaction, because only a strictly earlier game
                            // date wins. Example: game dates at 10:00 and 12:00 and one
                            // transaction at 11:00 give nb 3 and the order game, transaction,
                            // game. The output is in ascending order only if both input arrays
                            // already are.
                            if (dateH < dateT) {
                                String date = joH.getString("date");

                                SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date newDate = spf.parse(date);
                                // The server timestamp "yyyy-MM-dd HH:mm:ss" is reparsed and shown
                                // as day, short month name, year and hour:minute.
                                spf = new SimpleDateFormat("dd MMM yyyy HH:mm");
                                date = spf.format(newDate);

                                dateA[i] = date;
                                roomA[i] = "Room "+joH.getString("roomname");
                                tableA[i] = "Table "+joH.getString("table_name");
                                prixA[i] = joH.getString("money");

                                // Type values other than -1, 0 or 1 leave typeA[i] null and
                                // etat[i] at its default 0, so that row uses the history_in
                                // layout.
                                switch (joH.getInt("type")) {
                                    case -1: typeA[i] = getResources().getString(R.string.Jointable); etat[i] = -1 ; break;
                                    case 0: typeA[i] = getResources().getString(R.string.Refund); etat[i] = 0 ; break;
                                    case 1: typeA[i] = getResources().getString(R.string.Victory); etat[i] = 1 ; break;
                                }

                                nbH++;
                            } else {
                                String date = joT.getString("date_transaction");

                                SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date newDate = spf.parse(date);
                                spf = new SimpleDateFormat("dd MMM yyyy HH:mm");
                                date = spf.format(newDate);


                                dateA[i] = date;
                                roomA[i] = "Paypal";
                                tableA[i] = "Ref : "+joT.getString("etat");
                                prixA[i] = joT.getString("valeur");

                                // A transaction status of -1 marks the row as outgoing. Any other
                                // status counts as incoming.
                                if(joT.getInt("status") == -1) {
                                    etat[i] = -1 ;
                                } else {
                                    etat[i] = 1 ;
                                }
                                // Every transaction row gets this same fixed label.
                                typeA[i] = "Achet Jeton";
                                nbT++;
                            }
                        }

                        // All parsing finishes in the loop above before any view is inflated. A
                        // JSONException or ParseException there therefore adds no rows at all.
                        gridView = findViewById(R.id.grid);

                        for(int i = 0 ; i<nb ;i++) {
                            Log.d("datadatadata",String.valueOf(i));

                            View grid;

                            // etat -1 selects the history_out layout; every other value selects
                            // history_in.
                            if(etat[i] == -1)
                            {
                                grid = getLayoutInflater().inflate(R.layout.history_out, null);
                            }  else {

                                grid = getLayoutInflater().inflate(R.layout.history_in, null);
                            }
                            final TextView date= grid
                                    .findViewById(R.id.date);
                            final TextView room= grid
                                    .findViewById(R.id.room);
                            final TextView prix= grid
                                    .findViewById(R.id.prix);
                            final TextView type= grid
                                    .findViewById(R.id.type);

                            date.setText(dateA[i]);
                            room.setText(roomA[i]+" "+tableA[i]);
                            prix.setText(prixA[i]+" "+getResources().getString(R.string.devise));
                            type.setText(typeA[i]);

                            // Inserting at index i adds the rows in merged order, so the latest
                            // date ends up at the bottom.
                            gridView.addView(grid, i);

                        }

                        final ScrollView scroll = findViewById(R.id.scroll);
                        // Posting delays the scroll until the new rows are laid out, so fullScroll
                        // reaches the real bottom and shows the most recent entry.
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.fullScroll(View.FOCUS_DOWN);
                            }
                        });

                    }

                } catch (JSONException e) {



                } catch (ParseException e) {
                    // A date that does not match "yyyy-MM-dd HH:mm:ss" ends the whole build here,
                    // after the dialog has already been dismissed.
                    e.printStackTrace();
                }
            }

        }
    }
}
