/*
 * Runs the landscape, full-screen launch screen: it shows a splash, asks the server whether a
 * newer build exists, then either blocks on an update prompt, signs in again silently from stored
 * session data, or reveals the login form. onCreate restores the saved language, wires the buttons
 * and calls Splash, which starts TestUpdate. TestUpdate's result decides whether TestLogin runs.
 * The fields mail and psw are written on the UI thread before a login task starts and are read
 * inside that task's doInBackground. A language change restarts this activity so that the new
 * locale applies to freshly inflated views.
 */
package com.synoren.garame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.synoren.garame.Config.Class_connexion;
import com.synoren.garame.Config.Class_params;
import com.synoren.garame.Config.Class_session;
import com.synoren.garame.Config.Class_webservice;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifTextView;

public class MainActivity extends AppCompatActivity {

    Class_session Session;
    Class_webservice WS;
    LinearLayout LLang;
    ImageView Lang;
    Picasso picasso;
    /**
     * mail and psw carry the credentials into LoginToGarame and TestLogin, because their
     * doInBackground methods take no arguments and read these fields instead.
     */
    String txt_email,txt_password,mail,psw;
    /**
     * Set to true only by TestUpdate when the server reports success and an update; it then blocks
     * the login flow behind the update dialog.
     */
    boolean update = false;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Session = new Class_session(this);
        WS = new Class_webservice(this);
        //Intialisation de la langue
        Lang = findViewById(R.id.Lang);
        LLang = findViewById(R.id.LLang);
        // An empty stored language falls back to English before the locale is applied.
        if(Session.getLang() == "")
        {
            Session.setLang("en");
        }
        setLocal(Session.getLang());
        LLang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChangeLangDialog();
            }
        });
        Lang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChangeLangDialog();
            }
        });
        // The client speaks only HTTP/1.1 and serves as the download layer for the Picasso
        // instance built just below.
        final OkHttpClient client = new OkHttpClient.Builder()
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .build();

        picasso = new Picasso.Builder(getApplicationContext())
                .downloader(new OkHttp3Downloader(client))
                .build();

        // Splash starts the update check that decides which screen follows; SetBoutton wires the
        // login form, which stays hidden until TestUpdate or TestLogin reveals it.
        Splash();
        SetBoutton();
    }

    /**
     * Returns the last-modified time of the installed APK file, in milliseconds, as a string, and
     * TestUpdate sends it as "date". If the package lookup fails, the fixed value 999999999 is
     * returned instead.
     */
    private String checkLatesVersion () {
        PackageManager pm = getPackageManager();
        Log.d("LatestV", "start");
        long installed = 999999999;
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(this.getApplicationContext().getPackageName(), 0);
            String appFile = appInfo.sourceDir;
            installed = new File(appFile).lastModified();
            Log.d("LatestV", "LatestV"+String.valueOf(installed));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            //if there is an error installed time , assign high value
            Log.d("LatestV", "error");
            Log.d("LatestV", e.getMessage());
        }
        return String.valueOf(installed);
    }

    private void showChangeLangDialog() {

        // The preselected index follows the order of listeItem: 0 is French and 1 is English. For
        // example, a stored "en" preselects item 1.
        int check = 0;
        if(Session.getLang().equals("en"))
        {
            check = 1;
        }
        final String[] listeItem = {getResources().getString(R.string.french),getResources().getString(R.string.english)};
        AlertDialog.Builder mBuild = new AlertDialog.Builder(this);
        mBuild.setTitle(getResources().getString(R.string.chooseLang));
        mBuild.setSingleChoiceItems(listeItem, check, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if(which == 0){
                    setLocal("fr");
                }
                if(which == 1){
                    setLocal("en");
                }
                dialog.dismiss();
                // Restarting the activity re-inflates the layout, so texts that are already on
                // screen pick up the locale setLocal just applied.
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();
            }
        });
        AlertDialog mdialog = mBuild.create();
        mdialog.show();

    }

    private void SetBoutton(){

        Button btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Class_connexion cd = new Class_connexion(getApplicationContext());
                // The result of this check isn't used here; the login below depends only on the
                // two fields being non-empty.
                cd.testConnexion(MainActivity.this);

                EditText edt_email = findViewById(R.id.edt_email);
                EditText edt_password = findViewById(R.id.edt_password);
                txt_email = String.valueOf(edt_email.getText());
                txt_password = String.valueOf(edt_password.getText());

                // Both fields must be non-empty. They are copied into mail and psw because
                // LoginToGarame reads those fields on its background thread.
                if(! txt_email.equals("") && ! txt_password.equals("") ){
                    mail = txt_email;
                    psw= txt_password;
                    new LoginToGarame(MainActivity.this).execute();
                }
                else{
                    Toast.makeText(MainActivity.this, "Please insert login and password.", Toast.LENGTH_SHORT).show();
                }

            }
        });

        Button btn_inscription = findViewById(R.id.btn_inscription);
        btn_inscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Class_connexion cd = new Class_connexion(getApplicationContext());
                // Registration needs the network: without it, a non-cancelable dialog offers the
                // wireless settings and the screen change is skipped.
                Boolean isInternetPresent = cd.isConnectingToInternet();
                if (!isInternetPresent) {
                    // Internet Connection is not present

                    final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage("Please activate your internet connection to continue")
                            .setCancelable(false)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                    startActivity(i);
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                    // stop executing code by return
                    return;
                }
                startActivity(new Intent(getApplicationContext(), InscriptionActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            }
        });

        LinearLayout forgot_pwd = findViewById(R.id.forgot_pwd);
        forgot_pwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Class_connexion cd = new Class_connexion(getApplicationContext());
                // Same network gate as the registration button, here before opening the
                // password-recovery screen.
                Boolean isInternetPresent = cd.isConnectingToInternet();
                if (!isInternetPresent) {
                    // Internet Connection is not present

                    final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage("Please activate your internet connection to continue")
                            .setCancelable(false)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                    startActivity(i);
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                    // stop executing code by return
                    return;
                }
                startActivity(new Intent(getApplicationContext(), ForgottenPassword.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

    }

    /**
     * Shows the flag for the chosen language as the placeholder while the remote image loads into
     * Lang. It then stores the code in the session and makes it the default locale.
     */
    private void setLocal(String lang) {
        if(lang.equals("fr")){
            picasso.get().load(getResources().getString(R.string.img_link)).placeholder(getApplicationContext().getResources().getDrawable(R.drawable.fr)).fit().centerCrop().into(Lang);
        }
        else{
            picasso.get().load(getResources().getString(R.string.img_link)).placeholder(getApplicationContext().getResources().getDrawable(R.drawable.en)).fit().centerCrop().into(Lang);
        }
        Session.setLang(lang);
        Locale local = new Locale(lang);
        Locale.setDefault(local);
        // The new Configuration carries only the locale. Updating the base context's resources
        // makes later getString calls use it, but views that are already inflated keep their text.
        Configuration config = new Configuration();
        config.locale = local;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * After 2 seconds the fade-out is attached to the splash container. The update check starts at
     * once, in parallel with that delay.
     */
    private void Splash(){

        final LinearLayout splash = findViewById(R.id.splash);
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(1000);

        final AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeOut);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                splash.setAnimation(animation);
            }
        }, 2000);

        Log.d("Spalsh","splash_");

        new TestUpdate(this).execute();
    }

    /**
     * Sends the typed credentials to the login endpoint and routes the user by the reply's status.
     */
    private class LoginToGarame extends AsyncTask<String, Void, String> {

        /**
         * This field initializer runs when the task is constructed on the UI thread, so the loader
         * is already visible before execute is called.
         */
        GifTextView img_load = findViewById(R.id.img_load);

        public LoginToGarame(Activity activity) {
            img_load.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {

            List<Class_params> Parameter =  new ArrayList<>();

            Parameter.add(new Class_params("user_garame",mail));
            Parameter.add(new Class_params("pwd_garame",psw));
            // The raw response string is returned, and onPostExecute treats the value "404" as a
            // failed request.
            return WS.Request("/login.html",Parameter);

        }

        @Override
        protected void onPostExecute(String ResultJSON) {

            img_load.setVisibility(View.INVISIBLE);
            Log.d("LoginLogin","LoginLogin");

            if(ResultJSON.equals("404")){
                WS.Error404();
            }else{
                try
                {
                    JSONObject jsonObject = new JSONObject(ResultJSON);
                    // "notconfirmed" opens registration with the server's user_id, and "error"
                    // shows the server's message. Any other status is treated as success.
                    if(jsonObject.getString("status").equals("notconfirmed")){
                        startActivity(new Intent(getApplicationContext(), InscriptionActivity.class).putExtra("id_user", jsonObject.getJSONObject("data").getString("user_id")));
                    }else{
                        if(jsonObject.getString("status").equals("error")){
                            WS.Error500(jsonObject.getString("message"));
                        }else{
                            // The stored "data" JSON is what TestUpdate and PaymentDetails later
                            // parse for user_pseudo and user_password.
                            Session.setUserInfo(jsonObject.getString("data"));
                            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                    }
                }
                catch (JSONException ignored) {}
            }

        }
    }

    /**
     * Asks the server whether an update exists and then chooses between the update prompt, an
     * automatic login and the plain login page.
     */
    private class TestUpdate extends AsyncTask<String, Void, String> {

        public TestUpdate(Activity activity) {

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {

            List<Class_params> Parameter =  new ArrayList<>();

            Parameter.add(new Class_params("action","getupdate"));
            Parameter.add(new Class_params("date",checkLatesVersion()));
            return WS.Request("/update.html",Parameter);

        }

        @Override
        protected void onPostExecute(final String ResultJSON) {

            final LinearLayout splash = findViewById(R.id.splash);
            Log.d("TestUpdate","MAJ "+ResultJSON);
            final LinearLayout loginpage = findViewById(R.id.loginpage);

            // A "404" reply, a JSON error or any status other than "success" leaves update false,
            // so the normal startup path continues.
            if(!ResultJSON.equals("404")){
                try
                {
                    JSONObject jsonObject = new JSONObject(ResultJSON);

                    if(jsonObject.getString("status").equals("success")){
                        if(jsonObject.getString("update").equals("true")){
                            update = true;
                        }
                    }
                }
                catch (JSONException ignored) {}
            }

            // The dialog can't be cancelled and has only a confirm button, so this launch never
            // reaches the login page.
            if(update) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setCancelable(false);
                builder.setTitle(getResources().getString(R.string.Update_title));
                builder.setMessage(getResources().getString(R.string.Update_msg));

                builder.setPositiveButton(getResources().getString(R.string.Oui), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://downloads.example/res/files/apk/app.apk"));
                        startActivity(i);
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                // A non-empty saved user record triggers an automatic login with the stored pseudo
                // and password.
                if (!Session.getUserInfo().equals("")) {
                    try {

                        JSONObject UserInfo = new JSONObject(Session.getUserInfo());
                        psw = UserInfo.getString("user_password");
                        mail = UserInfo.getString("user_pseudo");
                        Class_connexion cd = new Class_connexion(getApplicationContext());
                        Boolean isInternetPresent = cd.isConnectingToInternet();
                        if (!isInternetPresent) {
                            // Internet Connection is not present

                            final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setMessage("Please activate your internet connection to continue")
                                    .setCancelable(false)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                            // Request code 100 is matched in onActivityResult,
                                            // which restarts this activity when the user returns
                                            // from settings.
                                            startActivityForResult(i, 100);
                                        }
                                    });
                            final AlertDialog alert = builder.create();
                            alert.show();
                            // stop executing code by return
                            return;
                        }

                        new TestLogin(MainActivity.this).execute();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // If the saved record can't be parsed, the splash gives way to the manual
                        // login form.
                        splash.setVisibility(View.GONE);
                        loginpage.setVisibility(View.VISIBLE);
                    }

                } else {
                    // With no saved user, the login form appears 3 seconds after the update check
                    // answers.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            splash.setVisibility(View.GONE);
                            loginpage.setVisibility(View.VISIBLE);
                        }
                    }, 3000);
                }
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        // Only the settings request from the offline dialog, code 100, triggers the restart.
        if(requestCode == 100){
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        }
    }

    /**
     * Logs in again with the stored credentials and the extra flag pwd_sh1="true". Success goes to
     * the home screen, and any failure falls back to the manual login form.
     */
    private class TestLogin extends AsyncTask<String, Void, String> {

        GifTextView img_load = findViewById(R.id.img_load);
        public TestLogin(Activity activity) {
            img_load.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {

            List<Class_params> Parameter =  new ArrayList<>();

            Parameter.add(new Class_params("user_garame",mail));
            Parameter.add(new Class_params("pwd_garame",psw));
            Parameter.add(new Class_params("pwd_sh1","true"));
            return WS.Request("/login.html",Parameter);

        }

        @Override
        protected void onPostExecute(String ResultJSON) {

            img_load.setVisibility(View.INVISIBLE);
            final LinearLayout splash = findViewById(R.id.splash);

            // A "404" reply shows an error dialog and also reveals the login form, so the user can
            // sign in by hand.
            if(ResultJSON.equals("404")){
                WS.Error500("On a rencontré une erreur lors de la vérification de votre authentification, veuillez reconnecter");
                LinearLayout loginpage = findViewById(R.id.loginpage);
                splash.setVisibility(View.GONE);
                loginpage.setVisibility(View.VISIBLE);
            }else{
                try
                {
                    JSONObject jsonObject = new JSONObject(ResultJSON);
                    if(jsonObject.getString("status").equals("error")){
                        LinearLayout loginpage = findViewById(R.id.loginpage);
                        splash.setVisibility(View.GONE);
                        loginpage.setVisibility(View.VISIBLE);
                    }else{
                        // Refreshes the stored user record from the reply before opening the home
                        // screen.
                        Session.setUserInfo(jsonObject.getString("data"));
                        startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                    }
                }
                catch (JSONException e) {
                    splash.setVisibility(View.GONE);
                    findViewById(R.id.loginpage).setVisibility(View.VISIBLE);
                }
            }

        }
    }
}
