/*
 * Shows the result screen after a payment and routes back to the home screen. When the status
 * extra is exactly empty, it shows the success panel and logs in again with the stored
 * credentials, refreshing the session before going home. Any other status, including a missing
 * extra, shows the in-progress panel and goes home after 3 seconds. The fields mail and psw are
 * filled from the stored session in onCreate and read by TestLogin.
 */
package com.synoren.garame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.synoren.garame.Config.Class_params;
import com.synoren.garame.Config.Class_session;
import com.synoren.garame.Config.Class_webservice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifTextView;

public class PaymentDetails extends AppCompatActivity {

    Class_session Session;
    Class_webservice WS;
    String mail,psw;



    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_details);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Session = new Class_session(this);
        WS = new Class_webservice(this);

        try {

            // If the stored record can't be parsed, mail and psw stay null and the login request
            // is sent with them unset.
            JSONObject UserInfo = new JSONObject(Session.getUserInfo());
            psw = UserInfo.getString("user_password");
            mail = UserInfo.getString("user_pseudo");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bundle extras = getIntent().getExtras();
        String status = extras == null ? null : extras.getString("PaymentStatus");

       // The status is compared with the empty string: null or any non-empty value takes the
       // in-progress branch, and only "" takes the success branch.
       if(! "".equals(status)){
           LinearLayout inProg = findViewById(R.id.inProg);
           inProg.setVisibility(View.VISIBLE);
           Handler handler = new Handler();
           handler.postDelayed(new Runnable() {
               @Override
               public void run() {
                   startActivity(new Intent(getApplicationContext(), HomeActivity.class));
               }
           }, 3000);
       }else{
           LinearLayout Success = findViewById(R.id.Success);
           Success.setVisibility(View.VISIBLE);
           new TestLogin(PaymentDetails.this).execute();
       }
    }

    /**
     * Back always leads to the home screen and closes this screen.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(PaymentDetails.this, HomeActivity.class));
        finish();
    }

    /**
     * Refreshes the session from the server with the stored credentials and the flag
     * pwd_sh1="true".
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

            if(ResultJSON.equals("404")){
                WS.Error404();
            }else{
                try
                {
                    JSONObject jsonObject = new JSONObject(ResultJSON);
                    // An "error" status or an unparseable reply reveals the loginpage view, and
                    // the screen stays here.
                    if(jsonObject.getString("status").equals("error")){
                        LinearLayout loginpage = findViewById(R.id.loginpage);
                        loginpage.setVisibility(View.VISIBLE);
                    }else{
                        // The refreshed user record is saved before the delayed jump to the home
                        // screen.
                        Session.setUserInfo(jsonObject.getString("data"));
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                            }
                        }, 3000);

                    }
                }
                catch (JSONException e) {
                    findViewById(R.id.loginpage).setVisibility(View.VISIBLE);
                }
            }

        }
    }
}
