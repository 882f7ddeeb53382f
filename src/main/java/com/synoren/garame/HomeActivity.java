/*
 * Home screen for a signed-in user, shown fullscreen in landscape. onCreate wires the navigation
 * buttons first, then setInfo reads the user JSON stored in the session to show name, avatar,
 * balance and language flag; with no stored user it opens MainActivity instead. setInfo also
 * starts a Runnable on the main-thread handler that runs getMoney every 10 seconds. getMoney posts
 * the stored credentials to the login endpoint, saves the returned credit in the session and
 * starts SetPayement, which fetches an exchange rate and rewrites the balance with a USD estimate.
 * onStop removes the Runnable and onRestart posts it again, so polling only runs while the screen
 * is visible.
 */
package com.synoren.garame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.synoren.garame.Config.Class_connexion;
import com.synoren.garame.Config.Class_params;
import com.synoren.garame.Config.Class_session;
import com.synoren.garame.Config.Class_webservice;
import com.synoren.garame.Config.Connectivity;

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
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifTextView;

/**
 * The session, the web-service client and the polling Runnable are fields because the click
 * listeners, lifecycle callbacks and inner AsyncTasks all read them after onCreate returns.
 */
public class HomeActivity extends AppCompatActivity {
    /**
     * Built in setInfo and used only by getMoney to send the periodic login request.
     */
    Class_webservice WS;
    Picasso picasso;
    /**
     * Assigned at the start of setInfo, before its early return, so the logout listener and both
     * tasks find it set once onCreate has finished.
     */
    Class_session Session;
    LinearLayout btn_toGame,btn_toNews,btn_tournament,btn_rules,btn_rules2;
    TextView txt_name,btn_logout,btn_toBuy,btn_toPay,btn_toSetting;
    ImageView Lang;
    /**
     * Created with the activity on the main thread, so the Runnable and the tasks it starts are
     * scheduled there.
     */
    android.os.Handler handler = new android.os.Handler();
    /**
     * Stays null if setInfo returns early or throws before building it; onRestart checks for that.
     */
    Runnable r;
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        Class_connexion cd = new Class_connexion(getApplicationContext());
        cd.testConnexion(this);

        // setInit only attaches listeners, so it can run before setInfo; clicks are handled only
        // after onCreate returns, when Session is already assigned.
        setInit();
        try {
            setInfo();
        } catch (JSONException e) {
            // A malformed stored user JSON is only logged, which leaves the screen partly filled
            // and the polling Runnable never started.
            e.printStackTrace();
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // calculateSignalLevel with 5 levels maps the RSSI to 0..4; this value and the
        // connectivity checks below are only written to the log.
        int speed=WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 5);
        Log.d("Speed_wifi", String.valueOf(speed));
        Log.d("Speed_isConnected", String.valueOf(Connectivity.isConnected(getApplicationContext())));
        Log.d("Speed_isConnectedWifi", String.valueOf(Connectivity.isConnectedWifi(getApplicationContext())));
        Log.d("Speed_isConnectedMobile", String.valueOf(Connectivity.isConnectedMobile(getApplicationContext())));
        Log.d("Speed_isConnectedFast", String.valueOf(Connectivity.isConnectedFast(getApplicationContext())));
    }

    private void setInfo() throws JSONException {
        Session =new  Class_session(this);
        // An empty stored user string means nobody is signed in, so the login screen opens and
        // this activity ends before any polling starts.
        if(Session.getUserInfo().equals("")){
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
            return;
        }
        JSONObject userObject=new JSONObject(Session.getUserInfo());
        txt_name=findViewById(R.id.txt_name);
        TextView view=findViewById(R.id.money);
        WS = new Class_webservice(this);
        // The credit is copied into the session first, because the display here and SetPayement's
        // USD estimate both read it from there.
        Session.setMoney(userObject.getString("credit"));
        view.setText(Session.getMoney()+" "+getResources().getString(R.string.devise));

        ImageView photo=findViewById(R.id.photo);
        // An OkHttp client limited to HTTP/1.1 backs the Picasso instance kept in the picasso
        // field.
        OkHttpClient client = new OkHttpClient.Builder()
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .build();
        picasso = new Picasso.Builder(getApplicationContext()).downloader(new OkHttp3Downloader(client)).build();
        // Avatar URL is the img_link resource followed by user_avatar; the back drawable shows
        // while loading, and CircleTransform crops the result into a circle.
        Picasso.get()
                .load(getResources().getString(R.string.img_link)+userObject.getString("user_avatar"))
                .placeholder(getApplicationContext().getResources().getDrawable(R.drawable.back))
                .transform(new CircleTransform())
                .into(photo);
        // Shown as "first last (pseudo)" from the user_name, user_lastname and user_pseudo fields.
        txt_name.setText(userObject.getString("user_name")+" "+userObject.getString("user_lastname")+" ("+userObject.getString("user_pseudo")+")");

    //Lang

        Lang=findViewById(R.id.Lang);
        if(Session.getLang()==""){
            Session.setLang("en");
        }
        // Applies the stored language: flag image, default Locale and resource configuration.
        setLocal(Session.getLang());
        // Refreshes the balance every 10 seconds while the screen is not stopped
        r = new Runnable()
        {
            public void run()
            {
                new getMoney(HomeActivity.this).execute();
                Log.d("runnqble","this");
                // Reposting itself makes the loop; it ends only when onStop removes r from the
                // handler.
                handler.postDelayed(this, 10000);

            }
        };

        // The first refresh happens half a second after setup, then every 10 seconds.
        handler.postDelayed(r, 500);

        Lang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangeLangDialog();
            }
        });
    }
    private void showChangeLangDialog() {
        // The preselected index follows listeItem order: French is 0 and English is 1, so a stored
        // "en" selects 1 and any other value selects 0.
        int check=Session.getLang().equals("en")?1:0;
        final String[]listeItem={"French","English"};

        AlertDialog.Builder mBuild=new AlertDialog.Builder(HomeActivity.this);
        mBuild.setTitle("Choose Language...");
        mBuild.setSingleChoiceItems(listeItem, check, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Picking an item saves and applies the language immediately, with no confirm
                // button.
                if (which==0){
                    setLocal("fr");
                }if (which==1){
                    setLocal("en");
                }

                dialog.dismiss();
                // Restarting this activity reloads the layout so its strings use the new locale;
                // finish removes the old instance from the back stack.
                startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                finish();
            }
        });
        AlertDialog mdialog=mBuild.create();
        mdialog.show();

    }
    /**
     * Besides the flag, this saves the language in the session and sets both the JVM default
     * Locale and the base context configuration. Resources already inflated keep the old language,
     * hence the restart in showChangeLangDialog.
     */
    private void setLocal(String lang) {
        if(lang.equals("fr")){
            // The request loads the img_link URL itself; the fr or en drawable is the placeholder
            // shown in Lang while it loads.
            Picasso.get()
                    .load(getResources().getString(R.string.img_link))
                    .placeholder(getApplicationContext().getResources().getDrawable(R.drawable.fr))
                    .fit()
                    .centerCrop()
                    .into(Lang);
        }else{
            Picasso.get()
                    .load(getResources().getString(R.string.img_link))
                    .placeholder(getApplicationContext().getResources().getDrawable(R.drawable.en))
                    .fit()
                    .centerCrop()
                    .into(Lang);
        }
        Session.setLang(lang);
        Locale local=new Locale(lang);
        Locale.setDefault(local);
        Configuration config=new Configuration();
        config.locale=local;
        getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Reads the language from the "Setting" preferences under "My_Lang", with an empty default,
     * and applies it through setLocal, where anything other than "fr" takes the English branch.
     */
    private void getLocal() {
        SharedPreferences prefs=getSharedPreferences("Setting",MODE_PRIVATE);
        String lang=prefs.getString("My_Lang","");
        setLocal(lang);
    }
    private void setInit() {
        btn_toGame= findViewById(R.id.btn_toGame);
        btn_toNews= findViewById(R.id.btn_toNews);
        btn_logout= findViewById(R.id.btn_logout);
        btn_toBuy= findViewById(R.id.btn_toBuy);
        btn_toPay= findViewById(R.id.btn_toPay);
        btn_toSetting= findViewById(R.id.btn_toSetting);
        btn_rules= findViewById(R.id.btn_rules);
        btn_rules2= findViewById(R.id.btn_rules2);
        btn_tournament= findViewById(R.id.btn_tournament);
        // Logout clears the session and opens MainActivity with a slide-back animation; this
        // activity is not finished here.
        btn_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Session.destroysession();
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

            }
        });
        btn_toSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), SettingActivity.class));
            }
        });
        btn_toBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(),PaypalActivity.class));
            }
        });
        btn_toPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(),PayoutActivity.class));
            }
        });

        btn_toNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), HistoriqueActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            }
        });
        btn_rules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), ReglesActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            }
        });

        btn_rules2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), RegulationActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            }
        });
        // Room play needs a connection: without one, a dialog that cannot be dismissed by tapping
        // outside or pressing back offers to open the wireless settings instead.
        btn_toGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Class_connexion cd = new Class_connexion(getApplicationContext());

                if (!cd.isConnectingToInternet()){
                    AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                    builder.setMessage("Please activate your internet connection to continue").setCancelable(false)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                    startActivity(i);
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }else{
                    startActivity(new Intent(getApplicationContext(), RoomActivity.class));
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });
        // Same connectivity gate as the game button, leading to TournamentActivity.
        btn_tournament.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Class_connexion cd = new Class_connexion(getApplicationContext());

                if (!cd.isConnectingToInternet()){
                    AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                    builder.setMessage("Please activate your internet connection to continue").setCancelable(false)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                    startActivity(i);
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }else{
                    startActivity(new Intent(getApplicationContext(), TournamentActivity.class));
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });
    }

    /**
     * Left empty so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed()
    {
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the 10-second refresh while the screen is not visible; a task already running
        // still finishes.
        handler.removeCallbacks(r);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Restarts the refresh after a return from another screen; r is null when setInfo returned
        // early or failed.
        if (r != null) handler.postDelayed(r, 500);
    }

    /**
     * The constructor ignores its Activity argument; the task reads Session and WS from the
     * enclosing activity.
     */
    private class getMoney extends AsyncTask<String, Void, String> {

        public getMoney(Activity activity) {

        }
        @Override
        protected void onPreExecute() {

        }
        @Override
        protected String doInBackground(String... params) {
            List<Class_params> Parameter = new ArrayList<Class_params>();
            //Parameters
            try {
                // Credentials come from the stored user JSON: the pseudo and stored password, plus
                // pwd_sh1 set to "true". If parsing fails, the request is still sent with whatever
                // parameters were added.
                JSONObject userObject=new JSONObject(Session.getUserInfo());
                Parameter.add(new Class_params("user_garame",userObject.getString("user_pseudo")));
                Parameter.add(new Class_params("pwd_garame",userObject.getString("user_password")));
                Parameter.add(new Class_params("pwd_sh1","true"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The response string goes straight to onPostExecute, which treats "404" as no usable
            // answer.
            return WS.Request("/login.html",Parameter);
        }
        @Override
        protected void onPostExecute(String ResultJSON) {
            Log.d("ResultJSOn",ResultJSON);
            // Only a reply other than "404" whose status is not "error" updates the session
            // credit. The text view is redrawn later by SetPayement, and JSON errors are ignored,
            // leaving the display unchanged.
            if (!ResultJSON.equals("404")){
                try {
                    JSONObject jsonObject=new JSONObject(ResultJSON);
                    if (!jsonObject.getString("status").equals("error")){
                        JSONObject userObject=jsonObject.getJSONObject("data");
                        Session.setMoney(userObject.getString("credit"));
                        new SetPayement(HomeActivity.this).execute();
                    }
                } catch (JSONException e) {

                }
            }
        }

    }
    private class SetPayement extends AsyncTask<String, Void, String> {
        /**
         * Field initializers run when the task is constructed on the main thread, so the loading
         * GIF appears before the request starts and is hidden in onPostExecute.
         */
        GifTextView img_load = findViewById(R.id.img_load);
        public SetPayement(Activity activity) {
            img_load.setVisibility(View.VISIBLE);
        }
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected String doInBackground(String... params) {
            StringBuilder result = new StringBuilder();
            // Stays "0" when no rate can be read, which onPostExecute treats the same as "404".
            String changeDevise="0";
            try {
                URL url = new URL(getResources().getString(R.string.rate_link));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Nothing is written, so the POST is sent with an empty body.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));

                writer.flush();
                writer.close();
                os.close();

                conn.connect();
                int responseCode=conn.getResponseCode();

                // A non-200 reply returns the "404" marker at once. Exceptions are only logged and
                // fall through with an empty result, whose JSON parse then fails and leaves "0".
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                }else{
                    return "404";
                }
            }
            catch(UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            catch (ProtocolException e) {
                e.printStackTrace();
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
            }
            catch(IOException e) {
                e.printStackTrace();
            }
            try {
                // Expects a body shaped like {"rates":{"XAF":...}} and returns the XAF value as a
                // string.
                JSONObject jsonObject=new JSONObject(result.toString()).getJSONObject("rates");
                changeDevise=jsonObject.getString("XAF");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return changeDevise;
        }
        @Override
        protected void onPostExecute(String ResultJSON) {
            Log.d("Devise","dev_"+ResultJSON);
            img_load.setVisibility(View.INVISIBLE);
            TextView view=findViewById(R.id.money);
            Log.d("Devise","dev_"+ResultJSON);
            // "404" (no answer) and "0" (no rate read) are no rate: the balance shows alone
            if (ResultJSON.equals("404") || ResultJSON.equals("0")) {
                view.setText(Session.getMoney()+" "+getResources().getString(R.string.devise));
                return;
            }
            try {
                // The USD estimate divides the stored credit by the rate, e.g. credit 6000 with
                // rate 600 gives 10.0.
                Double am=Double.parseDouble(Session.getMoney())/Double.parseDouble(ResultJSON);
                // Formatting uses the default Locale that setLocal sets, so the same 10.0 shows as
                // "10.00" in English and "10,00" in French.
                String   Amount   =  String.format("%.2f", am);
                // Shown as "6000 <devise> ~ 10.00 USD"; if either number does not parse, the
                // exception is swallowed and the text keeps its previous value.
                view.setText(Session.getMoney()+" "+getResources().getString(R.string.devise)+" ~ "+Amount+" USD");
            }catch (Exception e){

            }


        }
    }
}
